/*
 * Buttons are the AlertDialog's own, not the library's, so listeners receive the platform button
 * view.
 */
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for LovelyDialog's LovelyStandardDialog: a message with a positive and a negative
 * button, each running its listener and closing the dialog.
 */
public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) -> listener.onClick(button(dialog, which)));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, (dialog, which) -> listener.onClick(button(dialog, which)));
        return this;
    }

    private static View button(DialogInterface dialog, int which) {
        return ((AlertDialog) dialog).getButton(which);
    }
}
