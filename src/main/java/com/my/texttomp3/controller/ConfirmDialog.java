/*
 * Wraps an AlertDialog built once in the constructor. The button handlers read the listener field
 * at click time, so setListener works at any point before a click.
 */
package com.my.texttomp3.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Two-button dialog: ok closes it and calls onConfirm, cancel calls onCancel. */
public class ConfirmDialog {

    public interface ConfirmDialogListener {
        void onConfirm();
        void onCancel();
    }

    private final AlertDialog dialog;
    private ConfirmDialogListener listener;

    public ConfirmDialog(Context context, String title, String msg, String ok, String cancel) {
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The dialog is dismissed before onConfirm runs, so the listener can open
                        // another screen with the dialog already gone.
                        d.dismiss();
                        // With no listener set, the buttons only close the dialog.
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // AlertDialog buttons dismiss the dialog themselves after onClick, so no
                        // dismiss call is needed here. Closing with back does not call onCancel.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                }).create();
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
