/*
 * Passes extractorRedoList to EraserSaveTask, so a new marker state drops the extractor's redo
 * states, and refreshes the extractor buttons instead.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.graphics.Bitmap;

/** Writes a new marker state as EraserSaveTask does, for the extractor lists and buttons. */
class ExtractorSaveTask extends EraserSaveTask {
    ExtractorSaveTask(EraserActivity a, Bitmap bitmap, String uid) {
        super(a, bitmap, uid, a.extractorRedoList);
    }

    @Override
    protected void onPostExecute(Void result) {
        a.updateExtractorUndoRedoButtons(true);
    }
}
