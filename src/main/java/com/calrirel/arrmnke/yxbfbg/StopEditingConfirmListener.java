/*
 * Finishes without calling setResult, so the caller gets RESULT_CANCELED, as
 * backAsksCancelStaysStopCloses checks.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.DialogInterface;

/** Stop editing: the screen closes without a result. */
class StopEditingConfirmListener implements DialogInterface.OnClickListener {
    private final EraserActivity a;

    StopEditingConfirmListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        a.finish();
    }
}
