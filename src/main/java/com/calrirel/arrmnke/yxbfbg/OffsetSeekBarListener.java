/*
 * Passes each progress value straight to the image view, which converts dip to view pixels; the
 * new offset applies from the next moveCursorTo, not to the cursor already shown.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.widget.SeekBar;

/** Sets how far, in dip, the cursor sits above the finger. */
class OffsetSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final EraserActivity a;

    OffsetSeekBarListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        a.imageView.setCursorOffsetDip(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
