/*
 * Writes editBitmap during the click itself, on the main thread, then sets the result and
 * finishes, so the file is complete before the caller reads the path.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

/**
 * Saves the cut-out as a PNG in the app's files dir and returns its path to the caller, in the
 * result's extra "path".
 */
class DoneButtonListener implements View.OnClickListener {
    private final EraserActivity a;

    DoneButtonListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onClick(View v) {
        // A fresh uid on each click gives each result its own file.
        File file = new File(a.getFilesDir(), ImageStore.newUid() + ".png");
        ImageStore.write(file, a.editBitmap);
        a.setResult(Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
        a.finish();
    }
}
