/*
 * Removes one state's uid from the memory cache on the main thread, deletes its file in the
 * background, and refreshes the activity's undo and redo buttons once the file is gone.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.os.AsyncTask;

/** Deletes a dropped eraser state, then enables the undo and redo buttons again. */
class DiscardStateTask extends AsyncTask<Void, Void, Void> {
    private final EraserActivity a;
    private final String uid;

    DiscardStateTask(EraserActivity a, String uid) {
        this.a = a;
        this.uid = uid;
    }

    @Override
    protected void onPreExecute() {
        a.bitmapCache.remove(uid);
    }

    @Override
    protected Void doInBackground(Void... params) {
        ImageStore.delete(a, uid);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        a.updateUndoRedoButtons(true);
    }
}
