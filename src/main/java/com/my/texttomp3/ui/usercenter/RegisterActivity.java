/*
 * Collects an email, a password and its confirmation, checks them in order and sends a
 * registration request. Each failed check shows its own toast and stops, so only the first problem
 * is reported. The request's callbacks post messages to a Handler: what 1 shows the failure
 * reason, and what 0 shows the success text, closes this screen and opens
 * UserInoComppleteActivity. initViews must run before onCreate looks up the inputs, because it
 * sets the content view.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.UserRegisterApi;
import com.my.utils.text.StringUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailInput, passwordInput, confirmInput;
    UserRegisterApi registerApi;

    /**
     * Validates input and, only if every check passes, shows a progress dialog and starts
     * registration; each callback dismisses that dialog through the handler.
     */
    private void attemptRegister() {
        String email = emailInput.getText().toString();
        String pwd = passwordInput.getText().toString();
        String confirm =  confirmInput.getText().toString();

        if (StringUtils.isEmpty(email)) {
            Toast.makeText(RegisterActivity.this, RegisterActivity.this.getText(R.string.email_null), Toast.LENGTH_LONG).show();
            return;
        }

        if (StringUtils.isEmpty(pwd)) {
            Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.password_null), Toast.LENGTH_LONG).show();
            return;
        }

        if (StringUtils.isEmpty(confirm)) {
            Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.password_again), Toast.LENGTH_LONG).show();
            return;
        }

        // The comparison is exact, so a trailing space in only one field counts as a mismatch.
        if (!confirm.equals(pwd)) {
            Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.password_err), Toast.LENGTH_LONG).show();
            return;
        }

        ProgressDialog progressDialog = ProgressDialog.show(RegisterActivity.this, null, RegisterActivity.this.getString(R.string.registering));
        // Created here on the main thread, so callbacks arriving on any thread have their toasts
        // and navigation run on the UI thread.
        final Handler handler = new Handler() {
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 1:
                        progressDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
                        break;

                    // Success finishes this activity before starting the next one, so going back
                    // from the info screen does not return here.
                    case 0:
                        progressDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();

                        RegisterActivity.this.finish();
                        Intent completeInfoIntent = new Intent(RegisterActivity.this, UserInoComppleteActivity.class);
                        RegisterActivity.this.startActivity(completeInfoIntent);

                        break;
                }
            }
        };

        // A new api object is created on each attempt and kept in the field. The literal "email"
        // is passed ahead of the entered credentials.
        registerApi = new UserRegisterApi(RegisterActivity.this);
        registerApi.register(new UserRegisterApi.RegisterCallback(){

            @Override
            public void onSuccess(String content) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = RegisterActivity.this.getString(R.string.register_success);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String reason) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = reason;
                handler.sendMessage(msg);
            }
        }, "email", email, pwd);

    }

    /**
     * Sets the layout and wires the back button; onCreate binds the confirm button and inputs
     * afterwards.
     */
    void initViews() {
        setContentView(R.layout.activity_register);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                attemptRegister();
                break;

            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        emailInput = findViewById(R.id.input_mail);
        passwordInput = findViewById(R.id.input_pd);
        confirmInput = findViewById(R.id.confirm_pd);

        findViewById(R.id.confirm).setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
