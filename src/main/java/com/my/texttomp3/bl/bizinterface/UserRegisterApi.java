package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

/** Registration (1002 UserRegister): creates the account and logs it in, as UserLoginApi does. */
public class UserRegisterApi extends UserLoginApi {
    public interface RegisterCallback extends LoginListener {
    }

    public UserRegisterApi(Context context) {
        super(context);
    }

    public void register(RegisterCallback callback, String authType, String authName, String authPassword) {
        request(callback, "1002", "UserRegister", authType, authName, authPassword);
    }
}
