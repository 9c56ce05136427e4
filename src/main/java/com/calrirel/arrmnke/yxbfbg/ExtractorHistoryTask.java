/*
 * Runs runWaterShed off the main thread, then on the main thread redraws the view and refreshes
 * the extractor undo and redo buttons.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.os.AsyncTask;

/** Cuts the picture from the markers with the watershed, then shows the cut. */
class ExtractorHistoryTask extends AsyncTask<Void, Void, Void> {
    private final EraserActivity a;

    ExtractorHistoryTask(EraserActivity a) {
        this.a = a;
    }

    @Override
    protected Void doInBackground(Void... params) {
        a.runWaterShed();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        a.imageView.invalidate();
        a.updateExtractorUndoRedoButtons(true);
    }
}
