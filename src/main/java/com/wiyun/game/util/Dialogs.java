package com.wiyun.game.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds alert dialogs whose buttons report to a listener, together with the dialog id.
 */
public class Dialogs {
    /**
     * Told which button of the dialog with the given id was pressed.
     */
    public interface DialogListener {
        void onDialogPositive(int id);

        void onDialogDismiss(int id);
    }

    /**
     * A button text id of 0 leaves that button out. The OK button calls onDialogPositive, the
     * cancel button onDialogDismiss.
     */
    public static Dialog createConfirmDialog(Context context, final int id, int icon, String title, String message,
            boolean cancelable, int okTextId, int cancelTextId, final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (okTextId != 0) {
            builder.setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogPositive(id);
                }
            });
        }
        if (cancelTextId != 0) {
            builder.setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogDismiss(id);
                }
            });
        }
        return builder.create();
    }
}
