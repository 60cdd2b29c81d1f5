/*
 * Routes the download button. A logged-in user goes straight to exporting the work. Otherwise a
 * confirm dialog offers login, which opens PreLoginActivity when isFacebookInstalled returns true
 * and LoginActivity when it does not.
 */
package com.my.texttomp3.controller;

import android.app.Activity;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;

/**
 * The download button of the work detail: exports the work as MP3 (ExportActivity); like every
 * export it needs login, and a logged-out user is asked to log in first.
 */
public class DownloadController {
    private final Activity activity;
    private final TtsData data;

    public DownloadController(Activity activity, TtsData data) {
        this.activity = activity;
        this.data = data;
    }

    public void start() {
        if (UserInfo.getInstance(activity).isLoggedIn()) {
            ExportActivity.start(activity, data);
            // Returning here means a logged-in user never sees the dialog.
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.login), activity.getString(R.string.login_remind),
                activity.getString(R.string.login), activity.getString(R.string.cancel));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // After the login screen opens, nothing restarts the export; the user must press
                // download again.
                if (PreLoginActivity.isFacebookInstalled(activity)) {
                    PreLoginActivity.launch(activity);
                } else {
                    LoginActivity.launch(activity);
                }
            }

            // Cancel does nothing more: the dialog closes and no export starts.
            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }
}
