/*
 * Signs users in through Twitter or Facebook with ShareSDK, then registers the returned identity
 * with the app's own server. A login call stores the caller's callback in a shared field, clears
 * any cached account, attaches a listener and asks the platform for user info. On success the
 * listener posts a Message to the handler, and its what code picks the platform name sent to the
 * server: 1 "weixin", 2 "facebook", 3 "twitter". The handler then calls ThirdPartyLoginApi,
 * reports to the stored callback and queries pay orders, and cancel and error paths broadcast
 * "texttomp3_login_complete".
 */
package com.my.texttomp3.bl.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import com.mob.MobSDK;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.bizinterface.ThirdPartyLoginApi;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.utils.DeviceInfo;
import com.my.utils.log.DebugLog;

import java.util.HashMap;

/**
 * @Function: 第三方登陆
 */
public class ThirdPartyLogin {

    /**
     * Holds the context of the first getInstance call; contexts passed to later calls are ignored
     * because the instance is kept.
     */
    private Context context;
    private static ThirdPartyLogin instance;
    /**
     * Callback of the most recent login call; the handler reads this field when the server
     * answers, so a newer login call replaces the callback that an earlier pending login reports
     * to.
     */
    private LoginCallback loginCallback;

    /**
     * Private, so MobSDK.init runs once, for the single instance made in getInstance.
     */
    private ThirdPartyLogin(Context context) {
        this.context = context;
        MobSDK.init(this.context);
    }

    /**
     * Every call takes the class lock, and the context argument only matters on the first call,
     * when the instance is created.
     */
    public static ThirdPartyLogin getInstance(Context context) {
        synchronized (ThirdPartyLogin.class) {
            if (instance == null) {
                instance = new ThirdPartyLogin(context);

            }
            return instance;
        }
    }
    /**
     * removeAccount(true) drops the cached Twitter authorization before a new sign-in.
     */
    public void removeTwitterAccount() {
        ShareSDK.getPlatform(Twitter.NAME).removeAccount(true);
    }

    /**
     * Starts a Twitter sign-in whose result arrives asynchronously, first in the listener and
     * then, on success, through the handler to loginCallback.
     */
    public void loginWithTwitter(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        EventLogger.logSelectContent(context, "thirdLoginStart", DeviceInfo.getDeviceInfo() + " " + Twitter.NAME);
        // Taken before the sign-in so onComplete can log the milliseconds the platform step took.
        long startTime = SystemClock.elapsedRealtime();
        removeTwitterAccount();

        Platform platform = ShareSDK.getPlatform(Twitter.NAME);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onCancel(Platform platform, int action) {
                // Cancelling only logs and broadcasts completion; loginCallback is not called on
                // this path.
                DebugLog.info("ThirdPartLogin", "onCancel");
                UserFragment.sendBroadcastAction("texttomp3_login_complete");
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                EventLogger.logSelectContent(context, "thirdLoginFailure", DeviceInfo.getDeviceInfo() + " " + Twitter.NAME + " Error: " + throwable.getMessage());
                // Any platform error reaches the caller as the generic network error string, while
                // the throwable's message goes only to the event log.
                loginCallback.onFailure(context.getString(R.string.network_error));
                UserFragment.sendBroadcastAction("texttomp3_login_complete");
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

                EventLogger.logSelectContent(context, "thirdLoginEnd",
                        DeviceInfo.getDeviceInfo() + " " + Twitter.NAME + "Spend time: " + (SystemClock.elapsedRealtime() - startTime));

                DebugLog.info("ThirdPartLogin", "UserName:" + platform.getDb().getUserName() +
                        "UserId:" + platform.getDb().getUserId() + "UserIcon:" + platform.getDb().getUserIcon() +
                        "UserGender:" + platform.getDb().getUserGender());

                // Code 3 selects the "twitter" branch of the handler; the Platform travels as
                // msg.obj so the handler can read its stored user data.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = platform;
                handler.sendMessage(msg);
            }
        });
        platform.showUser(null);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this instance, so
     * handleMessage runs there whichever thread calls onComplete.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Platform platform = (Platform) msg.obj;
            // The three branches differ only in the platform name sent and in whether completion
            // is broadcast; the user name is passed twice, the icon last, and four middle fields
            // are empty strings.
            ThirdPartyLoginApi thirdPartyLoginApi = new ThirdPartyLoginApi(context);

            switch (msg.what) {
                case 1:
                    thirdPartyLoginApi.thirdPartyLogin(new ThirdPartyLoginApi.LoginCallback() {
                        @Override
                        public void onSuccess(String result) {
                            loginCallback.onSuccess();
                            // Every successful server login is followed by a pay-order query with
                            // an empty first argument and no listener.
                            PayInfoManager.getInstance(context).queryPayOrders("", null);
                        }

                        @Override
                        public void onFailure(String message) {
                            loginCallback.onFailure(message);
                        }
                    }, "weixin", platform.getDb().getUserName(),
                            platform.getDb().getUserId(), platform.getDb().getUserName(), platform.getDb().getUserGender(),
                            "", "", "", "", platform.getDb().getUserIcon());
                    break;
                case 2:
                    thirdPartyLoginApi.thirdPartyLogin(new ThirdPartyLoginApi.LoginCallback() {
                        @Override
                        public void onSuccess(String result) {
                            loginCallback.onSuccess();
                            PayInfoManager.getInstance(context).queryPayOrders("", null);
                            UserFragment.sendBroadcastAction("texttomp3_login_complete");
                        }

                        @Override
                        public void onFailure(String message) {
                            loginCallback.onFailure(message);
                            UserFragment.sendBroadcastAction("texttomp3_login_complete");
                        }
                    }, "facebook", platform.getDb().getUserName(),
                            platform.getDb().getUserId(), platform.getDb().getUserName(), platform.getDb().getUserGender(),
                            "", "", "", "", platform.getDb().getUserIcon());
                    break;
                case 3:
                    thirdPartyLoginApi.thirdPartyLogin(new ThirdPartyLoginApi.LoginCallback() {
                        @Override
                        public void onSuccess(String result) {
                            loginCallback.onSuccess();
                            PayInfoManager.getInstance(context).queryPayOrders("", null);
                            UserFragment.sendBroadcastAction("texttomp3_login_complete");
                        }

                        @Override
                        public void onFailure(String message) {
                            loginCallback.onFailure(message);
                            UserFragment.sendBroadcastAction("texttomp3_login_complete");
                        }
                    }, "twitter", platform.getDb().getUserName(),
                            platform.getDb().getUserId(), platform.getDb().getUserName(), platform.getDb().getUserGender(),
                            "", "", "", "", platform.getDb().getUserIcon());
                    break;
            }
        }
    };

    /**
     * Same cache removal as for Twitter, done at the start of every Facebook sign-in.
     */
    public void removeFacebookAccount() {
        ShareSDK.getPlatform(Facebook.NAME).removeAccount(true);
    }

    public void loginWithFacebook(LoginCallback loginCallback) {

        EventLogger.logSelectContent(context, "thirdLoginStart", DeviceInfo.getDeviceInfo() + " " + Facebook.NAME);
        long startTime = SystemClock.elapsedRealtime();
        DebugLog.debug("ThirdPartLogin", "enter");

        this.loginCallback = loginCallback;
        removeFacebookAccount();

        Platform platform = ShareSDK.getPlatform(Facebook.NAME);
        // Second check after removeFacebookAccount: an authorization that is still valid is
        // removed again, and ShareSDK is told to clear cookies on the next authorization.
        if(platform.isAuthValid()){
            platform.removeAccount(true);
            ShareSDK.removeCookieOnAuthorize(true);
        }

        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onCancel(Platform platform, int action) {
                DebugLog.debug("ThirdPartLogin", "onCancel");
                UserFragment.sendBroadcastAction("texttomp3_login_complete");
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                EventLogger.logSelectContent(context, "thirdLoginFailure", DeviceInfo.getDeviceInfo() + " " + Facebook.NAME + " Error: " + throwable.getMessage());
                loginCallback.onFailure(context.getString(R.string.network_error));
                UserFragment.sendBroadcastAction("texttomp3_login_complete");
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                EventLogger.logSelectContent(context, "thirdLoginEnd", DeviceInfo.getDeviceInfo() + " " + Facebook.NAME
                        + "Spend time: " + (SystemClock.elapsedRealtime() - startTime));

                DebugLog.debug("ThirdPartLogin", "UserName:" + platform.getDb().getUserName() +
                        "UserId:" + platform.getDb().getUserId() + "UserIcon:" + platform.getDb().getUserIcon());

                Message msg = new Message();
                // Code 2 selects the "facebook" branch of the handler.
                msg.what = 2;
                msg.obj = platform;
                handler.sendMessage(msg);
            }
        });

        platform.showUser(null);
    }


    /**
     * Implemented by callers of the login methods; onFailure receives either the network error
     * string or the server's message.
     */
    public interface LoginCallback{

        void onSuccess();

        void onFailure(String message);
    }
}
