/*
 * Runs the login screen: email and password login, links to password recovery and registration,
 * and the two third-party login buttons. attemptLogin stores the credentials on UserInfo, calls
 * UserLoginApi and sends its callback through a local Handler. Third-party logins are started with
 * this activity as the callback, and onSuccess and onFailure forward the results to resultHandler.
 * Two fields, thirdPartLoginPending and loadingDialog, track third-party progress: onResume shows
 * the dialog while the flag is set, and resultHandler or the login-complete broadcast cancels the
 * dialog and clears both fields.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.UserLoginApi;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.login.ThirdPartyLogin;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.utils.log.DebugLog;
import com.my.utils.text.StringUtils;

/**
 * Offers email login through UserLoginApi and Twitter/Facebook login through ThirdPartyLogin.
 * A successful email login and every third-party result close the screen; a failed email login keeps it open.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, ThirdPartyLogin.LoginCallback {

    private EditText emailInput;
    private EditText passwordInput;

    UserLoginApi emailLoginService;

    /**
     * Set when a Twitter or Facebook button is clicked and cleared by resultHandler or the
     * login-complete broadcast; onResume reads it to decide whether to show loadingDialog.
     */
    private boolean thirdPartLoginPending = false;

    /**
     * Static entry point for other screens; any exception from startActivity is printed and
     * swallowed, so the caller gets no sign that it failed.
     */
    public static void launch(Activity from) {
        try {
            from.startActivity(new Intent(from, LoginActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only for third-party logins, because the email flow creates its own local dialog. It is
     * null whenever no such dialog is showing, and onResume checks that so it does not show a
     * second one.
     */
    private ProgressDialog loadingDialog;

    /**
     * Checks the email first, then the password, and shows one toast for the first empty field.
     * Only when both are filled are they written to UserInfo and sent.
     */
    private void attemptLogin() {
        String inputEmail = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (StringUtils.isEmpty(inputEmail)) {
            Toast.makeText(this, getText(R.string.input_email), Toast.LENGTH_LONG).show();
        } else if (StringUtils.isEmpty(password)) {
            Toast.makeText(this, getText(R.string.input_password), Toast.LENGTH_LONG).show();
        } else {
            // The credentials and the auth type are written to the shared UserInfo before the
            // request, so they stay set even if the login then fails.
            UserInfo.getInstance(this).authName = inputEmail;
            UserInfo.getInstance(this).authPassword = password;
            UserInfo.getInstance(this).authType = "email";

            final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.logging));

            // Created on the UI thread so the listener can report from any thread; what 0 is
            // success and 1 is failure.
            Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            progressDialog.dismiss();

                            String successMsg = (String) msg.obj;
                            Toast.makeText(LoginActivity.this, successMsg, Toast.LENGTH_SHORT).show();

                            // After a success the pay orders are queried again, with an empty
                            // string as the first argument, before the screen closes.
                            PayInfoManager.getInstance(LoginActivity.this).queryPayOrders("", null);

                            LoginActivity.this.finish();
                            break;
                        // A failure only dismisses the dialog and shows a toast, so the user can
                        // try again.
                        case 1:
                            progressDialog.dismiss();
                            String failureMsg = (String) msg.obj;
                            Toast.makeText(LoginActivity.this, failureMsg, Toast.LENGTH_SHORT).show();

                            break;
                    }
                }

            };

            emailLoginService = new UserLoginApi(this);
            emailLoginService.login(new UserLoginApi.LoginListener() {

                        @Override
                        public void onSuccess(String result) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = result;
                            handler.sendMessage(msg);

                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);
                        }

                    }, "email", inputEmail, password);

        }
    }

    @Override
    public void onSuccess() {
        DebugLog.log("ThirdPartLogin", "onSuccess LoginActivity");

        Message msg = new Message();
        msg.what = 0;
        resultHandler.sendMessage(msg);
    }

    @Override
    public void onFailure(String failureMsg) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = failureMsg;
        resultHandler.sendMessage(msg);
    }

    /**
     * Handles third-party results. Both cases cancel loadingDialog only if it is still showing and
     * clear the pending flag and the field together. A failure also shows a toast that starts with
     * the login_fail text.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                        thirdPartLoginPending = false;
                        loadingDialog = null;
                    }
                    break;
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                        thirdPartLoginPending = false;
                        loadingDialog = null;
                    }

                    String failureMsg = (String) msg.obj;
                    Toast.makeText(LoginActivity.this, getText(R.string.login_fail) + failureMsg, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }

            // Reached for every message, so a third-party failure also closes the screen, unlike a
            // failed email login.
            finish();
        }
    };

    void initViews() {
        setContentView(R.layout.activity_login);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.forget_pd).setOnClickListener(this);
        findViewById(R.id.facebook).setOnClickListener(this);
        findViewById(R.id.twitter).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        // This button is relabelled as register below; onClick finishes this screen before it
        // opens RegisterActivity.
        findViewById(R.id.next).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.login);

        ((TextView) findViewById(R.id.next)).setText(R.string.register);

        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_pd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.forget_pd:
                startActivity(new Intent(this, FindpasswordActivity.class));
                break;
            case R.id.twitter:
                // The login starts here, but the progress dialog appears only at the next
                // onResume, once the flag set below is true.
                ThirdPartyLogin.getInstance(this).loginWithTwitter(this);
                thirdPartLoginPending = true;
                break;
            case R.id.facebook:
                ThirdPartyLogin.getInstance(this).loginWithFacebook(this);
                thirdPartLoginPending = true;
                break;
            case R.id.confirm:
                attemptLogin();
                break;
            case R.id.next:
                finish();
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }

    }

    /**
     * When the texttomp3_login_complete action arrives, clears the pending flag even if no dialog
     * is showing and cancels the dialog if one is.
     */
    private BroadcastReceiver loginCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("texttomp3_login_complete".equals(action)) {
                thirdPartLoginPending = false;

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                    thirdPartLoginPending = false;
                    loadingDialog = null;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        // Registered here and unregistered in onDestroy, so the broadcast is received for the
        // whole life of the activity, including while it is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("texttomp3_login_complete");
        registerReceiver(loginCompleteReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Setting the field to null afterwards makes any later pass through this block do nothing.
        if (loginCompleteReceiver != null) {
            unregisterReceiver(loginCompleteReceiver);
            loginCompleteReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (thirdPartLoginPending && loadingDialog == null) {
            // One dialog is shown while the flag stays true; the handlers clear it.
            loadingDialog = ProgressDialog.show(this, null, getString(R.string.logging));
        }

    }

}
