/*
 * Builds one AlertDialog lazily on the first setMessage call and reuses it afterwards, changing
 * only its message text, cancelable flag and positive-button label. Title, style, button set and
 * callbacks are fixed at that first build, so setTitle or setSingleButton after it has no effect.
 * The progress methods act on the bar created in that build, so show or setMessage has to run
 * first.
 */
package com.my.texttomp3.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.texttomp3.ActivityTracker;

/**
 * Message dialog on the foreground activity (found through ActivityTracker). show/setMessage
 * show it with the given button, which calls onConfirm; unless setSingleButton(true), a second
 * cancel button calls onCancel. An optional progress bar (showProgress/showWaiting/setProgress)
 * sits under the message. The callback may be null. Not cancelable unless setCancelable(true).
 */
public class PermissionDialogHost {

    public interface ConfirmCallback {
        void onConfirm();
        void onCancel();
    }

    private final ConfirmCallback callback;
    /**
     * 0 lets AlertDialog.Builder use the context's default dialog theme.
     */
    private final int style;
    private boolean singleButton;
    private boolean cancelable;
    private String title;
    private AlertDialog dialog;
    private TextView messageView;
    private ProgressBar progressBar;

    public PermissionDialogHost(ConfirmCallback callback) {
        this(callback, 0);
    }

    public PermissionDialogHost(ConfirmCallback callback, int style) {
        this.callback = callback;
        this.style = style;
    }

    public void setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show(String content, String button) {
        setMessage(content, button);
    }

    public void setMessage(String content, String button) {
        if (dialog == null) {
            // Built on whichever activity is foreground at the first call; later calls reuse that
            // dialog.
            Context context = ActivityTracker.getInstance().getCurrentContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Raw pixel padding, not scaled by density.
            layout.setPadding(48, 32, 48, 0);
            messageView = new TextView(context);
            // Horizontal bar, hidden until showProgress or showWaiting.
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setVisibility(View.GONE);
            layout.addView(messageView);
            layout.addView(progressBar);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, style).setTitle(title).setView(layout)
                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }
                    });
            // Decided once here; a later setSingleButton does not add or remove the cancel button.
            if (!singleButton) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
            }
            dialog = builder.create();
        }
        // Applied on every call, so setCancelable takes effect on the next setMessage.
        dialog.setCancelable(cancelable);
        messageView.setText(content);
        // Repeated calls on a visible dialog only update its text.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        // Runs after show(), when the button exists, so a new label replaces the one from the
        // first build.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(button);
    }

    public void showProgress(int progress) {
        // With the default max of 100, showProgress(40) fills 40%.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showWaiting() {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the range and value but not visibility, so the bar stays hidden until a show method
     * runs.
     */
    public void setProgress(int max, int progress) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            // The dialog is kept, so a later setMessage shows the same instance again.
            dialog.dismiss();
        }
    }
}
