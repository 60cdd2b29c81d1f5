package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;

import org.json.JSONObject;

/** Registration (1002 UserRegister): creates the account and logs it in, as UserLoginApi does. */
public class UserRegisterApi extends BaseRequest {
    public interface RegisterCallback {
        void onSuccess(String msg);
        void onFailure(String msg);
    }

    public UserRegisterApi(Context c) {
        super();
        this.context = c;
    }

    public void register(final RegisterCallback callback, final String authType, final String authName, final String authPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("authtype", authType);
                    param.put("authname", authName);
                    param.put("authpassword", authPassword);
                    JSONObject reply = UserLoginApi.send(context, "1002", "UserRegister", buildBaseParams(), param);
                    if (reply.getString("status").equals("0")) {
                        UserLoginApi.storeAccount(context, reply, authType, authName, authPassword);
                        callback.onSuccess(reply.getString("descinfo"));
                    } else {
                        callback.onFailure(reply.getString("descinfo"));
                    }
                } catch (Exception e) {
                    logError(e.getMessage(), "UserRegister");
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
