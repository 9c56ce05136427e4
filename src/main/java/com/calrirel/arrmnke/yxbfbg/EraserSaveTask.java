/*
 * Splits a save between threads. onPreExecute, on the main thread, empties the given redo list and
 * drops its cache entries at once, so the activity sees no redo states while the write runs.
 * doInBackground then writes the state's PNG and deletes the dropped files.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Writes a new eraser state to ImageStore, then enables the undo and redo buttons again. A new
 * state drops the redo list and its files.
 */
class EraserSaveTask extends AsyncTask<Void, Void, Void> {
    final EraserActivity a;
    private final Bitmap bitmap;
    private final String uid;
    private final ArrayList redoList;
    private ArrayList droppedUids;

    EraserSaveTask(EraserActivity a, Bitmap bitmap, String uid) {
        // Uses the eraser's redo list; ExtractorSaveTask passes the extractor's.
        this(a, bitmap, uid, a.redoList);
    }

    EraserSaveTask(EraserActivity a, Bitmap bitmap, String uid, ArrayList redoList) {
        this.a = a;
        this.bitmap = bitmap;
        this.uid = uid;
        this.redoList = redoList;
    }

    @Override
    protected void onPreExecute() {
        // The copy keeps the dropped uids for doInBackground after the shared list is cleared.
        droppedUids = new ArrayList(redoList);
        redoList.clear();
        for (Object droppedUid : droppedUids) {
            a.bitmapCache.remove(droppedUid);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        ImageStore.write(ImageStore.file(a, uid), bitmap);
        for (Object droppedUid : droppedUids) {
            ImageStore.delete(a, (String) droppedUid);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        a.updateUndoRedoButtons(true);
    }
}
