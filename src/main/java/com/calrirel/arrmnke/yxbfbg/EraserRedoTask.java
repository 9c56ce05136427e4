/*
 * Reuses EraserUndoTask's load and draw but moves the uid the other way: onto the front of
 * undoList and out of redoList.
 */
package com.calrirel.arrmnke.yxbfbg;

/** Redo for a state that bitmapCache no longer holds; see EraserUndoTask. */
class EraserRedoTask extends EraserUndoTask {
    EraserRedoTask(EraserActivity a, String uid) {
        super(a, uid);
    }

    @Override
    void moveUid() {
        a.undoList.add(0, uid);
        a.redoList.remove(uid);
        a.updateUndoRedoButtons(true);
    }
}
