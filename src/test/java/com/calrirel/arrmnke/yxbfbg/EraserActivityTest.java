/*
 * Exercises loading, touch handling, the manual, auto and repair tools, undo and redo, and the
 * seek bars under Robolectric, through real MotionEvents and buttons. The static helpers build a
 * two-colour PNG, open the screen on it, synthesise touches in view or image coordinates and wait
 * for AsyncTask work; ControlsTest reuses them. Every action that starts a task is followed by
 * finishTasks before its pixels or lists are checked.
 */
package com.calrirel.arrmnke.yxbfbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {
    /** Waits for the AsyncTasks started so far and for what they post, a few rounds deep. */
    static void finishTasks() throws Exception {
        // Several rounds, because an onPostExecute can start another task, which needs a further
        // round.
        for (int i = 0; i < 4; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            // SERIAL_EXECUTOR runs tasks one after another, so once this marker has run, every
            // background step queued before it is done.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
            // Idling the main looper then runs the onPostExecute calls those steps posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen on a picture of w x h, left half of color left, right half right. */
    static ActivityController<EraserActivity> open(int w, int h, int left, int right) throws Exception {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Columns 0 to w/2 - 1 get left: for w = 40, x 0 to 19 are left and 20 to 39
                // right.
                picture.setPixel(x, y, x < w / 2 ? left : right);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri, which LoadTask opens through the content resolver.
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/png");
        // setup drives the activity through creation to resumed, which starts LoadTask;
        // finishTasks then waits for it.
        ActivityController<EraserActivity> controller = Robolectric.buildActivity(EraserActivity.class, intent).setup();
        finishTasks();
        // The cursor sits on the finger, so touches land on the image points they are given at.
        controller.get().offsetSeekBar.setProgress(0);
        return controller;
    }

    /** A touch of the image view with one pointer at each (x, y) pair, in view pixels. */
    static void touchView(EraserActivity a, int action, float... xy) {
        int count = xy.length / 2;
        // Pointer ids run 0 to count - 1 in order, so index and id agree.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The two 1s are the x and y precision; meta state, buttons, device, edge flags, source
        // and flags are all 0.
        a.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger touch at the image point (x, y). */
    static void touch(EraserActivity a, int action, float x, float y) {
        float[] point = {x, y};
        // The view's matrix turns the image point into view pixels, so a touch hits the same image
        // point at any zoom.
        a.imageView.matrix.mapPoints(point);
        touchView(a, action, point);
    }

    /** Two fingers spread from 40 to 80 view pixels apart about the view's centre. */
    static void pinchToDoubleSize(EraserActivity a) {
        float cx = a.imageView.getWidth() / 2f;
        float cy = a.imageView.getHeight() / 2f;
        touchView(a, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The shifted 1 marks pointer index 1 as the finger going down.
        touchView(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // Both fingers move out from 20 to 40 pixels off centre: the span goes from 20 to 40, a
        // scale of 2, and the focus stays at the centre, so there is no pan.
        touchView(a, MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
        // Pointer index 1 lifts, and the view leaves it out of focus and span.
        touchView(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
        touchView(a, MotionEvent.ACTION_UP, cx - 40, cy);
    }

    /** A one-finger stroke from the first image point to the second, then the tasks it starts. */
    static void stroke(EraserActivity a, float x0, float y0, float x1, float y1) throws Exception {
        touch(a, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 8; i++) {
            // Eight equal steps: from x 10 to 70 the moves land at 17.5, 25 and so on up to 70.
            touch(a, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        touch(a, MotionEvent.ACTION_UP, x1, y1);
        finishTasks();
    }

    @Test
    public void opensThePhoto() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        assertEquals(Color.RED, a.editBitmap.getPixel(5, 5));
        assertEquals(Color.GREEN, a.editBitmap.getPixel(35, 25));
        assertTrue(a.manualButton.isSelected());
        assertTrue(a.titleAndBackButton.isClickable());
        assertTrue(a.doneButton.isClickable());
        // Loading saves the picture as the single first state.
        assertEquals(1, a.undoList.size());
    }

    @Test
    public void pinchZoomsAndPanMoves() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        EraserImageView v = a.imageView;
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        // View pixels per image pixel after the initial fit.
        float scale = v.matrix.mapRadius(1f);
        // Fitted and centred, the whole picture is visible.
        assertEquals(new Rect(0, 0, 40, 30), v.getVisibleRectOnImage());

        // A second finger at once, with the manual tool, is a pinch: the picture doubles in size
        // about the fingers' centre and the dot of the first finger is wiped.
        pinchToDoubleSize(a);
        assertEquals(2 * scale, v.matrix.mapRadius(1f), 1e-3);
        // The first finger's view point, 20 pixels left of centre, maps at the fitted scale to
        // this column of row 15.
        assertEquals(Color.RED, a.editBitmap.getPixel(20 - (int) (20 / scale), 15));

        // The zoom tool pans with one finger.
        a.zoomButton.performClick();
        touchView(a, MotionEvent.ACTION_DOWN, cx, cy);
        touchView(a, MotionEvent.ACTION_MOVE, cx + 32, cy);
        touchView(a, MotionEvent.ACTION_UP, cx + 32, cy);
        v.moveCursorTo(cx, cy);
        // A 32-pixel pan at twice the fitted scale moves the centre point 32 / (2 * scale) image
        // pixels; at scale 10 that is 1.6, giving 18.4.
        assertEquals(20 - 32 / (2 * scale), v.getCursorPointXOnImage(), 1e-3);
        assertEquals(15, v.getCursourPointYOnImage(), 1e-3);
        Rect visible = v.getVisibleRectOnImage();
        // Zoomed in, only part of the picture is visible.
        assertTrue(visible.width() < 40 && visible.height() < 30);
    }

    @Test
    public void startWithoutAnImageClosesTheScreen() throws Exception {
        // An intent without a data Uri, so LoadTask gets null.
        EraserActivity a = Robolectric.buildActivity(EraserActivity.class, new Intent(Intent.ACTION_EDIT)).setup().get();
        finishTasks();
        assertTrue(a.isFinishing());
        // onPostExecute finished the screen before creating any bitmaps.
        assertEquals(null, a.editBitmap);
    }

    @Test
    public void manualStrokeClearsItsPathOnly() throws Exception {
        EraserActivity a = open(80, 60, Color.RED, Color.GREEN).get();
        stroke(a, 10, 30, 70, 30);
        // Points on row 30 along the stroke, including its end, are transparent.
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(30, 30)));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(70, 30)));
        // Ten rows off the path and five columns past its end stay untouched.
        assertEquals(Color.RED, a.editBitmap.getPixel(30, 20));
        assertEquals(Color.GREEN, a.editBitmap.getPixel(75, 30));
        // The first state plus one for the stroke.
        assertEquals(2, a.undoList.size());
    }

    @Test
    public void autoClearsTheTouchedColourArea() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        a.autoButton.performClick();
        // A lift alone starts the fill, here at (5, 5) in the red half.
        touch(a, MotionEvent.ACTION_UP, 5, 5);
        finishTasks();
        // Column 19 is the red half's last: the whole red area is cleared to a pixel value of 0,
        // while column 20 keeps its green.
        assertEquals(0, a.editBitmap.getPixel(19, 29));
        assertEquals(Color.GREEN, a.editBitmap.getPixel(20, 0));
        assertEquals(2, a.undoList.size());

        // Lifting on a transparent pixel starts no fill and no undo entry.
        touch(a, MotionEvent.ACTION_UP, 5, 5);
        finishTasks();
        assertEquals(Color.GREEN, a.editBitmap.getPixel(20, 0));
        assertEquals(2, a.undoList.size());
    }

    @Test
    public void repairBringsTheOriginalBack() throws Exception {
        EraserActivity a = open(80, 60, Color.RED, Color.GREEN).get();
        stroke(a, 10, 30, 70, 30);
        a.repairButton.performClick();
        stroke(a, 10, 30, 70, 30);
        // Repairing along the same path restores both halves' colours.
        assertEquals(Color.RED, a.editBitmap.getPixel(20, 30));
        assertEquals(Color.GREEN, a.editBitmap.getPixel(60, 30));
        // The stroke's lower rim, which the manual stroke left half erased, comes back too.
        assertEquals(Color.RED, a.editBitmap.getPixel(20, 30 + (int) a.brushWidth / 2));
        // The first state, the erase stroke and the repair stroke.
        assertEquals(3, a.undoList.size());
    }

    @Test
    public void undoAndRedoFromMemoryAndFromTheStore() throws Exception {
        EraserActivity a = open(80, 60, Color.RED, Color.GREEN).get();
        stroke(a, 10, 30, 70, 30);
        for (int round = 0; round < 2; round++) {
            // Undo shows the first state again and moves the stroke's state to redoList.
            a.undoButton.performClick();
            finishTasks();
            assertEquals(Color.RED, a.editBitmap.getPixel(30, 30));
            assertEquals(1, a.undoList.size());
            // The redo button's text is the count of redo states.
            assertEquals("1", a.redoButton.getText().toString());
            a.redoButton.performClick();
            finishTasks();
            assertEquals(0, Color.alpha(a.editBitmap.getPixel(30, 30)));
            assertEquals(2, a.undoList.size());
            assertTrue(a.redoList.isEmpty());
            // The second round reads the states back from ImageStore.
            a.bitmapCache.evictAll();
        }
    }

    @Test
    public void seekBarsSetSizeAndCursorOffset() throws Exception {
        EraserActivity a = open(80, 60, Color.RED, Color.GREEN).get();
        // The radius at the default size.
        double radius = a.imageView.getCursorRadiusOnImage();
        a.seekBar.setProgress(30);
        // The radius grows in step with markerWidth, so doubling to 30 means the default was 15.
        assertEquals(2 * radius, a.imageView.getCursorRadiusOnImage(), 1e-9);
        assertEquals("30", a.seekBarValue.getText().toString());
        stroke(a, 10, 30, 70, 30);
        // A point one and a half old radii below the path lies within the new, doubled brush.
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(40, 30 + (int) (1.5 * radius))));

        a.offsetSeekBar.setProgress(20);
        // With the test's density of 1, 20 dip is 20 view pixels, so the cursor sits at view point
        // (100, 80).
        a.imageView.moveCursorTo(100, 100);
        float[] point = {100, 80};
        Matrix inverse = new Matrix();
        a.imageView.matrix.invert(inverse);
        inverse.mapPoints(point);
        assertEquals(point[1], a.imageView.getCursourPointYOnImage(), 1e-3);
    }

    @Test
    public void floodFillKeepsToThresholdAndVisibleRect() throws Exception {
        // The halves differ by 25 in red.
        EraserActivity a = open(40, 30, Color.rgb(100, 100, 100), Color.rgb(125, 100, 100)).get();
        a.autoButton.performClick();
        // A threshold of 24 is below the difference of 25, so the fill stops at the second half.
        a.seekBar.setProgress(24);
        touch(a, MotionEvent.ACTION_UP, 5, 5);
        finishTasks();
        assertEquals(0, a.editBitmap.getPixel(5, 5));
        assertEquals(Color.rgb(125, 100, 100), a.editBitmap.getPixel(30, 5));

        // Letting go of a new threshold redoes the fill in place of the last one.
        a.seekBar.setProgress(25);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as letting go
        // would.
        shadowOf(a.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(a.seekBar);
        finishTasks();
        assertEquals(0, a.editBitmap.getPixel(30, 5));
        // The redone fill replaced the first one instead of adding a state.
        assertEquals(2, a.undoList.size());

        // Zoomed in, the fill stays inside what the view shows.
        a.undoButton.performClick();
        // Undo restores the unfilled picture before the zoom.
        pinchToDoubleSize(a);
        Rect visible = a.imageView.getVisibleRectOnImage();
        // The fill starts at the picture's centre, inside the visible rect.
        touch(a, MotionEvent.ACTION_UP, 20, 15);
        finishTasks();
        assertEquals(0, a.editBitmap.getPixel(visible.left, visible.top));
        assertEquals(0, a.editBitmap.getPixel(visible.right - 1, visible.bottom - 1));
        // visible.left - 1 and top - 1 lie just outside the rect, as do right and bottom, which
        // Rect excludes.
        assertEquals(Color.rgb(100, 100, 100), a.editBitmap.getPixel(visible.left - 1, visible.top - 1));
        assertEquals(Color.rgb(125, 100, 100), a.editBitmap.getPixel(visible.right, visible.bottom));
    }
}
