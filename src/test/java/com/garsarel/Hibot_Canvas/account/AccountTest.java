/*
 * Drives the app's account screens end to end under Robolectric against a local CloudServer: each
 * test starts a fresh server and app host, sets up users directly over HTTP with seed, then types
 * into views and taps them by id or text through AppHost. Results are checked on both sides: the
 * app's AppApplication user and its "share" preferences, and the server's own records through
 * getUserId or a fresh login. SMS codes are read back from the log lines tagged SMSSDK. Most waits
 * go through host.until with a timeout in seconds, because the app's network calls finish
 * asynchronously.
 */
package com.garsarel.Hibot_Canvas.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.DrawActivity;
import com.garsarel.Hibot_Canvas.activity.HelpActivity;
import com.garsarel.Hibot_Canvas.activity.LoginActivity;
import com.garsarel.Hibot_Canvas.activity.RegisterActivity;
import com.garsarel.Hibot_Canvas.activity.StartActivity;
import com.garsarel.Hibot_Canvas.activity.UserInfoActivity;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.MD5Util;
import com.tencent.android.tpush.XGPushClickedResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.smssdk.SMSSDK;
import standin.AppHost;
import standin.CloudServer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: log in, register, reset the password, user info, log out, push, help. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Two valid phone numbers and a password that meets the app's length rule; PHONE2 is used
     * where a second, unregistered number is needed.
     */
    static final String PHONE = "13800138000", PHONE2 = "15912345678", PASSWORD = "secret1";

    CloudServer server;
    AppHost host;
    AppApplication app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0);
        server.start();
        // Every test boots the app host against its own new server, so users seeded in one test
        // never appear in another.
        host = new AppHost().boot(server, "127.4.0.2", "127.4.1");
        app = (AppApplication) RuntimeEnvironment.getApplication();
        // The flag is stored before any activity starts, so every activity that reads first_tag
        // sees the same value in each test.
        app.getSharedPreferences("first_tag", 0).edit().putBoolean("isFirstIn", false).commit();
    }

    @After
    public void tearDown() {
        // Handlers registered by one test's activities would otherwise stay registered and receive
        // SMS events in the next test.
        SMSSDK.unregisterAllEventHandler();
        server.stop();
    }

    /** Registers a user at the server as the app would (the password MD5'd twice). */
    void seed(String phone, String password) throws Exception {
        // The server's response must contain errorCode 0; a failed seed stops the test here rather
        // than in a later, less clear step.
        assertTrue(post(server, "user/register/", "userName=" + phone + "&password=" + md5twice(password)).contains("\"errorCode\":0"));
    }


    /**
     * Matches the value the app sends and stores, which is why the tests compare the stored
     * password with this value.
     */
    static String md5twice(String password) {
        return MD5Util.getMD5String(MD5Util.getMD5String(password));
    }

    void type(String id, String text) {
        ((TextView) host.find(id)).setText(text);
    }

    /** Clicks after the listener's double-click guard (one second) has passed. */
    void tap(String what) throws Exception {
        host.idle(1);
        AppHost.click(host.find(what));
    }

    /**
     * Only the latest toast is compared, so an earlier matching toast that was replaced returns
     * false.
     */
    boolean toasted(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The code the SMS stand-in last "sent" to the phone, or null. */
    static String smsCode(String phone) {
        // Every matching log line overwrites code, so after several sends to the same phone the
        // newest code wins; with no match the result stays null.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
            // matches() requires the whole message to fit the pattern, so a line for a different
            // phone that merely contains this number does not count.
            Matcher m = Pattern.compile("code (\\d+) sent to \\+86 " + phone).matcher(item.msg);
            code = m.matches() ? m.group(1) : code;
        }
        return code;
    }

    /** A row of the list, scrolled into view. */
    View row(ListView list, int position) throws Exception {
        // Selecting and idling lets the list lay out the row, and the child index is relative to
        // the first visible position, because the ListView only holds visible rows.
        list.setSelection(position);
        host.idle(1);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    void logIn(String phone, String password) throws Exception {
        host.start(new Intent(app, LoginActivity.class), null);
        type("@PhoneEdit", phone);
        type("@PasswordEdit", password);
        tap("@Login");
        // Both conditions are needed: the user must be stored and LoginActivity must be gone, or
        // the test could continue while the login screen is still closing.
        assertTrue(host.until(() -> app.getUserJson() != null && !(host.top() instanceof LoginActivity), 10));
    }

    /** The user's account as the server holds it, by logging in. */
    String account(String phone, String password) throws Exception {
        // A login made directly at the server, so it shows the server's current password and
        // profile, independent of the app's state.
        return post(server, "user/login/", "userName=" + phone + "&password=" + md5twice(password));
    }

    /** From RegisterActivity's first step to the code typed in, with the given passwords. */
    void codeAndPasswords(String phone, String password) throws Exception {
        type("@PhoneEdit", phone);
        tap("@Getcode");
        // The Register button becoming visible is the sign that the code request succeeded and the
        // second step is shown.
        assertTrue(host.until(() -> host.find("@Register").getVisibility() == View.VISIBLE, 10));
        type("@CodeEdit", smsCode(phone));
        type("@Password1Edit", password);
        type("@Password2Edit", password);
    }

    @Test
    public void logInFromTheDrawingScreenThenLogOutFromItsPopover() throws Exception {
        seed(PHONE, PASSWORD);
        host.start(new Intent(app, DrawActivity.class), null);
        tap("@user_btn");
        tap(app.getString(R.string.action_login));
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 5));
        type("@PhoneEdit", PHONE);
        type("@PasswordEdit", PASSWORD);
        tap("@Login");
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 10));
        // The logged-in user's index must be the id the server assigned, which shows the app took
        // the user from the server's reply.
        assertEquals(server.getUserId(PHONE), app.getUserJson().index);
        SharedPreferences share = app.getSharedPreferences("share", 0);
        assertEquals(PHONE, share.getString("userName", ""));
        assertEquals(md5twice(PASSWORD), share.getString("password", ""));

        tap("@user_btn");
        assertEquals(PHONE, ((TextView) host.find("@tv_user_name")).getText().toString());
        tap("@btn_logout");
        // The confirmation dialog's button is found by its text, as CustomDialog buttons have no
        // id.
        tap(app.getString(R.string.action_ok));
        assertTrue(host.until(() -> app.getUserJson() == null, 10));
        // Logging out must clear every saved credential, not just the user name.
        assertTrue(share.getAll().isEmpty());
    }

    @Test
    public void logInRefusesABadPhoneOrPasswordLengthOnTheSpotAndAWrongPasswordByTheServer() throws Exception {
        seed(PHONE, PASSWORD);
        host.start(new Intent(app, LoginActivity.class), null);
        // A digit short of a valid number, so the app refuses it locally with no request to the
        // server.
        type("@PhoneEdit", "1380013800");
        type("@PasswordEdit", PASSWORD);
        tap("@Login");
        assertTrue(toasted(R.string.wrong_input_phone_error));
        type("@PhoneEdit", PHONE);
        // Five characters, one short of PASSWORD's six, so the length check rejects it before any
        // request.
        type("@PasswordEdit", "12345");
        tap("@Login");
        assertTrue(toasted(R.string.wrong_password_long_short));
        type("@PasswordEdit", "secret2");
        tap("@Login");
        // Correct length and format but the wrong password, so only the server's reply can produce
        // this toast.
        assertTrue(host.until(() -> toasted(R.string.wrong_username_psw_error), 10));
        assertNull(app.getUserJson());
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals("", app.getSharedPreferences("share", 0).getString("userName", ""));
    }

    @Test
    public void registerWithAnSmsCodeThenLogInWithTheNewAccount() throws Exception {
        host.start(new Intent(app, LoginActivity.class), null);
        tap("@Register");
        assertTrue(host.until(() -> host.top() instanceof RegisterActivity, 5));
        codeAndPasswords(PHONE, PASSWORD);
        tap("@Register");
        assertEquals(app.getString(R.string.doing_register), ((TextView) host.find("@id_tv_loadingmsg")).getText().toString());
        // host.top() being null shows registration closes every activity it started from, not only
        // RegisterActivity.
        assertTrue(host.until(() -> app.getUserJson() != null && host.top() == null, 10));
        assertEquals(server.getUserId(PHONE), app.getUserJson().index);
        assertTrue(account(PHONE, PASSWORD).contains("\"errorCode\":0"));
    }

    @Test
    public void resetThePasswordWithAnSmsCodeThenLogInWithIt() throws Exception {
        seed(PHONE, PASSWORD);
        host.start(new Intent(app, LoginActivity.class), null);
        tap("@ForgetPsw");
        assertTrue(host.until(() -> host.top() instanceof RegisterActivity, 5));
        codeAndPasswords(PHONE, "newpass");
        tap("@Register");
        assertEquals(app.getString(R.string.doing_reset), ((TextView) host.find("@id_tv_loadingmsg")).getText().toString());
        assertTrue(host.until(() -> app.getUserJson() != null && host.top() == null, 10));
        assertEquals(md5twice("newpass"), app.getSharedPreferences("share", 0).getString("password", ""));
        // The old password must now fail at the server, proving the reset changed the stored
        // account and not just local preferences.
        assertFalse(account(PHONE, PASSWORD).contains("\"errorCode\":0"));
    }

    @Test
    public void registerRefusesARegisteredPhoneAndAWrongCodeAndResetRefusesAnUnknownPhone() throws Exception {
        seed(PHONE, PASSWORD);
        host.start(new Intent(app, RegisterActivity.class).putExtra("iMode", 5002), null);
        type("@PhoneEdit", PHONE);
        tap("@Getcode");
        assertTrue(host.until(() -> toasted(R.string.wrong_photo_has_register), 10));
        // The refusal happens before any code is sent, so no SMS log line for PHONE exists.
        assertNull(smsCode(PHONE));

        codeAndPasswords(PHONE2, PASSWORD);
        // Always differs from the real code: 0412 becomes 0413 and 9999 wraps to 0000, and %04d
        // keeps the leading zeros.
        type("@CodeEdit", String.format("%04d", (Integer.parseInt(smsCode(PHONE2)) + 1) % 10000));
        tap("@Register");
        assertTrue(host.until(() -> toasted(R.string.wrong_register), 10));
        // An id of 0 means the server holds no user for PHONE2, so the failed registration created
        // nothing.
        assertEquals(0, server.getUserId(PHONE2));
        assertTrue(host.top() instanceof RegisterActivity);

        host.start(new Intent(app, RegisterActivity.class).putExtra("iMode", 5001), null);
        type("@PhoneEdit", "18612345678");
        tap("@Getcode");
        assertTrue(host.until(() -> toasted(R.string.wrong_phone_no_register), 10));
        assertNull(smsCode("18612345678"));
    }

    @Test
    public void userInfoFromTheUserNameChangesNicknameAgeAndPhoneThenLogsOut() throws Exception {
        seed(PHONE, PASSWORD);
        int id = server.getUserId(PHONE);
        host.start(new Intent(app, DrawActivity.class), null);
        logIn(PHONE, PASSWORD);
        tap("@user_btn");
        tap("@tv_user_name");
        assertTrue(host.until(() -> host.top() instanceof UserInfoActivity, 5));
        ListView rows = (ListView) host.find("@UserInfoList");

        AppHost.click(row(rows, 0));
        TextView edit = (TextView) host.find("@InfoEdit");
        TextView prompt = (TextView) host.find("@InfoText");
        View ok = host.find("@InfoOK");
        edit.setText("Painter");
        // ok is clicked directly rather than through tap; the idle(1) before each later click lets
        // the one-second guard pass since the previous click.
        ok.performClick();
        assertTrue(host.until(() -> "Painter".equals(app.getUserJson().nickName), 10));
        AppHost.click(row(rows, 1));
        edit.setText("30");
        host.idle(1);
        ok.performClick();
        assertTrue(host.until(() -> app.getUserJson().age == 30, 10));
        String account = account(PHONE, PASSWORD);
        assertTrue(account.contains("\"age\":30") && account.contains("\"nickName\":\"Painter\""));

        AppHost.click(row(rows, 3));
        edit.setText(PHONE2);
        host.idle(1);
        ok.performClick();
        // After a new number is submitted, the same edit field is reused for the code, and the
        // prompt text switches to input_code.
        assertTrue(host.until(() -> app.getString(R.string.input_code).contentEquals(prompt.getText()), 10));
        edit.setText(smsCode(PHONE2));
        host.idle(1);
        ok.performClick();
        assertTrue(host.until(() -> PHONE2.equals(app.getUserJson().userName), 10));
        // The id stays the same, so the number change renames the existing account instead of
        // creating a new one.
        assertEquals(id, server.getUserId(PHONE2));
        assertEquals(PHONE2, app.getSharedPreferences("share", 0).getString("userName", ""));
        assertTrue(((TextView) row(rows, 3).findViewById(R.id.ItemText)).getText().toString().endsWith(PHONE2));

        server.stop(); // later changes fail on the network and change nothing
        AppHost.click(row(rows, 0));
        edit.setText("Sculptor");
        host.idle(1);
        ok.performClick();
        // 30 seconds allows for the network attempt against the stopped server to fail before the
        // toast appears.
        assertTrue(host.until(() -> toasted(R.string.wrong_net), 30));
        assertEquals("Painter", app.getUserJson().nickName);
        AppHost.click(row(rows, 3));
        edit.setText("18612345678");
        host.idle(1);
        ok.performClick();
        assertTrue(host.until(() -> app.getString(R.string.input_code).contentEquals(prompt.getText()), 10));
        edit.setText(smsCode("18612345678"));
        host.idle(1);
        ok.performClick();
        // The code is still logged without the server, but confirming the change needs the server,
        // so it fails and the user name stays PHONE2.
        assertTrue(host.until(() -> toasted(R.string.fail_reset_number), 30));
        assertEquals(PHONE2, app.getUserJson().userName);

        // Row 5 is the list's log-out entry; confirming returns to DrawActivity with the user and
        // saved name cleared.
        AppHost.click(row(rows, 5));
        tap(app.getString(R.string.action_ok));
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 10));
        assertNull(app.getUserJson());
        assertEquals("", app.getSharedPreferences("share", 0).getString("userName", ""));
    }

    @Test
    public void aPushNotificationClickAskingForLoginOpensTheLoginPrompt() throws Exception {
        // The push extra asks for login; StartActivity must open LoginActivity and then finish
        // itself.
        host.start(new Intent(app, StartActivity.class).putExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT, "{\"login\":1}"), null);
        Activity start = host.top();
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 5));
        assertTrue(host.until(start::isFinishing, 10));
    }

    @Test
    public void helpLoadsItsPageAndCloses() throws Exception {
        seed(PHONE, PASSWORD);
        host.start(new Intent(app, DrawActivity.class), null);
        logIn(PHONE, PASSWORD);
        tap("@user_btn");
        tap("@btn_help");
        assertTrue(host.until(() -> host.top() instanceof HelpActivity, 5));
        // Only the scheme is checked, so any http or https help address passes.
        assertTrue(shadowOf((WebView) host.find("@wv_help")).getLastLoadedUrl().startsWith("http"));
        // A volume key must not close the help screen; only the Close button below returns to
        // DrawActivity.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(host.top().isFinishing());
        tap("@Close");
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 5));
    }
}
