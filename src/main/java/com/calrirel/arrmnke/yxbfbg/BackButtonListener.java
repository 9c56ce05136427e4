/*
 * Forwards each click of the title bar's back button to the activity's confirmStopEditing; the
 * listener keeps no state of its own.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.view.View;

/** The title bar's back button asks whether to stop editing. */
class BackButtonListener implements View.OnClickListener {
    private final EraserActivity a;

    BackButtonListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onClick(View v) {
        a.confirmStopEditing();
    }
}
