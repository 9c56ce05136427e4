/*
 * Loads into extractorCanvas, moves the head of extractorUndoList to the front of
 * extractorRedoList, then has the cut recomputed from the restored markers.
 */
package com.calrirel.arrmnke.yxbfbg;

/** Extractor undo for a marker state that bitmapCache no longer holds; then the cut is refreshed. */
class ExtractorUndoTask extends EraserUndoTask {
    ExtractorUndoTask(EraserActivity a, String uid) {
        super(a, uid, a.extractorCanvas);
    }

    @Override
    void moveUid() {
        a.extractorRedoList.add(0, a.extractorUndoList.remove(0));
        a.updateExtractorUndoRedoButtons(true);
        a.refreshExtractorHistory();
    }
}
