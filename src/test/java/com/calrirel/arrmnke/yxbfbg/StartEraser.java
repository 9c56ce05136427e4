/*
 * Opens EraserActivity through an EDIT intent for the file named by the image system property and
 * lets finishTasks run. It then draws the whole window into a bitmap and saves it as a PNG.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: opens EraserActivity on the image file -Dimage names, as a
 * phone would with an EDIT intent, and writes the screen to the PNG file -Dscreenshot names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartEraser {
    @Test
    public void start() throws Exception {
        // Without -Dimage, getProperty gives null and new File throws a NullPointerException.
        Uri image = Uri.fromFile(new File(System.getProperty("image")));
        EraserActivity a = Robolectric.buildActivity(EraserActivity.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(image, "image/*")).setup().get();
        EraserActivityTest.finishTasks();
        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Without -Dscreenshot the picture goes to screen.png in the working directory; PNG is
        // lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
