/*
 * Shows two switches bound to AppPreferences, one for reading the clipboard and one for
 * auto-saving drafts. Each switch starts from the stored value, writes every change back
 * immediately and sets its title to the on or off string. On Android 10 (API level Q) and later,
 * the clipboard option is forced off in preferences, its switch is disabled and a tip is shown.
 * The header's next button is hidden and the title is set to the "more" string.
 */
package com.my.texttomp3.ui.usercenter;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.settings.AppPreferences;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox clipboardSwitch;

    private CheckBox autoSaveSwitch;
    private TextView clipboardTitle;
    private TextView autoSaveTitle;

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);

        clipboardSwitch = findViewById(R.id.clipboard_btn);
        clipboardTitle = findViewById(R.id.clipboard_sw_title);
        // Read before the version check so that the check can override it; on older systems the
        // stored value is used unchanged.
        boolean enabled = AppPreferences.getInstance(this).isClipboardEnable();

        // Android 10 and later no longer allow reading the clipboard in the background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Written back as well as cleared locally, so any other code reading this preference
            // also sees it off on these systems.
            AppPreferences.getInstance(this).setClipboardEnable(false);
            enabled = false;
            TextView tipText = findViewById(R.id.tip);
            tipText.setText("Current system don't support auto paste！");
            clipboardTitle.setTextColor(getColor(R.color.setting_dialog_context_color));

            clipboardSwitch.setEnabled(false);


        }

        // Set before the listener is attached, so the initial state is not written back to
        // preferences or reported as a change.
        clipboardSwitch.setChecked(enabled);
        clipboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Repeats the state the box already has; the preference write and the title change
                // follow.
                clipboardSwitch.setChecked(isChecked);
                AppPreferences.getInstance(SettingsActivity.this).setClipboardEnable(isChecked);
                if (isChecked) {
                    clipboardTitle.setText(SettingsActivity.this.getText(R.string.clipboard_open));
                } else {
                    clipboardTitle.setText(SettingsActivity.this.getText(R.string.clipboard_closed));
                }
            }
        });

        // Looks up the same title view again; its initial text is set here because the listener
        // did not fire for the starting value.
        clipboardTitle = findViewById(R.id.clipboard_sw_title);
        if (enabled) {
            clipboardTitle.setText(SettingsActivity.this.getText(R.string.clipboard_open));
        } else {
            clipboardTitle.setText(SettingsActivity.this.getText(R.string.clipboard_closed));
        }

        autoSaveSwitch = findViewById(R.id.auto_save_cb);
        autoSaveTitle = findViewById(R.id.auto_save_tv);
        // Unlike the clipboard option, this one has no version restriction and always follows the
        // stored value.
        boolean autoSaveEnable = AppPreferences.getInstance(this).isAutoSaveDraftEnable();
        autoSaveSwitch.setChecked(autoSaveEnable);
        autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoSaveSwitch.setChecked(isChecked);
                AppPreferences.getInstance(SettingsActivity.this).setAutoSaveDraftEnable(isChecked);
                if (isChecked) {
                    autoSaveTitle.setText(SettingsActivity.this.getText(R.string.auto_save_draft_open));
                } else {
                    autoSaveTitle.setText(SettingsActivity.this.getText(R.string.auto_save_draft_close));
                }
            }
        });
        // Sets the initial title, since the listener only runs on later changes.
        if (autoSaveEnable) {
            autoSaveTitle.setText(SettingsActivity.this.getText(R.string.auto_save_draft_open));
        } else {
            autoSaveTitle.setText(SettingsActivity.this.getText(R.string.auto_save_draft_close));
        }
        findViewById(R.id.next).setVisibility(View.GONE);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.more);

    }

    /**
     * Only back is handled here; the switches use their own listeners.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
    }

}
