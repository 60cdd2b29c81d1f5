package com.my.texttomp3.controller;

import android.app.AlertDialog;
import android.content.Context;

/** Information dialog with a title, a message and an OK button that closes it. */
public class TipDialog {
    private final AlertDialog dialog;

    public TipDialog(Context context) {
        dialog = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, null).create();
    }

    public void setTitleAndMessage(String title, String message) {
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    public void show() {
        dialog.show();
    }
}
