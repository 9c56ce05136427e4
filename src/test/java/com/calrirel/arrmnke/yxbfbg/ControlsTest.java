/*
 * Checks the screen's controls under Robolectric, reusing the opening, stroking and task-waiting
 * helpers of EraserActivityTest. Each test opens a two-colour picture, acts through the real
 * buttons, dialogs, key events or seek bar, and checks pixels, selection, result codes or the
 * written file.
 */
package com.calrirel.arrmnke.yxbfbg;

import static com.calrirel.arrmnke.yxbfbg.EraserActivityTest.finishTasks;
import static com.calrirel.arrmnke.yxbfbg.EraserActivityTest.open;
import static com.calrirel.arrmnke.yxbfbg.EraserActivityTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ea.image.cut.studio.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** The colour a drawable shows. */
    static int colourOf(Drawable drawable) {
        // Draws the drawable into a single pixel and reads it back, which gives the colour of a
        // solid drawable.
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 1, 1);
        drawable.draw(new Canvas(b));
        return b.getPixel(0, 0);
    }

    static AlertDialog latestDialog() {
        // Robolectric records the last dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backdropSwitchesWithTheOtherIconOnItsButton() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        int bright = colourOf(a.frameLayout.getBackground());
        // Index 1 of getCompoundDrawables is the drawable above the text.
        int darkIcon = colourOf(a.backgroundColorButton.getCompoundDrawables()[1]);
        a.backgroundColorButton.performClick();
        assertTrue(Color.luminance(colourOf(a.frameLayout.getBackground())) < Color.luminance(bright));
        assertTrue(Color.luminance(colourOf(a.backgroundColorButton.getCompoundDrawables()[1])) > Color.luminance(darkIcon));
        // A second click must restore both colours exactly.
        a.backgroundColorButton.performClick();
        assertEquals(bright, colourOf(a.frameLayout.getBackground()));
        assertEquals(darkIcon, colourOf(a.backgroundColorButton.getCompoundDrawables()[1]));
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        a.findViewById(R.id.eraserHelpButton).performClick();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(a.getText(R.string.help_text).toString(), message.getText().toString());
    }

    @Test
    public void doneReturnsTheCutOutAsPng() throws Exception {
        EraserActivity a = open(80, 60, Color.RED, Color.GREEN).get();
        // The stroke runs along row 30 from x 10 to 70 of an 80 x 60 picture.
        stroke(a, 10, 30, 70, 30);
        a.doneButton.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        byte[] png = Files.readAllBytes(Paths.get(shadowOf(a).getResultIntent().getStringExtra("path")));
        Bitmap result = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(0, Color.alpha(result.getPixel(30, 30)));
        // Row 10 is away from the stroke and x 75 lies past its end, so both keep their colours in
        // the saved PNG.
        assertEquals(Color.RED, result.getPixel(30, 10));
        assertEquals(Color.GREEN, result.getPixel(75, 30));
    }

    @Test
    public void backAsksCancelStaysStopCloses() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        a.titleAndBackButton.performClick();
        // The negative button is cancel; finishTasks lets anything the click started run before
        // the checks.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        finishTasks();
        assertFalse(latestDialog().isShowing());
        assertFalse(a.isFinishing());
        // The hardware back key must be consumed and bring up the same question.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        assertTrue(a.isFinishing());
        // No result was set, so the default RESULT_CANCELED remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void recreationKeepsPictureHistorySizeToolAndBackdrop() throws Exception {
        ActivityController<EraserActivity> controller = open(80, 60, Color.RED, Color.GREEN);
        EraserActivity a = controller.get();
        stroke(a, 10, 30, 70, 30);
        a.repairButton.performClick();
        a.seekBar.setProgress(30);
        a.backgroundColorButton.performClick();

        // recreate rebuilds the activity; finishTasks lets its LoadTask restore the kept states.
        a = controller.recreate().get();
        finishTasks();
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(30, 30)));
        assertTrue(a.repairButton.isSelected());
        assertEquals(30, a.seekBar.getProgress());
        assertFalse(a.isBright);
        // Undo after the recreation shows that the history survived, not only the picture.
        a.undoButton.performClick();
        finishTasks();
        assertEquals(Color.RED, a.editBitmap.getPixel(30, 30));
    }
}
