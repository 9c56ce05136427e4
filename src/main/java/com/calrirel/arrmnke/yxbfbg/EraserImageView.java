/*
 * Draws the activity's editBitmap through one shared image-to-view matrix, in some modes with the
 * original picture and the extractor markers, plus a cursor circle. The activity feeds touches in:
 * handleTransformTouch changes the matrix, moveCursorTo places the cursor, and the getters map
 * that cursor and the view's bounds back into image pixels for the tools. The matrix is fitted
 * when the first picture arrives and again on every size change. onDraw and getCursorRadiusOnImage
 * cast the context to EraserActivity, so the view must be hosted by it.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the edited picture of EraserActivity, zoomed and panned by a matrix, with the cursor the
 * tools work at. Modes: 1 auto, 2 manual, 3 repair, 4 zoom, 5 keep, 6 remove, 7 unselect,
 * 8 extractor zoom.
 */
public class EraserImageView extends View {
    /** Maps image pixels to view pixels. */
    final Matrix matrix = new Matrix();
    /**
     * Converts dip to view pixels for the cursor stroke, the offset and the radius.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Draws the original at alpha 80 of 255 beneath the edit; bitmap filtering smooths it when
     * zoomed.
     */
    private final Paint faintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Draws the extractor markers at about half opacity so the picture shows through.
     */
    private final Paint markerPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap originalBitmap;
    private int mode;
    /**
     * Chooses the cursor colour: blue when set, red otherwise.
     */
    private boolean restoreCursor;
    /**
     * The distance in view pixels between finger and cursor.
     */
    private float cursorOffset;
    /** The cursor in view pixels, NaN until the first touch. */
    private float cursorX = Float.NaN;
    private float cursorY = Float.NaN;
    /**
     * Pointer count, focus and span of the previous event; a count of 0 means no gesture is under
     * way.
     */
    private int lastPointerCount;
    private float lastFocusX;
    private float lastFocusY;
    private float lastSpan;

    public EraserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        faintPaint.setAlpha(80);
        markerPaint.setAlpha(128);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(2 * density);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRestoreCursor(Boolean restoreCursor) {
        this.restoreCursor = restoreCursor;
    }

    /** The picture shown faintly under the edit; the first one also fits the picture to the view. */
    public void setOriginalBitmap(Bitmap bitmap) {
        // Only the first picture is fitted, so later replacements keep the current zoom and pan.
        boolean first = originalBitmap == null;
        originalBitmap = bitmap;
        if (first) {
            fit();
        }
        invalidate();
    }

    public void setCursorOffsetDip(int offsetDip) {
        // Example: 20 dip at density 2 gives 40 view pixels.
        cursorOffset = offsetDip * density;
    }

    /** Puts the cursor the offset above the finger at (x, y) in view pixels. */
    public void moveCursorTo(double x, double y) {
        cursorX = (float) x;
        // With a 40-pixel offset, a finger at (100, 100) puts the cursor at (100, 60); nothing
        // here invalidates, so the new position shows at the next redraw.
        cursorY = (float) (y - cursorOffset);
    }

    public double getCursorPointXOnImage() {
        return cursorOnImage()[0];
    }

    public double getCursourPointYOnImage() {
        return cursorOnImage()[1];
    }

    /** The brush radius, markerWidth dip on the screen, in image pixels. */
    public double getCursorRadiusOnImage() {
        // mapRadius(1f) is how many view pixels one image pixel spans; example: markerWidth 15 at
        // density 2 and a zoom of 3 gives 30 / 3 = 10 image pixels.
        return ((EraserActivity) getContext()).markerWidth * density / matrix.mapRadius(1f);
    }

    /** The part of the picture that the view shows, in image pixels; null before a picture is set. */
    public Rect getVisibleRectOnImage() {
        if (originalBitmap == null) {
            return null;
        }
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        // The inverse matrix takes the view's corners into image coordinates.
        inverse().mapRect(visible);
        Rect rect = new Rect();
        // roundOut also keeps pixels that are only partly visible.
        visible.roundOut(rect);
        // intersect leaves the rect unchanged when there is no overlap, so the rect is emptied
        // explicitly when the picture is panned fully out of view.
        if (!rect.intersect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight())) {
            rect.setEmpty();
        }
        return rect;
    }

    /** Pans with the mean point of the fingers and zooms with their spread. */
    public boolean handleTransformTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Ending the gesture resets the count, so the next move cannot be compared against stale
        // fingers.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastPointerCount = 0;
            return true;
        }
        // On POINTER_UP the lifting finger is still in the event; skipping it gives the focus and
        // span the remaining fingers will have, so the next move matches them.
        int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = 0;
        float focusX = 0;
        float focusY = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != liftedIndex) {
                focusX += event.getX(i);
                focusY += event.getY(i);
                count++;
            }
        }
        // count is at least 1 here, because POINTER_UP only comes with two or more pointers.
        focusX /= count;
        focusY /= count;
        // The span is the mean distance of the fingers from the focus; fingers at (cx - 20, cy)
        // and (cx + 20, cy) give focus (cx, cy) and span 20.
        float span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != liftedIndex) {
                span += Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY) / count;
            }
        }
        // A move with the same fingers as the last event transforms; any other event starts anew.
        if (action == MotionEvent.ACTION_MOVE && count == lastPointerCount) {
            // Pans by the focus shift first, then scales about the new focus, so the point under
            // the fingers stays under them.
            matrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
            // One finger has span 0, and lastSpan > 0 keeps the ratio from dividing by zero; a
            // spread from span 20 to 40 scales by 2.
            if (count > 1 && lastSpan > 0) {
                matrix.postScale(span / lastSpan, span / lastSpan, focusX, focusY);
            }
            invalidate();
        }
        // Every event, transforming or not, becomes the baseline for the next.
        lastPointerCount = count;
        lastFocusX = focusX;
        lastFocusY = focusY;
        lastSpan = span;
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refitting on resize discards any zoom and pan.
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        EraserActivity a = (EraserActivity) getContext();
        if (originalBitmap == null) {
            // Nothing is drawn until a picture is set.
            return;
        }
        if (mode == 3 || mode >= 5) {
            // Mode 3 and modes 5 and up show the original faintly beneath, so erased areas can be
            // seen against it.
            canvas.drawBitmap(originalBitmap, matrix, faintPaint);
        }
        // The edit is drawn with its own alpha, so erased pixels show the backdrop or the faint
        // original.
        canvas.drawBitmap(a.editBitmap, matrix, null);
        if (mode >= 5) {
            // In modes 5 and up the extractor markers lie over the edit.
            canvas.drawBitmap(a.extractorBitmap, matrix, markerPaint);
        }
        // No cursor in modes 4 and 8, nor before the first moveCursorTo, while cursorX is NaN.
        if (mode != 4 && mode != 8 && !Float.isNaN(cursorX)) {
            cursorPaint.setColor(restoreCursor ? Color.BLUE : Color.RED);
            // Mode 1 shows a fixed 2-dip dot; the other modes show the brush at markerWidth dip,
            // the size that getCursorRadiusOnImage converts to image pixels.
            float radius = mode == 1 ? 2 * density : (float) a.markerWidth * density;
            canvas.drawCircle(cursorX, cursorY, radius, cursorPaint);
        }
    }

    /** Fits the picture into the view, centred. */
    private void fit() {
        // Skipped while the view has no width; onSizeChanged fits once the view is laid out.
        // Example: a 40 x 30 picture in a 400 x 600 view scales by 10 to 400 x 300, placed 150
        // down.
        if (originalBitmap != null && getWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
    }

    private Matrix inverse() {
        // Built on each call, so it always follows the current matrix.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        return inverse;
    }

    private float[] cursorOnImage() {
        // Before the first touch the NaN cursor maps to NaN.
        float[] point = {cursorX, cursorY};
        inverse().mapPoints(point);
        return point;
    }
}
