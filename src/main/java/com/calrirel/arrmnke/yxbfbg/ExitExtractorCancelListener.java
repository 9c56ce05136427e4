/*
 * Dismisses the dialog and touches no state, so the extractor's markers and lists stay as they
 * were.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.DialogInterface;

/** Cancel: the dialog closes and the extractor stays, with its markers. */
class ExitExtractorCancelListener implements DialogInterface.OnClickListener {
    ExitExtractorCancelListener(EraserActivity a) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
