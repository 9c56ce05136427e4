/*
 * Flips the activity's shared isBright flag on each click, then has the activity redraw its
 * backdrop from the new value.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.view.View;

/** Switches between the bright and the dark backdrop. */
class BackgroundColorListener implements View.OnClickListener {
    private final EraserActivity a;

    BackgroundColorListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onClick(View v) {
        a.isBright = !a.isBright;
        a.updateBackgroundColor();
    }
}
