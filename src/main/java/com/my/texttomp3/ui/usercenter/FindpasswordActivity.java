/*
 * Lets the user request a password reset by email. The confirm button reads the email field and
 * rejects an empty value with a toast. Otherwise it shows a progress dialog and passes the address
 * to ForgetPasswordRequest. The request's callbacks post the returned text to a handler created on
 * the main thread, which dismisses the dialog and shows that text in a toast.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.ForgetPasswordRequest;
import com.my.utils.text.StringUtils;

public class FindpasswordActivity extends BaseActivity implements View.OnClickListener {

    EditText emailInput;
    ForgetPasswordRequest resetTask;
    void initViews() {
        setContentView(R.layout.activity_findpd);
        findViewById(R.id.back).setOnClickListener(this);
        emailInput = (EditText)findViewById(R.id.input_mail);
        findViewById(R.id.confirm).setOnClickListener(this);
    }

    /**
     * The emptiness check runs before any dialog or request, so an empty field never starts one.
     */
    private void sendResetEmail() {
        final String email = emailInput.getText().toString();
        if (StringUtils.isEmpty(email)) {
            Toast.makeText(this, getString(R.string.input_register_email), Toast.LENGTH_LONG).show();
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.find_password));
        // Both codes dismiss the dialog and toast msg.obj, so success and failure differ only in
        // the text shown.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        dialog.dismiss();
                        Toast.makeText(FindpasswordActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        dialog.dismiss();
                        Toast.makeText(FindpasswordActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };
        // resetTask holds only the latest request. Another confirm click replaces it and starts a
        // new request with its own dialog.
        resetTask = new ForgetPasswordRequest(this);
        // Both callbacks post what 0 with the text they receive. The dialog and toast are
        // therefore touched on the handler's thread, not on the thread that calls back.
        resetTask.forgetPassword(new ForgetPasswordRequest.ForgetPasswordCallback(){
                                     @Override
                                     public void onSuccess(String message) {
                                         Message msg = new Message();
                                         msg.what = 0;
                                         msg.obj = message;
                                         handler.sendMessage(msg);
                                     }
                                     @Override
                                     public void onFailure(String response) {
                                         Message msg = new Message();
                                         msg.what = 0;
                                         msg.obj = response;
                                         handler.sendMessage(msg);
                                     }
                                 }, email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.confirm:
                sendResetEmail();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
