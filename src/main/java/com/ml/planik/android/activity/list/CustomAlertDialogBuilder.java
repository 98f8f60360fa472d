/*
 * Builds an alert dialog whose positive button does not close it. setPositiveButton keeps the
 * caller's listener and registers the button with no listener; show creates and displays the
 * dialog, then puts its own click handler on the button, which calls the kept listener directly.
 * Callers must use show, because create throws, and the kept listener decides whether to dismiss.
 */
package com.ml.planik.android.activity.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Alert builder that will not dismiss itself if clicking positive button.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Listener saved by setPositiveButton and called by the button handler that show installs.
     */
    private DialogInterface.OnClickListener positiveListener;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        throw new UnsupportedOperationException("CustomAlertDialogBuilder.create(): use show() instead..");
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        return super.setPositiveButton(textId, null);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog alertDialog = super.create();
        alertDialog.show();
        // The button is looked up only after the dialog has been shown, because AlertDialog sets
        // up its buttons when it is first shown.
        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return alertDialog;
    }
}
