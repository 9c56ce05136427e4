/*
 * Decodes a stored state off the main thread, then on the main thread caches it, puts it on the
 * canvas in place of what was there and calls moveUid. The redo and extractor subclasses override
 * moveUid to shift uids their own way.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

/**
 * Undo for a state that bitmapCache no longer holds: reads it from ImageStore, caches and draws
 * it, then moves the uids as the cached path of onClick does.
 */
class EraserUndoTask extends AsyncTask<Void, Void, Bitmap> {
    final EraserActivity a;
    final String uid;
    private final Canvas canvas;

    EraserUndoTask(EraserActivity a, String uid) {
        // Defaults to the main edit canvas; the extractor tasks pass extractorCanvas.
        this(a, uid, a.mainCanvas);
    }

    EraserUndoTask(EraserActivity a, String uid, Canvas canvas) {
        this.a = a;
        this.uid = uid;
        this.canvas = canvas;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return ImageStore.decodeBitmap(ImageStore.readBytes(a, uid));
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        a.bitmapCache.put(uid, b);
        // CLEAR first wipes every pixel to transparent, so areas transparent in the stored state
        // do not keep old content.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(b, 0, 0, null);
        a.imageView.invalidate();
        moveUid();
    }

    void moveUid() {
        a.redoList.add(0, a.undoList.remove(0));
        a.updateUndoRedoButtons(true);
    }
}
