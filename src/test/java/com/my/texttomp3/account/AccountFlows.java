package com.my.texttomp3.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.RegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Drives the account screens against the replacement server; the requests run on worker threads. */
final class AccountFlows {
    private static int counter;

    private AccountFlows() {
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "_" + (counter++) + "@example.com";
    }

    static UserInfo user() {
        return UserInfo.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until the condition holds (the server answers on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", false);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until a toast other than the one shown before appears; returns its text. */
    static String nextToast(final String before) throws Exception {
        waitFor(() -> toast() != null && !toast().equals(before));
        return toast();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static RegisterActivity register(String email, String pwd, String confirm) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.input_mail, email);
        type(a, R.id.input_pd, pwd);
        type(a, R.id.confirm_pd, confirm);
        a.findViewById(R.id.confirm).performClick();
        return a;
    }

    static LoginActivity login(String email, String pwd) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.input_email, email);
        type(a, R.id.input_pd, pwd);
        a.findViewById(R.id.confirm).performClick();
        return a;
    }

    /** Logs in through LoginActivity and waits until the screen closed and the 1042 answer is applied. */
    static LoginActivity loggedIn(String email, String pwd) throws Exception {
        final LoginActivity a = login(email, pwd);
        waitFor(() -> a.isFinishing() && !user().serverUpdateIndex.isEmpty());
        return a;
    }

    /** Registers a new account through RegisterActivity and waits until it is logged in. */
    static String registered(String pwd) throws Exception {
        logout();
        String email = newEmail();
        final RegisterActivity a = register(email, pwd, pwd);
        waitFor(a::isFinishing);
        assertTrue(user().isLoggedIn());
        return email;
    }

    /** Drops the local login, as a fresh install would (HomeActivity makes the conf dir in the app). */
    static void logout() {
        new File(AppDirs.getConfDir()).mkdirs();
        user().clear();
        LocalUserInfoManager.getInstance(RuntimeEnvironment.getApplication()).setLocalCoinCount(0);
    }
}
