/*
 * Robolectric tests of the account screens against the local test server. They use AccountFlows to
 * type into fields, click, and wait while the server's answers come back through the main looper.
 * Each test that needs an account registers a fresh one, and logout runs after every test. Results
 * are checked through toasts, through which screen was started or finished, and through the shared
 * UserInfo after a later login, which shows the server kept what the screens sent.
 */
package com.my.texttomp3.account;

import static com.my.texttomp3.account.AccountFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.texttomp3.ui.usercenter.FindpasswordActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.RegisterActivity;
import com.my.texttomp3.ui.usercenter.UserInfoActivity;
import com.my.texttomp3.ui.usercenter.UserInoComppleteActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Register, complete/edit the profile, log in and out, third-party login, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @BeforeClass
    public static void server() {
        // Started before any activity, so the proxy and endpoint properties already point at the
        // test server.
        TestServer.start();
    }

    @After
    public void loggedOut() {
        // Clears the local login a test leaves behind, so the shared UserInfo starts empty in the
        // next test.
        logout();
    }

    @Test
    public void registerThenCompleteProfileKeptByServer() throws Exception {
        logout();
        String email = newEmail();
        RegisterActivity reg = register(email, "secret1", "secret1");
        waitFor(reg::isFinishing);
        // A new account goes on to the profile completion screen.
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(UserInoComppleteActivity.class.getName(), next.getComponent().getClassName());

        UserInoComppleteActivity complete = Robolectric.buildActivity(UserInoComppleteActivity.class, next).setup().get();
        type(complete, R.id.input_username, "Alice");
        type(complete, R.id.input_phonenm, "555-0100");
        complete.findViewById(R.id.confirm).performClick();
        waitFor(complete::isFinishing);

        // Logging out and in again makes the name and telephone come from the server's login
        // answer, not from local state left by the completion screen.
        logout();
        loggedIn(email, "secret1");
        assertEquals("Alice", user().name);
        assertEquals("555-0100", user().telephone);
    }

    @Test
    public void registerRefusesEmptyOrMismatchedInput() throws Exception {
        logout();
        RegisterActivity empty = register("", "a", "a");
        // Checked right after the click with no wait, so the empty email is refused on the screen
        // itself.
        assertEquals(empty.getString(R.string.email_null), toast());
        String email = newEmail();
        RegisterActivity mismatch = register(email, "abc", "abd");
        // A password mismatch is refused on the spot as well, and the screen stays open.
        assertEquals(mismatch.getString(R.string.password_err), toast());
        assertFalse(mismatch.isFinishing());
        assertFalse(user().isLoggedIn());

        // The mismatch stopped registration, so this email is unknown to the server.
        login(email, "abc");
        // nextToast waits for a toast different from the current one, here the mismatch message.
        assertTrue(nextToast(toast()).contains("No account"));
        assertFalse(user().isLoggedIn());

        // This account already exists on the server, so registration is refused with its message
        // and nothing is logged in.
        RegisterActivity taken = register("demo@example.com", "x", "x");
        assertEquals("demo@example.com is already registered", nextToast(toast()));
        assertFalse(taken.isFinishing());
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void loginShowsUserCentreThenLogOut() throws Exception {
        String email = registered("pw123");
        logout();
        loggedIn(email, "pw123");
        assertEquals("Login successful", toast());
        final String userId = user().userId;

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_user).performClick();
        // The user tab fills in asynchronously, so the test waits for the id text before reading
        // the other fields.
        waitFor(() -> ((TextView) home.findViewById(R.id.user_id)).getText().toString().contains(userId));
        assertEquals(email, ((TextView) home.findViewById(R.id.username)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.coin_count)).getText().toString().contains("0"));

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The skip button on the profile screen logs the user out and closes the screen.
        info.findViewById(R.id.skip).performClick();
        waitFor(info::isFinishing);
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String email = registered("right-pw");
        logout();
        LoginActivity login = login(email, "wrong-pw");
        assertEquals("Wrong password", nextToast(toast()));
        assertFalse(login.isFinishing());
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void facebookLoginLandsLoggedIn() throws Exception {
        logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The third-party button needs no typed input; the test server answers with the user named
        // in the last assertion.
        login.findViewById(R.id.facebook).performClick();
        waitFor(login::isFinishing);
        // The 1009 worker ends with this broadcast after asking for 1042; both stay inside this test.
        waitFor(() -> !user().serverUpdateIndex.isEmpty() && shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().stream().anyMatch(i -> "texttomp3_login_complete".equals(i.getAction())));
        assertTrue(user().isLoggedIn());
        assertEquals("Facebook User", user().name);
    }

    @Test
    public void userCentreDropsAFinishedLoginAndStopsWithItsScreen() throws Exception {
        registered("pw5");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.tab_user).performClick();
        // Keeps the newest dialog, so a dialog opened by the broadcasts below would show up as a
        // different one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Paused before broadcasting, so the receivers run while the screen is not in front.
        home.pause();
        UserFragment.sendBroadcastAction("texttomp3_third_part_login");
        UserFragment.sendBroadcastAction("texttomp3_login_complete");
        shadowOf(Looper.getMainLooper()).idle();
        home.resume();
        // The same dialog means neither broadcast opened a new one for a login that had already
        // finished.
        assertSame(before, ShadowDialog.getLatestDialog());

        // a profile broadcast queues refreshes at 10 s and 30 s; closing the screen drops them and the receiver
        UserFragment.sendBroadcastAction("texttomp3_user_info_update");
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().stop().destroy();
        UserFragment.sendBroadcastAction("texttomp3_user_info_update");
        // No assertion follows: the test passes if idling 31 s past the destroy throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void forgotPasswordAnswersFromServer() throws Exception {
        String email = registered("pw");
        FindpasswordActivity find = Robolectric.buildActivity(FindpasswordActivity.class).setup().get();
        type(find, R.id.input_mail, email);
        find.findViewById(R.id.confirm).performClick();
        // The server puts the email in its reset message, which ties the answer to this account.
        assertTrue(nextToast(toast()).contains("reset mail has been sent to " + email));
    }

    @Test
    public void editedProfileIsShownAgainAfterNewLogin() throws Exception {
        String email = registered("pw9");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        type(info, R.id.username, "Bob");
        type(info, R.id.wx, "bob_wx");
        info.findViewById(R.id.confirm).performClick();
        assertEquals("Profile saved", nextToast(toast()));

        logout();
        loggedIn(email, "pw9");
        // The name and the weixin field come back from the server after a fresh login.
        assertEquals("Bob", user().name);
        assertEquals("bob_wx", user().weixin);
    }
}
