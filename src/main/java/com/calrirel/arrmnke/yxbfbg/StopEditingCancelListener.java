/*
 * Dismisses the dialog and changes nothing else; the activity stays open with its edits and
 * history.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.DialogInterface;

/** Cancel: the dialog closes and editing goes on. */
class StopEditingCancelListener implements DialogInterface.OnClickListener {
    StopEditingCancelListener(EraserActivity a) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
