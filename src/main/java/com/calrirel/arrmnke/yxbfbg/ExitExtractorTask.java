/*
 * All list, cache and canvas changes happen in onPreExecute on the main thread; only the file
 * deletion runs in the background.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Ends an extractor session: its marker states are dropped and deleted, the markers cleared, and
 * a new blank first state saved for the next session.
 */
class ExitExtractorTask extends AsyncTask<Void, Void, Void> {
    private final EraserActivity a;
    private final ArrayList droppedUids = new ArrayList();

    ExitExtractorTask(EraserActivity a) {
        this.a = a;
    }

    @Override
    protected void onPreExecute() {
        // The uids are copied before saveExtractorState adds the new blank state, so that state's
        // file is never among those deleted.
        droppedUids.addAll(a.extractorUndoList);
        droppedUids.addAll(a.extractorRedoList);
        for (Object droppedUid : droppedUids) {
            a.bitmapCache.remove(droppedUid);
        }
        a.extractorUndoList.clear();
        a.extractorRedoList.clear();
        // The markers are wiped to transparent before the new state is saved.
        a.extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        a.extractorSourceBitmap = null;
        a.saveExtractorState();
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Object droppedUid : droppedUids) {
            ImageStore.delete(a, (String) droppedUid);
        }
        return null;
    }
}
