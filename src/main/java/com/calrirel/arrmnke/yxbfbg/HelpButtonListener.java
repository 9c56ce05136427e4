/*
 * Builds a new dialog on each click, themed through a ContextThemeWrapper with the app's alert
 * style; the OK button has no listener, so it only closes the dialog.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.ea.image.cut.studio.R;

/** Shows how the tools work. */
class HelpButtonListener implements View.OnClickListener {
    private final EraserActivity a;

    HelpButtonListener(EraserActivity a) {
        this.a = a;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(new ContextThemeWrapper(a, R.style.AppAlertDialog))
                .setTitle(a.getResources().getText(R.string.help))
                .setMessage(a.getResources().getText(R.string.help_text))
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
