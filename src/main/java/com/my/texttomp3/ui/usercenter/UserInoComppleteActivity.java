/*
 * Follows registration and lets the user fill in name, phone and weixin or skip. Confirm writes
 * the fields into UserInfo, saves them and sends them with UpdateUserInfoApi, and both callbacks
 * post to resultHandler. The handler closes the activity whatever message arrives, showing a toast
 * only for what 1.
 */
package com.my.texttomp3.ui.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.UpdateUserInfoApi;
import com.my.texttomp3.bl.database.UserInfo;

public class UserInoComppleteActivity extends BaseActivity implements View.OnClickListener {

    private EditText  usernameInput, phoneInput, wxInput;

    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            // Both callbacks post what 0, so the case 0 path runs and the screen closes without
            // showing the server text.
            switch (msg.what) {
                case 1:
                    String failureMsg = (String) msg.obj;
                    Toast.makeText(UserInoComppleteActivity.this, failureMsg, Toast.LENGTH_SHORT).show();
                    break;

                case 0:
                    UserInoComppleteActivity.this.finish();
                    break;
            }

            // Runs after the switch, so the activity finishes for every message, including what 1
            // after its toast; for what 0, finish is called twice.
            UserInoComppleteActivity.this.finish();
        }
    };


    void initViews() {
        setContentView(R.layout.activity_complete_userinfo);

        findViewById(R.id.skip).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        // The inputs start empty here, unlike UserInfoActivity, which fills them from UserInfo.
        usernameInput = findViewById(R.id.input_username);
        phoneInput = findViewById(R.id.input_phonenm);
        wxInput = findViewById(R.id.input_wx);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                finish();
                break;
            case R.id.confirm:
                // Saved locally before the request, so the entered values persist even when the
                // update fails.
                UserInfo.getInstance(UserInoComppleteActivity.this).name = usernameInput.getText().toString();
                UserInfo.getInstance(UserInoComppleteActivity.this).telephone = phoneInput.getText().toString();
                UserInfo.getInstance(UserInoComppleteActivity.this).weixin = wxInput.getText().toString();
                UserInfo.getInstance(UserInoComppleteActivity.this).save();

                new UpdateUserInfoApi(this).updateUserInfo(new UpdateUserInfoApi.UpdateCallback(){

                    @Override
                    public void onSuccess(String content) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = content;
                        resultHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(String reason) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = reason;
                        resultHandler.sendMessage(msg);
                    }
                });

                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
