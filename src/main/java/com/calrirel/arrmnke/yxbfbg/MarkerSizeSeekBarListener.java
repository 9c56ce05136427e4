/*
 * Whether the auto button is selected at each change decides which activity field the progress
 * goes to; either way the value text and the cursor are redrawn.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.widget.SeekBar;

/**
 * Sets the auto threshold with the auto tool and the brush and marker size with the others.
 * Letting go of it right after an auto fill redoes that fill with the new threshold.
 */
class MarkerSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final EraserActivity a;

    MarkerSizeSeekBarListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (a.autoButton.isSelected()) {
            a.autoThreshold = progress;
        } else {
            a.markerWidth = progress;
        }
        a.updateSeekBarValueText();
        a.imageView.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // autoButtonPressed is set by FloodFillTask, so only a finished auto fill is replaced: its
        // state is discarded and the fill runs again at the same cursor.
        if (a.autoButton.isSelected() && a.autoButtonPressed) {
            a.discardLatestEraserState();
            a.floodFillAtCursor();
        }
    }
}
