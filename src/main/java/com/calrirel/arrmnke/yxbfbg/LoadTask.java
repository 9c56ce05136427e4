/*
 * Decodes the picture in the background, then on the main thread builds the activity's editable
 * copy, preview and extractor bitmaps with their canvases before anything draws them. Next it
 * either saves first states or restores the ones kept across a recreation, then selects the tools.
 * Only at the end does it make the back and done buttons clickable.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

/**
 * Reads the image of the intent's data Uri and sets up the bitmaps, the first states and the
 * selected tool. Without a readable image the screen closes.
 */
class LoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final EraserActivity a;

    LoadTask(EraserActivity a) {
        this.a = a;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Uri uri = a.getIntent().getData();
        // Returning null instead of throwing sends every failure down the one finish path in
        // onPostExecute.
        if (uri == null) {
            return null;
        }
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        if (b == null) {
            a.finish();
            return;
        }
        a.originalBitmap = b;
        a.imageWidth = b.getWidth();
        a.imageHeight = b.getHeight();
        // A mutable ARGB_8888 copy, so the tools can draw on it while b stays as loaded.
        a.editBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
        // A photo without alpha gets it here, so erased pixels show and save as transparent.
        a.editBitmap.setHasAlpha(true);
        a.mainCanvas = new Canvas(a.editBitmap);
        // The preview and marker bitmaps start fully transparent, at the picture's size.
        a.previewBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        a.previewCanvas = new Canvas(a.previewBitmap);
        a.extractorBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        a.extractorCanvas = new Canvas(a.extractorBitmap);
        // Comes after the bitmaps exist, since onDraw draws editBitmap and extractorBitmap once a
        // picture is set.
        a.imageView.setOriginalBitmap(b);

        // After a recreation the lists hold the states to show again; on a first start the picture
        // and the empty markers become the first states.
        if (a.undoList.isEmpty()) {
            a.saveEraserState();
        } else {
            a.restoreEraserState();
            a.updateUndoRedoButtons(true);
        }
        if (a.extractorUndoList.isEmpty()) {
            a.saveExtractorState();
        } else {
            a.restoreExtractorState();
            a.updateExtractorUndoRedoButtons(true);
        }
        // Runs after the states exist, with the button ids, which can survive a recreation.
        a.selectTool(a.selectedEraserButtonId, a.selectedExtractorButtonId);
        if (a.extractorMode) {
            a.refreshExtractorHistory();
        }
        // Enabled last, once editBitmap exists for DoneButtonListener to write.
        a.titleAndBackButton.setClickable(true);
        a.doneButton.setClickable(true);
    }
}
