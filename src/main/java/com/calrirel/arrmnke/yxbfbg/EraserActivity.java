/*
 * Drives an image editing screen that removes the background of a bitmap with an extractor that
 * feeds a native watershed, an auto tool that starts a flood-fill task at the cursor, a manual
 * clearing brush, a repair brush that copies original pixels back, and a zoom mode. onTouch routes
 * each touch on the image view to the selected tool, which paints on mainCanvas or, for the
 * extractor, on the marker layer behind extractorCanvas. When a stroke ends, a copy of the bitmap
 * goes under a new uid at the front of an undo list, into an LRU memory cache and to a save task.
 * Undo and redo move uids between paired lists and redraw the cached or reloaded copy. The eraser
 * and the extractor each keep their own pair of lists, and these lists, the sizes, the theme and
 * the selected tools are carried across recreation in the instance Bundle.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ea.image.cut.studio.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;

/**
 * Erases the background of an image with the extractor, auto, manual and
 * repair tools.
 */

public class EraserActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    static {
        // Runs once when the class is initialised, before any instance exists, so nativeFloodFill
        // and nativeWaterShed are linked before any method can call them.
        System.loadLibrary("eraser");
    }

    /**
     * Bundle keys for the four history lists; onSaveInstanceState writes under them and onCreate
     * reads them back, so each key must match on both sides.
     */
    private final String undoEraserKey = "KEY_OF_UNDO_ARRAY_LIST_ERASER";
    private final String redoEraserKey = "KEY_OF_REDO_ARRAY_LIST_ERASER";
    private final String undoExtractorKey = "KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR";
    private final String redoExtractorKey = "KEY_OF_REDO_ARRAY_LIST_EXTRACTOR";
    /**
     * Keys for the size and threshold values, which onRestoreInstanceState reads after onCreate
     * has set their defaults.
     */
    private final String eraserWidthKey = "KEY_OF_ERASER_WIDTH_DIP";
    private final String autoThresholdKey = "KEY_OF_AUTO_THRESHOLD";
    /**
     * Keys for the selected tool ids, which onSaveInstanceState works out from the buttons'
     * selected state.
     */
    private final String selectedEraserButtonKey = "KEY_OF_SELECTED_ERASER_BUTTON_ID";
    private final String selectedExtractorButtonKey = "KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID";

    /**
     * Unedited image; the repair brush copies its pixels back through maskPaint, and
     * finishExtractor gives it to the image view again.
     */
    Bitmap originalBitmap;
    /**
     * Working result: saveEraserState snapshots it, floodFillAtCursor reads its alpha, the repair
     * mask is built from it and runWaterShed overwrites its pixels.
     */
    Bitmap editBitmap;
    Canvas mainCanvas;
    /**
     * Scratch layer for the repair brush: each step is composed here inside dirtyRect and then
     * copied onto mainCanvas.
     */
    Bitmap previewBitmap;
    Canvas previewCanvas;
    Bitmap extractorBitmap; // Only for extractor mode
    Canvas extractorCanvas;
    /**
     * Snapshot of editBitmap taken by selectTool on entry to the extractor while this is null; an
     * existing snapshot is reused as is.
     */
    Bitmap extractorSourceBitmap = null;
    /**
     * Marker paint for extractorCanvas; selectExtractorButton changes its color and transfer mode
     * for each extractor tool.
     */
    Paint keepPaint;
    /**
     * Manual brush in CLEAR mode, so its strokes make pixels fully transparent whatever its color.
     */
    Paint removePaint;
    /**
     * Filters out color and keeps only coverage: any pixel that is not fully transparent comes out
     * opaque white, which turns editBitmap into the repair mask.
     */
    Paint dimPaint;
    /**
     * Opaque white brush that adds the repair stroke's area to the mask.
     */
    Paint cursorPaint;
    Paint maskPaint; // Paint to fill selected area for repair.
    Paint copyPaint; // Copy from previewBitmap to mainCanvas
    /**
     * Image-space area touched by the latest repair step; it limits both the preview rebuild and
     * the copy onto mainCanvas.
     */
    Rect dirtyRect;

    /**
     * Maps history uids to bitmap copies; on a miss, the history methods decode the bytes returned
     * by ImageStore.readBytes and put the bitmap back.
     */
    LruCache bitmapCache;

    Button undoButton;
    Button redoButton;
    Button extractorButton;
    Button autoButton;
    Button manualButton;
    Button repairButton;
    Button zoomButton;
    Button backgroundColorButton;
    Button doneButton;
    Button titleAndBackButton;
    SeekBar offsetSeekBar;
    TextView offsetSeekBarTitle;
    SeekBar seekBar;
    TextView seekBarTitle;
    TextView seekBarValue;
    LinearLayout extractorPanel;
    Button extractorKeepButton;
    Button extractorRemoveButton;
    Button extractorUnselectButton;
    Button extractorZoomButton;
    Button extractorUndoButton;
    Button extractorRedoButton;
    /**
     * Eraser history as uids, newest first: index 0 is the state shown now, so undo needs two or
     * more entries. redoList holds undone uids, with the next one to redo at index 0.
     */
    ArrayList undoList;
    ArrayList redoList;
    /**
     * Same layout as undoList and redoList, for the extractor's marker layer.
     */
    ArrayList extractorUndoList;
    ArrayList extractorRedoList;
    FrameLayout frameLayout;
    EraserImageView imageView;

    /**
     * Value shown on the shared seek bar for the manual, repair and extractor tools; autoThreshold
     * is the value shown for the auto tool. onCreate sets them to 15 and 25.
     */
    double markerWidth;
    double autoThreshold;
    /** In image axis, not in screen axis. */
    double brushWidth;

    /** Last point in previous onTouchEvent. In image axis, not in screen axis. */
    double lastX;
    double lastY;

    /** Width and height of the image, used to clamp the repair rectangle. */
    double imageWidth;
    double imageHeight;

    /** Result of the last watershed run. */
    boolean waterShedResult = false;

    /** Whether LoadTask has been started. */
    private boolean loadStarted = false;

    /**
     * Ids of the selected tool and extractor tool; selectedExtractorButtonId is the extractor tool
     * opened whenever the extractor tab is chosen.
     */
    int selectedEraserButtonId;
    int selectedExtractorButtonId;

    long waitMillis = 10L;
    /**
     * Cleared by a click on any other button and by every touch on the image view.
     */
    boolean autoButtonPressed = false;
    /**
     * True from the first switch into the extractor tab until finishExtractor; while it is set,
     * the eraser undo and redo buttons stay disabled.
     */
    boolean extractorMode = false;

    /**
     * Set when a second finger lands and held until ACTION_UP, so the rest of that gesture goes to
     * the view transform instead of the tool.
     */
    Boolean twoTouchActive = false;

    /** Used for deciding whether the user want to panning or drawing. */
    int moveCount = 0;

    /** Whether the bright transparent background is shown. */
    boolean isBright = true;

    /** Facebook ad view. */
    private AdView fbAdView;

    /*****************************************************************************************************
     * Native Methods
     *****************************************************************************************************/

    final native void nativeFloodFill(int[] pixels, int width, int height, int cursorX, int cursorY);

    /**
     * Receives the source pixels and the marker pixels, each width*height ARGB ints in row order;
     * runWaterShed stores the returned boolean in waterShedResult.
     */
    private native boolean nativeWaterShed(int[] originalPixels, int[] resultPixels, int width, int height);

    /*****************************************************************************************************
     * Local Member Functions
     *****************************************************************************************************/

    private void selectExtractorButton(int buttonId) {
        // Each branch records the id, selects only its own button and sets its own view mode. Keep
        // paints opaque blue and remove opaque red, both with SRC, so a new marker replaces an
        // older one under it instead of blending with it. An id that matches none of the four
        // buttons changes nothing.
        if (buttonId == extractorKeepButton.getId()) {
            selectedExtractorButtonId = buttonId;
            extractorKeepButton.setSelected(true);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(false);
            imageView.setMode(5);
            keepPaint.setColor(Color.BLUE);
            keepPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            imageView.setRestoreCursor(true);
            setSeekBarsEnabled(true);
        } else if (buttonId == extractorRemoveButton.getId()) {
            selectedExtractorButtonId = buttonId;
            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(true);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(false);
            imageView.setMode(6);
            keepPaint.setColor(Color.RED);
            keepPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            imageView.setRestoreCursor(false);
            setSeekBarsEnabled(true);
        } else if (buttonId == extractorUnselectButton.getId()) {
            // Unselect keeps the last color but switches to CLEAR, so its strokes erase markers
            // back to transparent.
            selectedExtractorButtonId = buttonId;
            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(true);
            extractorZoomButton.setSelected(false);
            imageView.setMode(7);
            keepPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setSeekBarsEnabled(true);
        } else if (buttonId == extractorZoomButton.getId()) {
            // Zoom leaves keepPaint as it is and disables the size and offset controls, since no
            // stroke is drawn in this mode.
            selectedExtractorButtonId = buttonId;
            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(true);
            imageView.setMode(8);
            setSeekBarsEnabled(false);
        }
    }

    private void setSeekBarsEnabled(Boolean isEnabled) {
        // Size and cursor offset controls are always enabled or disabled together.
        seekBarTitle.setEnabled(isEnabled);
        seekBarValue.setEnabled(isEnabled);
        seekBar.setEnabled(isEnabled);
        offsetSeekBarTitle.setEnabled(isEnabled);
        offsetSeekBar.setEnabled(isEnabled);
    }

    void updateUndoRedoButtons(boolean hasEditBitmap) {
        // Passing false disables both buttons while a history change is pending. Otherwise undo
        // shows the number of states before the current one, so three uids show "2", and redo
        // shows the size of the redo list. In extractor mode both stay off.
        if (!hasEditBitmap) {
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
        } else {
            if (undoList.size() > 1 && (!extractorMode)) {
                undoButton.setEnabled(true);
                undoButton.setText("" + (undoList.size() - 1));
            } else {
                undoButton.setEnabled(false);
                undoButton.setText(getText(R.string.undo));
            }

            if (redoList.size() > 0 && (!extractorMode)) {
                redoButton.setEnabled(true);
                redoButton.setText("" + redoList.size());
            } else {
                redoButton.setEnabled(false);
                redoButton.setText(getText(R.string.redo));
            }
        }
    }

    private void setExtractorPanelVisible(Boolean isVisible) {
        // INVISIBLE rather than GONE keeps the panel's layout space, so the views around it do not
        // shift when it hides.
        if (isVisible) {
            extractorPanel.setVisibility(View.VISIBLE);
        } else {
            extractorPanel.setVisibility(View.INVISIBLE);
        }
    }

    void updateExtractorUndoRedoButtons(boolean hasExtractor) {
        // Same rules as updateUndoRedoButtons, applied to the extractor lists and without the
        // extractorMode check.
        if (!hasExtractor) {
            extractorUndoButton.setEnabled(false);
            extractorRedoButton.setEnabled(false);
        } else {
            if (extractorUndoList.size() > 1) {
                extractorUndoButton.setEnabled(true);
                extractorUndoButton.setText("" + (extractorUndoList.size() - 1));
            } else {
                extractorUndoButton.setEnabled(false);
                extractorUndoButton.setText(getText(R.string.undo));
            }

            if (extractorRedoList.size() > 0) {
                extractorRedoButton.setEnabled(true);
                extractorRedoButton.setText("" + extractorRedoList.size());
            } else {
                extractorRedoButton.setEnabled(false);
                extractorRedoButton.setText(getText(R.string.redo));
            }
        }
    }

    /** Draws the previous eraser state and drops the latest one from the undo list. */
    final void discardLatestEraserState() {
        // With fewer than two entries nothing happens. The dropped uid is handed to
        // DiscardStateTask and not moved to redoList, unlike a normal undo.
        if (undoList.size() > 1) {
            String uid = (String) undoList.get(1);
            Bitmap b = (Bitmap) bitmapCache.get(uid);
            // Cache miss: the stored bytes are decoded and put back into the cache, so the next
            // lookup of this uid hits.
            if (b == null) {
                byte[] readByteArray = ImageStore.readBytes(this, uid);
                b = ImageStore.decodeBitmap(readByteArray);
                bitmapCache.put(uid, b);
            }
            // Clearing first is needed, because a bitmap drawn on top would otherwise let old
            // pixels show through its transparent areas.
            mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            mainCanvas.drawBitmap(b, 0, 0, null);
            String removedUid = (String) undoList.remove(0);
            new DiscardStateTask(this, removedUid).execute();
        }
    }

    final void saveEraserState() {
        // Both buttons are turned off first, and this method does not turn them on again. The copy
        // goes into the cache under a new uid at index 0 before the save task starts, so undo can
        // find it at once. redoList is left as it is.
        updateUndoRedoButtons(false);
        Bitmap copyBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String uid = ImageStore.newUid();
        undoList.add(0, uid);
        bitmapCache.put(uid, copyBitmap);
        new EraserSaveTask(this, copyBitmap, uid).execute();
    }

    void restoreEraserState() {
        // Redraws the newest entry and so drops anything drawn since the last save; the lists do
        // not change. onTouch uses it to cancel the start of a stroke that turns into a two-finger
        // gesture.
        if (undoList.size() > 0) {
            String uid = (String) undoList.get(0);
            Bitmap b = (Bitmap) bitmapCache.get(uid);
            if (b == null) {
                byte[] readByteArray = ImageStore.readBytes(this, uid);
                b = ImageStore.decodeBitmap(readByteArray);
                bitmapCache.put(uid, b);
            }
            mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            mainCanvas.drawBitmap(b, 0, 0, null);
            imageView.invalidate();
        }
    }

    void saveExtractorState() {
        // Same steps as saveEraserState, applied to the marker layer and the extractor lists.
        updateExtractorUndoRedoButtons(false);
        Bitmap copyBitmap = extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String uid = ImageStore.newUid();
        bitmapCache.put(uid, copyBitmap);
        extractorUndoList.add(0, uid);
        new ExtractorSaveTask(this, copyBitmap, uid).execute();
    }

    void restoreExtractorState() {
        // Drops marker strokes drawn since the last saved marker state, by the same steps as
        // restoreEraserState.
        if (extractorUndoList.size() > 0) {
            String uid = (String) extractorUndoList.get(0);
            Bitmap b = (Bitmap) bitmapCache.get(uid);
            if (b == null) {
                byte[] readByteArray = ImageStore.readBytes(this, uid);
                b = ImageStore.decodeBitmap(readByteArray);
                bitmapCache.put(uid, b);
            }
            extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            extractorCanvas.drawBitmap(b, 0, 0, null);
            imageView.invalidate();
        }
    }

    void refreshExtractorHistory() {
        // Called after each marker stroke and after each extractor undo or redo served from the
        // cache; it starts a new ExtractorHistoryTask each time.
        new ExtractorHistoryTask(this).execute();
    }

    /** Updates all background color to reflect bright or dark theme. */
    final void updateBackgroundColor() {
        Resources res = getResources();
        // The button icon uses the dark drawable while the bright background is shown, and the
        // bright drawable while the dark one is shown.
        if (isBright) {
            frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.transparent_repeat_bright));
            backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_dark, 0, 0);
        } else {
            frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.transparent_repeat_dark));
            backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_bright, 0, 0);
        }
    }

    /** Selects a tool tab; extractorButtonId is the extractor tool used when the extractor tab opens. */
    final void selectTool(int buttonId, int extractorButtonId) {
        // Setup runs only on the switch into extractor mode; choosing the tab again while already
        // in it just selects the given extractor tool. On setup, the eraser undo and redo buttons
        // turn off and the seek bar switches to marker size.
        if (buttonId == extractorButton.getId()) {
            extractorButton.setSelected(true);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);
            if (!extractorMode) {
                extractorMode = true;
                seekBarTitle.setText(getResources().getString(R.string.marker_size));
                seekBar.setProgress((int) markerWidth);
                updateSeekBarValueText();
                updateUndoRedoButtons(false);
                // Copies only when no snapshot exists yet; the image view then shows that
                // snapshot.
                if (extractorSourceBitmap == null) {
                    extractorSourceBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                imageView.setOriginalBitmap(extractorSourceBitmap);
            }
            setExtractorPanelVisible(true);
            selectExtractorButton(extractorButtonId);
        } else if (buttonId == autoButton.getId()) {
            // The auto tool puts autoThreshold on the shared seek bar, while manual and repair put
            // markerWidth on it. Each of these branches also hides the extractor panel.
            extractorButton.setSelected(false);
            autoButton.setSelected(true);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);
            seekBarTitle.setText(getResources().getString(R.string.auto_threshold));
            seekBar.setProgress((int) autoThreshold);
            updateSeekBarValueText();
            imageView.setMode(1);
            imageView.setRestoreCursor(false);
            setSeekBarsEnabled(true);
            setExtractorPanelVisible(false);
        } else if (buttonId == manualButton.getId()) {
            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(true);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);
            seekBarTitle.setText(getResources().getString(R.string.manual_size));
            seekBar.setProgress((int) markerWidth);
            updateSeekBarValueText();
            imageView.setMode(2);
            imageView.setRestoreCursor(false);
            setSeekBarsEnabled(true);
            setExtractorPanelVisible(false);
        } else if (buttonId == repairButton.getId()) {
            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(true);
            zoomButton.setSelected(false);
            seekBarTitle.setText(getResources().getString(R.string.repair_size));
            seekBar.setProgress((int) markerWidth);
            updateSeekBarValueText();
            imageView.setMode(3);
            imageView.setRestoreCursor(true);
            setSeekBarsEnabled(true);
            setExtractorPanelVisible(false);
        } else if (buttonId == zoomButton.getId()) {
            // Zoom keeps the current seek bar value and turns the size controls off.
            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(true);
            imageView.setMode(4);
            setSeekBarsEnabled(false);
            setExtractorPanelVisible(false);
        }
        // One redraw covers every branch, since the mode or the cursor style may have changed.
        imageView.invalidate();
    }

    /** Shows the seek bar progress, padded to two characters. */
    final void updateSeekBarValueText() {
        // Pads one digit with a leading space, so 7 shows as " 7" and 15 as "15"; the seek bar
        // maximum of 50 keeps it at two digits.
        int progress = seekBar.getProgress();
        if (progress < 10) {
            seekBarValue.setText(" " + progress);
        } else {
            seekBarValue.setText(String.valueOf(progress));
        }
    }

    /** Leaves the extractor mode and goes back to the eraser bitmap. */
    final void finishExtractor() {
        // extractorMode must be cleared before updateUndoRedoButtons, which keeps both buttons off
        // while it is set. The flag is reset before saving, so one watershed result goes onto the
        // eraser history once.
        extractorMode = false;
        if (waterShedResult) {
            waterShedResult = false;
            saveEraserState();
        }
        updateUndoRedoButtons(true);
        // The image view shows originalBitmap again instead of the extractor source snapshot.
        imageView.setOriginalBitmap(originalBitmap);
        new ExitExtractorTask(this).execute();
    }

    /** Runs the native watershed on the markers and writes the result to editBitmap. */
    final boolean runWaterShed() {
        // Needs two int arrays of width*height each: a 2000 by 1500 image takes 3,000,000 ints, or
        // 12 MB per array.
        int imageWidth = extractorSourceBitmap.getWidth();
        int imageHeight = extractorSourceBitmap.getHeight();
        int[] originalPixels = new int[imageWidth * imageHeight];
        int[] resultPixels = new int[imageWidth * imageHeight];

        extractorSourceBitmap.getPixels(originalPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // The marker layer is read with the same stride, so index y*width+x is the same pixel in
        // both arrays.
        extractorBitmap.getPixels(resultPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        boolean isResultNormal = nativeWaterShed(originalPixels, resultPixels, imageWidth, imageHeight);
        // Whatever the native call left in originalPixels goes into editBitmap, whether it
        // returned true or false.
        editBitmap.setPixels(originalPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        waterShedResult = isResultNormal;
        return isResultNormal;
    }

    /**
     * Starts a FloodFillTask at the cursor if it lies inside the visible area
     * on a non-transparent pixel.
     */
    final void floodFillAtCursor() {
        // The cursor position is cut to whole pixels. A null or empty visible rect, or a cursor
        // outside the rect or on its border, ends the method without a fill.
        int cursorX = (int) imageView.getCursorPointXOnImage();
        int cursorY = (int) imageView.getCursourPointYOnImage();

        Rect rect = imageView.getVisibleRectOnImage();
        if (rect != null) {
            int left = rect.left;
            int top = rect.top;
            int right = rect.right;
            int bottom = rect.bottom;
            int width = right - left;
            int height = bottom - top;
            if (width == 0 || height == 0) {
                return;
            }

            // After the decrement, right and bottom are the last pixel inside the rect; with left
            // 0 and right 100, only x from 1 to 99 passes.
            right--;
            bottom--;
            if ((cursorX < left + 1) || (cursorY < top + 1) || (cursorX > right) || (cursorY > bottom)) {
                return;
            }

            // A transparent pixel has nothing left to erase, so no task starts.
            int selectedColor = editBitmap.getPixel(cursorX, cursorY);
            if (Color.alpha(selectedColor) == 0) {
                return;
            }
            // The fill runs in FloodFillTask, which gets the visible rect's size and origin along
            // with the cursor position.
            new FloodFillTask(this, width, cursorY, top, cursorX, left, height).execute();
        }
    }

    public final void confirmStopEditing() {
        // Shown for the back key; the two listeners decide what each choice does.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AppAlertDialog));
        alertBuilder
                .setTitle(getResources().getText(R.string.dialog_title_stop_editing))
                .setMessage(getResources().getText(R.string.dialog_message_stop_editing))
                .setPositiveButton(getResources().getText(R.string.stop_editing), new StopEditingConfirmListener(this))
                .setNegativeButton(getResources().getText(R.string.cancel), new StopEditingCancelListener(this)).show();
    }

        /*****************************************************************************************************
         * Overridden Methods
         *****************************************************************************************************/

    // Overridden
    @Override
    public void onClick(View v) {
        // A click on any button other than auto clears autoButtonPressed before the click is
        // handled.
        if (v.getId() != R.id.eraserAutoButton) {
            autoButtonPressed = false;
        }

        switch (v.getId()) {
            case R.id.eraserExtractorKeepButton:
            case R.id.eraserExtractorRemoveButton:
            case R.id.eraserExtractorUnselectButton:
            case R.id.eraserExtractorZoomButton:
                selectExtractorButton(v.getId());
                imageView.invalidate();
                break;

            case R.id.eraserExtractorUndoButton:
                // Undo needs at least two uids. On a cache hit, the previous marker layer is
                // redrawn at once and the current uid moves to the front of the redo list; on a
                // miss, ExtractorUndoTask gets the uid and the buttons stay disabled here.
                if (extractorUndoList.size() > 1) {
                    updateExtractorUndoRedoButtons(false);
                    String uid = (String) extractorUndoList.get(1);
                    Bitmap b = (Bitmap) bitmapCache.get(uid);
                    if (b != null) {
                        extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        extractorCanvas.drawBitmap(b, 0, 0, null);
                        imageView.invalidate();

                        String removedUid = (String) extractorUndoList.get(0);
                        extractorRedoList.add(0, removedUid);
                        // remove(Object) deletes the first equal uid, which is the one read from
                        // index 0.
                        extractorUndoList.remove(removedUid);

                        updateExtractorUndoRedoButtons(true);
                        refreshExtractorHistory();
                    } else {
                        new ExtractorUndoTask(this, uid).execute();
                    }
                }
                break;

            case R.id.eraserExtractorRedoButton:
                // Redo takes the uid at the front of the redo list; a hit redraws it and moves it
                // back to index 0 of the undo list, and a miss hands it to ExtractorRedoTask.
                if (extractorRedoList.size() > 0) {
                    updateExtractorUndoRedoButtons(false);
                    String uid = (String) extractorRedoList.get(0);
                    Bitmap b = (Bitmap) bitmapCache.get(uid);
                    if (b != null) {
                        extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        extractorCanvas.drawBitmap(b, 0, 0, null);
                        imageView.invalidate();

                        extractorUndoList.add(0, uid);
                        extractorRedoList.remove(uid);
                        updateExtractorUndoRedoButtons(true);
                        refreshExtractorHistory();
                    } else {
                        new ExtractorRedoTask(this, uid).execute();
                    }
                }
                break;

            case R.id.eraserUndoButton:
                // Example: undo [c, b, a] and redo [] become undo [b, a] and redo [c], with b
                // drawn. On a cache miss, EraserUndoTask gets b and the buttons stay disabled
                // here.
                if (undoList.size() > 1) {
                    updateUndoRedoButtons(false);
                    String uid = (String) undoList.get(1);
                    Bitmap b = (Bitmap) bitmapCache.get(uid);
                    if (b != null) {
                        mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        mainCanvas.drawBitmap(b, 0, 0, null);
                        imageView.invalidate();

                        String removedUid = (String) undoList.get(0);
                        redoList.add(0, removedUid);
                        undoList.remove(removedUid);
                        updateUndoRedoButtons(true);
                    } else {
                        new EraserUndoTask(this, uid).execute();
                    }
                }
                break;

            case R.id.eraserRedoButton:
                // Reverses an undo: undo [b, a] and redo [c] become undo [c, b, a] and redo [],
                // with c drawn; a miss goes to EraserRedoTask.
                if (redoList.size() > 0) {
                    updateUndoRedoButtons(false);
                    String uid = (String) redoList.get(0);
                    Bitmap b = (Bitmap) bitmapCache.get(uid);
                    if (b != null) {
                        mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        mainCanvas.drawBitmap(b, 0, 0, null);
                        imageView.invalidate();

                        undoList.add(0, uid);
                        redoList.remove(uid);
                        updateUndoRedoButtons(true);
                    } else {
                        new EraserRedoTask(this, uid).execute();
                    }
                }
                break;

            case R.id.eraserExtractorButton:
                // Reopens the extractor with the extractor tool that was selected last.
                selectTool(v.getId(), selectedExtractorButtonId);
                break;

            case R.id.eraserAutoButton:
            case R.id.eraserManualButton:
            case R.id.eraserRepairButton:
            case R.id.eraserZoomButton:
                // With at most one marker state and nothing to redo, the extractor is left at
                // once; any further marker history asks for confirmation first. finishExtractor
                // runs before selectTool, because the other tool branches do not clear
                // extractorMode.
                if (extractorMode) {
                    if ((extractorUndoList.size() < 2) && (extractorRedoList.size() == 0)) {
                        finishExtractor();
                        selectTool(v.getId(), selectedExtractorButtonId);
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                                R.style.AppAlertDialog));
                        alertBuilder
                                .setTitle(getResources().getText(R.string.dialog_title_exit_extractor))
                                .setMessage(getResources().getText(R.string.dialog_message_exit_extractor))
                                .setPositiveButton(getResources().getText(R.string.exit_extractor),
                                        new ExitExtractorConfirmListener(this, v))
                                .setNegativeButton(getResources().getText(R.string.cancel),
                                        new ExitExtractorCancelListener(this)).show();
                    }
                } else {
                    selectTool(v.getId(), selectedExtractorButtonId);
                }
                break;
        }
    }

    // Overridden
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds views, paints, history lists and the cache; no bitmap or canvas is created here,
        // and LoadTask is started from onResume.
        setContentView(R.layout.activity_eraser);

        com.squareup.picasso.e.f(this);
        com.squareup.picasso.z.a().a(this, "YOUR_PLACEMENT_ID");
        // Banner ad placed in the fb_banner container and loaded; onDestroy releases it.
        fbAdView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        ((LinearLayout) findViewById(R.id.fb_banner)).addView(fbAdView);
        fbAdView.loadAd();

        titleAndBackButton = findViewById(R.id.eraserTitleAndBackButton);
        offsetSeekBar = findViewById(R.id.eraserOffsetSeekBar);
        offsetSeekBarTitle = findViewById(R.id.eraserOffsetSeekBarTitleTextView);
        Button helpButton = findViewById(R.id.eraserHelpButton);
        doneButton = findViewById(R.id.eraserDoneButton);

        titleAndBackButton.setOnClickListener(new BackButtonListener(this));
        // Back and done start out unclickable.
        titleAndBackButton.setClickable(false);
        helpButton.setOnClickListener(new HelpButtonListener(this));
        doneButton.setOnClickListener(new DoneButtonListener(this));
        doneButton.setClickable(false);

        // Setup main layout.
        frameLayout = findViewById(R.id.eraserFrameLayout);
        backgroundColorButton = findViewById(R.id.eraserBackgroundColorButton);
        backgroundColorButton.setOnClickListener(new BackgroundColorListener(this));
        // Bright background by default; on recreation the saved choice replaces it.
        isBright = true;
        if (savedInstanceState != null) {
            isBright = savedInstanceState.getBoolean("KEY_OF_IS_BRIGHT");
        }
        updateBackgroundColor();

        imageView = findViewById(R.id.eraserImageView);
        imageView.setOnTouchListener(this);
        extractorPanel = findViewById(R.id.eraserExtractorPanel);
        extractorKeepButton = findViewById(R.id.eraserExtractorKeepButton);
        extractorRemoveButton = findViewById(R.id.eraserExtractorRemoveButton);
        extractorUnselectButton = findViewById(R.id.eraserExtractorUnselectButton);
        extractorZoomButton = findViewById(R.id.eraserExtractorZoomButton);
        extractorUndoButton = findViewById(R.id.eraserExtractorUndoButton);
        extractorRedoButton = findViewById(R.id.eraserExtractorRedoButton);

        extractorKeepButton.setOnClickListener(this);
        extractorRemoveButton.setOnClickListener(this);
        extractorUnselectButton.setOnClickListener(this);
        extractorZoomButton.setOnClickListener(this);
        extractorUndoButton.setOnClickListener(this);
        extractorRedoButton.setOnClickListener(this);

        extractorKeepButton.setSelected(false);
        extractorRemoveButton.setSelected(false);
        extractorUnselectButton.setSelected(false);
        extractorZoomButton.setSelected(false);

        // Setup toolButtons.
        seekBarTitle = findViewById(R.id.eraserSeekBarTitleTextView);
        seekBar = findViewById(R.id.eraserSeekBar);
        seekBarValue = findViewById(R.id.eraserSeekBarValueTextView);
        undoButton = findViewById(R.id.eraserUndoButton);
        redoButton = findViewById(R.id.eraserRedoButton);

        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        extractorButton = findViewById(R.id.eraserExtractorButton);
        autoButton = findViewById(R.id.eraserAutoButton);
        manualButton = findViewById(R.id.eraserManualButton);
        repairButton = findViewById(R.id.eraserRepairButton);
        zoomButton = findViewById(R.id.eraserZoomButton);

        extractorButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);

        extractorButton.setSelected(false);
        autoButton.setSelected(false);
        manualButton.setSelected(false);
        repairButton.setSelected(false);
        zoomButton.setSelected(false);

        keepPaint = new Paint();
        // With anti-aliasing off, marker edges stay exactly blue or red instead of taking blended
        // colors. Round caps and joins keep stroke ends and corners as round as the dot drawn on
        // ACTION_DOWN.
        keepPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        keepPaint.setStrokeCap(Paint.Cap.ROUND);
        keepPaint.setStrokeJoin(Paint.Join.ROUND);
        keepPaint.setAntiAlias(false);
        keepPaint.setColor(Color.BLUE);

        removePaint = new Paint();
        removePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        removePaint.setStrokeCap(Paint.Cap.ROUND);
        removePaint.setStrokeJoin(Paint.Join.ROUND);
        removePaint.setAntiAlias(true);

        // Every output channel, alpha included, is 255 times the source alpha with no offset,
        // clamped to 255: alpha 0 gives 0 everywhere, while alpha 1 gives 255*1 = 255, so every
        // non-transparent pixel becomes opaque white.
        ColorMatrix colorMatrix = new ColorMatrix(new float[] { 0f, 0f, 0f, 255f, 0f, 0f, 0f, 0f, 255f, 0f, 0f, 0f, 0f,
                255f, 0f, 0f, 0f, 0f, 255f, 0f });
        dimPaint = new Paint();
        dimPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        cursorPaint = new Paint();
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);
        cursorPaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setAntiAlias(true);

        maskPaint = new Paint();
        // SRC_IN keeps the source only where the destination has alpha, so originalBitmap drawn
        // through it shows only inside the white mask.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        copyPaint = new Paint();
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        dirtyRect = new Rect();

        // Setup parameters.
        offsetSeekBar.setMax(90);
        // The cursor offset runs from 0 to 90 dip and starts at 90; the size seek bar runs from 0
        // to 50.
        offsetSeekBar.setProgress(90);
        imageView.setCursorOffsetDip(offsetSeekBar.getProgress());
        offsetSeekBar.setOnSeekBarChangeListener(new OffsetSeekBarListener(this));
        seekBar.setMax(50);
        seekBar.setOnSeekBarChangeListener(new MarkerSizeSeekBarListener(this));

        long heapSize = Runtime.getRuntime().totalMemory();
        long maxHeapSize = Runtime.getRuntime().maxMemory();
        // Heap in use is the total heap minus its free part.
        long currentHeapSize = heapSize - Runtime.getRuntime().freeMemory();

        // Use fourth of available heap size as the cache size.
        int cacheSize = (int) ((maxHeapSize - currentHeapSize) / 4);
        bitmapCache = new BitmapMemoryCache(this, cacheSize);

        // For Undo, Redo lists.
        if (savedInstanceState != null) {
            // A recreated screen takes its uid lists from the Bundle; both buttons stay off until
            // updateUndoRedoButtons is called with true.
            undoList = savedInstanceState.getStringArrayList(undoEraserKey);
            redoList = savedInstanceState.getStringArrayList(redoEraserKey);
        } else {
            undoList = new ArrayList();
            redoList = new ArrayList();
        }
        updateUndoRedoButtons(false);

        if (savedInstanceState != null) {
            extractorUndoList = savedInstanceState.getStringArrayList(undoExtractorKey);
            extractorRedoList = savedInstanceState.getStringArrayList(redoExtractorKey);
        } else {
            extractorUndoList = new ArrayList();
            extractorRedoList = new ArrayList();
        }
        updateExtractorUndoRedoButtons(false);

        // For other parameters.
        markerWidth = 15d;
        autoThreshold = 25d;

        // Selected Button.
        if (savedInstanceState != null) {
            selectedEraserButtonId = savedInstanceState.getInt(selectedEraserButtonKey);
            selectedExtractorButtonId = savedInstanceState.getInt(selectedExtractorButtonKey);
        } else {
            // A fresh start defaults to the manual tool and to keep in the extractor.
            selectedEraserButtonId = manualButton.getId();
            selectedExtractorButtonId = extractorKeepButton.getId();
        }
        // Size controls start disabled; selectTool and selectExtractorButton turn them on for the
        // brush tools.
        setSeekBarsEnabled(false);
    }

    // Overridden
    @Override
    protected void onDestroy() {
        // The ad view is released before the activity's own teardown.
        fbAdView.destroy();
        super.onDestroy();
    }

    // Overridden
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always asks before leaving, and the event is consumed.
            confirmStopEditing();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Overridden
    @Override
    protected void onPause() {
        super.onPause();
    }

    // Overridden
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as 0.0 rather than throwing; any exception is ignored and keeps the
        // onCreate defaults.
        try {
            markerWidth = savedInstanceState.getDouble(eraserWidthKey);
            autoThreshold = savedInstanceState.getDouble(autoThresholdKey);
        } catch (Exception e) {
            // Ignored.
        }
    }

    // Overridden
    @Override
    protected void onResume() {
        super.onResume();

        // Start LoadTask only once.
        if (!loadStarted) {
            // The flag lives only in this instance, so a recreated activity runs LoadTask again.
            loadStarted = true;
            new LoadTask(this).execute();
        }
    }

    // Overridden
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The lists are stored as they stand, so uids stay in the same order after recreation.
        savedInstanceState.putStringArrayList(undoEraserKey, undoList);
        savedInstanceState.putStringArrayList(redoEraserKey, redoList);
        savedInstanceState.putStringArrayList(undoExtractorKey, extractorUndoList);
        savedInstanceState.putStringArrayList(redoExtractorKey, extractorRedoList);
        savedInstanceState.putDouble(eraserWidthKey, markerWidth);
        savedInstanceState.putDouble(autoThresholdKey, autoThreshold);
        savedInstanceState.putBoolean("KEY_OF_IS_BRIGHT", isBright);

        // The tool is read from the buttons' selected state; if none of the checked buttons is
        // selected, manual is saved.
        int eraserSelectedButtonId = manualButton.getId();
        if (extractorButton.isSelected()) {
            eraserSelectedButtonId = extractorButton.getId();
        } else if (autoButton.isSelected()) {
            eraserSelectedButtonId = autoButton.getId();
        } else if (repairButton.isSelected()) {
            eraserSelectedButtonId = repairButton.getId();
        } else if (zoomButton.isSelected()) {
            eraserSelectedButtonId = zoomButton.getId();
        }
        savedInstanceState.putInt(selectedEraserButtonKey, eraserSelectedButtonId);

        // Keep is saved unless another extractor button is selected.
        int extractorSelectedButtonId = extractorKeepButton.getId();
        if (extractorRemoveButton.isSelected()) {
            extractorSelectedButtonId = extractorRemoveButton.getId();
        } else if (extractorUnselectButton.isSelected()) {
            extractorSelectedButtonId = extractorUnselectButton.getId();
        } else if (extractorZoomButton.isSelected()) {
            extractorSelectedButtonId = extractorZoomButton.getId();
        }
        savedInstanceState.putInt(selectedExtractorButtonKey, extractorSelectedButtonId);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Overridden
    @Override
    protected void onStart() {
        super.onStart();
    }

    // Overridden
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the image view are handled; others return false and are not consumed.
        if (v.getId() != R.id.eraserImageView) {
            return false;
        }

        autoButtonPressed = false;

        // Outside the zoom modes, two-finger gestures are passed to the view for panning and zooming.
        if (!zoomButton.isSelected() && !extractorZoomButton.isSelected()) {
            // moveCount counts move events since the last down, which tells a drawn stroke apart
            // from the first finger of a pinch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                moveCount = 0;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                moveCount++;
            }

            // Filter out two touches.
            if (event.getPointerCount() > 1) {
                if (!twoTouchActive) {
                    twoTouchActive = true;
                    // Fewer than five moves means the first finger barely drew, so its marks are
                    // dropped by redrawing the last saved state; otherwise the partial stroke is
                    // saved as it is. The auto tool draws nothing while moving, so it needs
                    // neither.
                    if (moveCount < 5) {
                        if (extractorButton.isSelected()) {
                            restoreExtractorState();
                        } else if (manualButton.isSelected()) {
                            restoreEraserState();
                        } else if (repairButton.isSelected()) {
                            restoreEraserState();
                        }
                    } else {
                        if (extractorButton.isSelected()) {
                            saveExtractorState();
                        } else if (manualButton.isSelected()) {
                            saveEraserState();
                        } else if (repairButton.isSelected()) {
                            saveEraserState();
                        }
                    }
                }
                return imageView.handleTransformTouch(event);
            } else if (twoTouchActive) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    twoTouchActive = false;
                    return imageView.handleTransformTouch(event);
                } else {
                    return true;
                }
            }
        }

        // The brush width is twice the cursor radius in image coordinates and is set on
        // ACTION_DOWN for the whole stroke.
        if (extractorButton.isSelected() && (!extractorZoomButton.isSelected())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                brushWidth = imageView.getCursorRadiusOnImage() * 2;
                keepPaint.setStrokeWidth((float) brushWidth);

                double touchX = event.getX();
                double touchY = event.getY();
                imageView.moveCursorTo(touchX, touchY);

                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursourPointYOnImage();

                // Save point for next event
                lastX = pointX;
                lastY = pointY;

                // A dot marks the press itself, since a tap with no move would otherwise draw
                // nothing.
                extractorCanvas.drawCircle((float) pointX, (float) pointY, (float) brushWidth / 2f, keepPaint);
                imageView.invalidate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                double touchX = event.getX();
                double touchY = event.getY();
                imageView.moveCursorTo(touchX, touchY);
                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursourPointYOnImage();
                // Each move draws a segment from the previous point, so fast swipes leave no gaps
                // between events.
                extractorCanvas.drawLine((float) lastX, (float) lastY, (float) pointX, (float) pointY, keepPaint);
                imageView.invalidate();
                lastX = pointX;
                lastY = pointY;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A whole marker stroke becomes one history entry when the finger lifts.
                saveExtractorState();
                refreshExtractorHistory();
                return true;
            }
        } else if (autoButton.isSelected()) {
            // While the finger is down the tool only moves the cursor; the fill happens once, on
            // release.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                double touchX;
                double touchY;
                touchX = event.getX();
                touchY = event.getY();

                // Refresh screen
                imageView.moveCursorTo(touchX, touchY);
                imageView.invalidate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                double touchX;
                double touchY;
                touchX = event.getX();
                touchY = event.getY();

                imageView.moveCursorTo(touchX, touchY);
                imageView.invalidate();

                // Run flood-fill
                floodFillAtCursor();
                return true;
            }
        } else if (manualButton.isSelected()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Same stroke pattern as the extractor branch, but it clears pixels on mainCanvas
                // with removePaint.
                brushWidth = imageView.getCursorRadiusOnImage() * 2;
                removePaint.setStrokeWidth((float) brushWidth);

                double touchX = event.getX();
                double touchY = event.getY();
                imageView.moveCursorTo(touchX, touchY);

                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursourPointYOnImage();

                // Save point for next event
                lastX = pointX;
                lastY = pointY;

                mainCanvas.drawCircle((float) pointX, (float) pointY, (float) brushWidth / 2f, removePaint);
                imageView.invalidate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                double touchX = event.getX();
                double touchY = event.getY();
                imageView.moveCursorTo(touchX, touchY);
                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursourPointYOnImage();
                mainCanvas.drawLine((float) lastX, (float) lastY, (float) pointX, (float) pointY, removePaint);
                imageView.invalidate();
                lastX = pointX;
                lastY = pointY;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A whole manual stroke becomes one eraser history entry.
                saveEraserState();
                return true;
            }
        } else if (repairButton.isSelected()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The repair width is set on cursorPaint, which draws the stroke into the mask
                // rather than onto the image.
                brushWidth = imageView.getCursorRadiusOnImage() * 2;
                cursorPaint.setStrokeWidth((float) brushWidth);

                double touchX = event.getX();
                double touchY = event.getY();
                imageView.moveCursorTo(touchX, touchY);

                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursourPointYOnImage();

                // Save point for next event
                lastX = pointX;
                // lastX and lastY are set before the rect is built, so on ACTION_DOWN it spans
                // only the brush around this point: point (50, 40) with width 20 gives (40, 30) to
                // (60, 50), clamped to 0 and to imageWidth and imageHeight.
                lastY = pointY;

                // Initialize Rect and draw bitmap.
                dirtyRect.set(
                        (int) Math.max(0L, Math.min(pointX, lastX) - brushWidth / 2),
                        (int) Math.max(0L, Math.min(pointY, lastY) - brushWidth / 2),
                        (int) Math.min(imageWidth, Math.ceil(Math.max(pointX, lastX) + brushWidth / 2)),
                        (int) Math.min(imageHeight, Math.ceil(Math.max(pointY, lastY) + brushWidth / 2)));
                // Clear the scratch layer, draw editBitmap through dimPaint as a white mask of
                // kept pixels, add the brush shape in white, then keep originalBitmap only where
                // the mask is. SRC copies the result over the same rect on mainCanvas, so the
                // brushed area returns to original pixels and kept pixels stay as they were.
                previewCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                previewCanvas.drawBitmap(editBitmap, dirtyRect, dirtyRect, dimPaint);
                previewCanvas.drawCircle((float) pointX, (float) pointY, (float) brushWidth / 2f, cursorPaint);
                previewCanvas.drawBitmap(originalBitmap, dirtyRect, dirtyRect, maskPaint);
                mainCanvas.drawBitmap(previewBitmap, dirtyRect, dirtyRect, copyPaint);
                imageView.invalidate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                double touchX = event.getX();
                double touchY = event.getY();
                imageView.moveCursorTo(touchX, touchY);
                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursourPointYOnImage();

                // Initialize Rect and draw bitmap.
                dirtyRect.set(
                        (int) Math.max(0L, Math.min(pointX, lastX) - brushWidth / 2),
                        (int) Math.max(0L, Math.min(pointY, lastY) - brushWidth / 2),
                        (int) Math.min(imageWidth, Math.ceil(Math.max(pointX, lastX) + brushWidth / 2)),
                        (int) Math.min(imageHeight, Math.ceil(Math.max(pointY, lastY) + brushWidth / 2)));
                previewCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                previewCanvas.drawBitmap(editBitmap, dirtyRect, dirtyRect, dimPaint);
                // On a move, the mask gains a segment from the previous point, and the rect spans
                // both ends plus half the brush width on each side.
                previewCanvas.drawLine((float) lastX, (float) lastY, (float) pointX, (float) pointY, cursorPaint);
                previewCanvas.drawBitmap(originalBitmap, dirtyRect, dirtyRect, maskPaint);
                mainCanvas.drawBitmap(previewBitmap, dirtyRect, dirtyRect, copyPaint);
                imageView.invalidate();
                // The point is stored after drawing, because the rect and the segment above need
                // the previous one.
                lastX = pointX;
                lastY = pointY;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A whole repair stroke becomes one eraser history entry.
                saveEraserState();
                return true;
            }
        } else if (zoomButton.isSelected() || extractorZoomButton.isSelected()) {
            // In either zoom mode, every event goes to the view transform.
            return imageView.handleTransformTouch(event);
        }
        // Actions a tool does not handle, such as a cancel, fall through to false.
        return false;
    }
}
