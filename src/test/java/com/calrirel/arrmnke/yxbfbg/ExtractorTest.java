/*
 * Tests the extractor mode of EraserActivity on a two-colour picture. Each test opens the screen
 * and turns the extractor on. It then draws keep strokes, presses the remove button, draws remove
 * strokes and reads pixels. extractorBitmap holds the markers, blue for keep and red for remove.
 * editBitmap holds the result, with cut pixels set to 0. After undo, redo and dialog buttons the
 * tests call finishTasks before reading anything.
 */
package com.calrirel.arrmnke.yxbfbg;

import static com.calrirel.arrmnke.yxbfbg.EraserActivityTest.finishTasks;
import static com.calrirel.arrmnke.yxbfbg.EraserActivityTest.open;
import static com.calrirel.arrmnke.yxbfbg.EraserActivityTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The extractor on a picture whose left half is red and right half green, 40 x 30. */
@RunWith(RobolectricTestRunner.class)
public class ExtractorTest {
    /** A keep stroke on the red half, then a remove stroke on the green half. */
    static EraserActivity cut() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        a.extractorButton.performClick();
        // Strokes drawn before any other extractor button are keep strokes; this one runs along
        // row 15 of the red half.
        stroke(a, 4, 15, 12, 15);
        a.extractorRemoveButton.performClick();
        stroke(a, 28, 15, 36, 15);
        return a;
    }

    @Test
    public void keepAndRemoveMarkersCutThePicture() throws Exception {
        EraserActivity a = cut();
        // Row 15 checks the markers. Row 2 lies far from both strokes, so its cleared pixel shows
        // that the whole green half is cut, not only the stroked pixels.
        assertEquals(Color.BLUE, a.extractorBitmap.getPixel(8, 15));
        assertEquals(Color.RED, a.extractorBitmap.getPixel(32, 15));
        assertEquals(Color.RED, a.editBitmap.getPixel(8, 2));
        assertEquals(0, a.editBitmap.getPixel(32, 2));
        // Two strokes leave three undo entries; once the cut is accepted the extractor is back to
        // one.
        assertEquals(3, a.extractorUndoList.size());
    }

    @Test
    public void keepMarkersAloneLeaveThePicture() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        a.extractorButton.performClick();
        // A single keep stroke across both halves, columns 4 to 36, leaves no remove marker, so
        // nothing is cut and the green stays.
        stroke(a, 4, 15, 36, 15);
        assertFalse(a.waterShedResult);
        assertEquals(Color.GREEN, a.editBitmap.getPixel(32, 2));
    }

    @Test
    public void undoAndRedoBringBackMarkersAndCut() throws Exception {
        EraserActivity a = cut();
        // Undo takes back only the last stroke, the remove one, so the cut vanishes with it and
        // comes back on redo.
        for (int round = 0; round < 2; round++) {
            a.extractorUndoButton.performClick();
            finishTasks();
            assertEquals(0, a.extractorBitmap.getPixel(32, 15));
            assertEquals(Color.GREEN, a.editBitmap.getPixel(32, 2));
            a.extractorRedoButton.performClick();
            finishTasks();
            assertEquals(Color.RED, a.extractorBitmap.getPixel(32, 15));
            assertEquals(0, a.editBitmap.getPixel(32, 2));
            // The second round reads the marker states back from ImageStore.
            a.bitmapCache.evictAll();
        }
    }

    @Test
    public void leavingWithMarkersAsksAndKeepsTheCut() throws Exception {
        EraserActivity a = cut();
        a.manualButton.performClick();
        // Switching mode while markers are set opens a dialog; its negative button stays in the
        // extractor with all three undo entries.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        finishTasks();
        assertTrue(a.extractorButton.isSelected());
        assertEquals(3, a.extractorUndoList.size());

        a.manualButton.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        assertTrue(a.manualButton.isSelected());
        // Accepting commits the cut as a second entry of the main undo list and resets the
        // extractor: one undo entry, no markers, no source bitmap.
        assertEquals(2, a.undoList.size());
        assertEquals(0, a.editBitmap.getPixel(32, 2));
        assertEquals(1, a.extractorUndoList.size());
        assertEquals(0, a.extractorBitmap.getPixel(8, 15));
        assertNull(a.extractorSourceBitmap);

        // Without markers the extractor closes at once.
        a.extractorButton.performClick();
        a.autoButton.performClick();
        assertTrue(a.autoButton.isSelected());
        // The latest dialog is still the earlier one, so no new question was asked.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cutFollowsTheColourEdgeAndUnselectClearsMarkers() throws Exception {
        EraserActivity a = open(40, 30, Color.RED, Color.GREEN).get();
        a.extractorButton.performClick();
        stroke(a, 2, 15, 4, 15);
        a.extractorRemoveButton.performClick();
        stroke(a, 23, 15, 37, 15);
        // The edge between the halves, between columns 19 and 20, is much nearer the remove marker.
        assertEquals(Color.RED, a.editBitmap.getPixel(19, 29));
        assertEquals(0, a.editBitmap.getPixel(20, 29));

        a.extractorUnselectButton.performClick();
        // Unselect erases the markers along the same path. With no remove marker left the cut is
        // undone, as with keep markers alone.
        stroke(a, 23, 15, 37, 15);
        assertEquals(0, a.extractorBitmap.getPixel(30, 15));
        assertEquals(Color.GREEN, a.editBitmap.getPixel(30, 2));
    }
}
