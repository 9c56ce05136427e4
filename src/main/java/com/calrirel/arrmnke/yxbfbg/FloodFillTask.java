/*
 * Copies a rectangle of editBitmap into an int array, lets nativeFloodFill change it in place and
 * writes it back, all off the main thread. Afterwards it saves the result and sets
 * autoButtonPressed, which lets MarkerSizeSeekBarListener redo this fill.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.os.AsyncTask;

/**
 * Runs the native flood fill on the visible rectangle of editBitmap, then shows the result and
 * saves it as one eraser state.
 */
class FloodFillTask extends AsyncTask<Void, Void, Void> {
    private final EraserActivity a;
    private final int width;
    private final int cursorY;
    private final int top;
    private final int cursorX;
    private final int left;
    private final int height;

    FloodFillTask(EraserActivity a, int width, int cursorY, int top, int cursorX, int left, int height) {
        this.a = a;
        this.width = width;
        this.cursorY = cursorY;
        this.top = top;
        this.cursorX = cursorX;
        this.left = left;
        this.height = height;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // One int per pixel of the rectangle, with rows width apart.
        int[] pixels = new int[width * height];
        a.editBitmap.getPixels(pixels, 0, width, left, top, width, height);
        // The cursor is passed in rectangle coordinates: left 10, top 5 and cursor (25, 20) give
        // (15, 15).
        a.nativeFloodFill(pixels, width, height, cursorX - left, cursorY - top);
        a.editBitmap.setPixels(pixels, 0, width, left, top, width, height);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        a.imageView.invalidate();
        a.saveEraserState();
        a.autoButtonPressed = true;
    }
}
