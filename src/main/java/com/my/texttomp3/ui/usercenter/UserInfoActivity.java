/*
 * Lets a user edit the name, phone and weixin fields of the shared UserInfo and push them to the
 * server, or wipe the whole local profile. initViews fills the inputs from UserInfo and shows null
 * as empty. Confirm saves the edits locally first and then calls UpdateUserInfoApi, whose
 * callbacks post to resultHandler for a toast. Skip asks PayInfoManager to check pay status. On
 * success it blanks every profile field, saves and closes; on error it only shows the message.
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
import com.my.texttomp3.bl.pay.PayInfoManager;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private EditText  usernameInput, phoneInput, wxInput;

    /**
     * Created with the activity on the main thread; both what 1 and what 0 toast the string
     * carried in obj.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case 1:
                    String failureMsg = (String) msg.obj;
                    Toast.makeText(UserInfoActivity.this, failureMsg, Toast.LENGTH_SHORT).show();
                    break;

                case 0:
                    String tip = (String) msg.obj;
                    Toast.makeText(UserInfoActivity.this, tip, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    void initViews() {
        setContentView(R.layout.activity_userinfo);

        findViewById(R.id.skip).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        usernameInput = findViewById(R.id.username);
        phoneInput = findViewById(R.id.phonenm);
        wxInput = findViewById(R.id.wx);

        // Each field is read from the singleton, and a null value is replaced by an empty string
        // before it is set.
        usernameInput.setText(UserInfo.getInstance(UserInfoActivity.this).name == null ? "" : UserInfo.getInstance(UserInfoActivity.this).name);
        phoneInput.setText(UserInfo.getInstance(UserInfoActivity.this).telephone == null ? "" : UserInfo.getInstance(UserInfoActivity.this).telephone);
        wxInput.setText(UserInfo.getInstance(UserInfoActivity.this).weixin == null ? "" : UserInfo.getInstance(UserInfoActivity.this).weixin);

    }

    /**
     * The local save happens before the request, so the edited values stay in UserInfo whatever
     * the server replies.
     */
    public void submitUserInfo() {

        UserInfo.getInstance(UserInfoActivity.this).name = usernameInput.getText().toString();
        UserInfo.getInstance(UserInfoActivity.this).telephone = phoneInput.getText().toString();
        UserInfo.getInstance(UserInfoActivity.this).weixin = wxInput.getText().toString();
        UserInfo.getInstance(UserInfoActivity.this).save();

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
                // Failure posts what 0 just like success, so the reason appears in the same short
                // toast as a success message.
                msg.what = 0;
                msg.obj = reason;
                resultHandler.sendMessage(msg);
            }
        });

    }

    /**
     * The profile is wiped only after the pay status check reports success; on error nothing
     * changes and the activity stays open.
     */
    public void clearUserInfo() {
        PayInfoManager.getInstance(this).checkPayStatus(new PayInfoManager.SyncCallback(){

            @Override
            public void onSuccess() {
                UserInfo.getInstance(UserInfoActivity.this).name = "";
                UserInfo.getInstance(UserInfoActivity.this).email = "";
                // sex is set to 2 rather than an empty value; further down, coins go to 0 and
                // musicIds become a new empty list.
                UserInfo.getInstance(UserInfoActivity.this).sex = 2;
                UserInfo.getInstance(UserInfoActivity.this).qq = "";
                UserInfo.getInstance(UserInfoActivity.this).telephone = "";
                UserInfo.getInstance(UserInfoActivity.this).weixin = "";
                UserInfo.getInstance(UserInfoActivity.this).photo = "";
                UserInfo.getInstance(UserInfoActivity.this).netCoins = 0;
                UserInfo.getInstance(UserInfoActivity.this).authName = "";
                UserInfo.getInstance(UserInfoActivity.this).authPassword = "";
                UserInfo.getInstance(UserInfoActivity.this).province = "";
                UserInfo.getInstance(UserInfoActivity.this).city = "";
                UserInfo.getInstance(UserInfoActivity.this).area = "";
                UserInfo.getInstance(UserInfoActivity.this).serverUpdateIndex = "";
                UserInfo.getInstance(UserInfoActivity.this).authPassword = "";
                UserInfo.getInstance(UserInfoActivity.this).userId = "";
                UserInfo.getInstance(UserInfoActivity.this).sid = "";
                UserInfo.getInstance(UserInfoActivity.this).musicIds = new ArrayList<>() ;
                UserInfo.getInstance(UserInfoActivity.this).serverUpdateIndex = "";
                // A single save runs after all fields are set, so the stored profile is written in
                // its blanked state before the screen closes.
                UserInfo.getInstance(UserInfoActivity.this).save();


                UserInfoActivity.this.finish();

            }

            @Override
            public void onError(String err) {
                Toast.makeText(UserInfoActivity.this, err, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Skip wipes the profile, confirm submits the edits, and back just closes without saving.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                clearUserInfo();
                break;

            case R.id.confirm:
                submitUserInfo();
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
    }
}
