/*
 * Loads into extractorCanvas, moves the uid to the front of extractorUndoList, then has the
 * activity recompute the cut from the restored markers.
 */
package com.calrirel.arrmnke.yxbfbg;

/** Extractor redo for a marker state that bitmapCache no longer holds; then the cut is refreshed. */
class ExtractorRedoTask extends EraserUndoTask {
    ExtractorRedoTask(EraserActivity a, String uid) {
        super(a, uid, a.extractorCanvas);
    }

    @Override
    void moveUid() {
        a.extractorUndoList.add(0, uid);
        a.extractorRedoList.remove(uid);
        a.updateExtractorUndoRedoButtons(true);
        a.refreshExtractorHistory();
    }
}
