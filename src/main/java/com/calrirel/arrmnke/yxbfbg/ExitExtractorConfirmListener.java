/*
 * Keeps the clicked tool button so that, after finishExtractor ends the session, selectTool
 * switches to that button's id along with the remembered extractor button.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.DialogInterface;
import android.view.View;

/** Leaves the extractor, keeping its cut, and selects the tool whose button was clicked. */
class ExitExtractorConfirmListener implements DialogInterface.OnClickListener {
    private final EraserActivity a;
    private final View v;

    ExitExtractorConfirmListener(EraserActivity a, View v) {
        this.a = a;
        this.v = v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        a.finishExtractor();
        a.selectTool(v.getId(), a.selectedExtractorButtonId);
    }
}
