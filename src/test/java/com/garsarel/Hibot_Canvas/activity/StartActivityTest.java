/*
 * Checks StartActivity's launch paths: the first-run guide, automatic login from saved
 * credentials, and the version check against a release the CloudServer offers. start builds a
 * server with or without a release, and with a force flag, then boots the AppHost. Each test
 * launches and waits for the activity or dialog that follows. Credentials are written straight
 * into the shared preferences the app reads, hashed as register sends them. Auto login therefore
 * succeeds only when both passwords are the same.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.MD5Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.AppHost;
import standin.CloudServer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    CloudServer server;
    /**
     * Created once per test instance and booted by start, so every test must call start before
     * using it.
     */
    final AppHost host = new AppHost();

    /**
     * A releaseVersionCode of 0 means the server offers no release. Any higher code comes with a
     * three-byte temporary file as the release body.
     */
    AppHost start(int releaseVersionCode, boolean force) throws Exception {
        File release = null;
        if (releaseVersionCode > 0) {
            release = File.createTempFile("release", ".apk");
            Files.write(release.toPath(), new byte[] {1, 2, 3});
        }
        server = new CloudServer(0, releaseVersionCode, release, force);
        server.start();
        // Returns the booted host so tests can chain launch.
        return host.boot(server, "127.2.0.2", "127.2.1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves credentials as LoginActivity does: the user name and the twice-hashed password. */
    void saveCredentials(String userName, String password) {
        // The "share" file holds the login pair. Setting isFirstIn to false in "first_tag" skips
        // the guide, so launch goes to the login attempt.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putString("userName", userName)
                .putString("password", MD5Util.getMD5String(MD5Util.getMD5String(password))).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("first_tag", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
    }

    void register(String userName, String password) throws Exception {
        // The password is hashed twice here, exactly as saveCredentials does. Saving "secret" then
        // matches the stored value, and saving "wrong" does not.
        post(server, "user/register/", "userName=" + userName + "&password=" + MD5Util.getMD5String(MD5Util.getMD5String(password)));
    }

    AppApplication app() {
        return (AppApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstRunShowsTheGuideThenTheDrawingScreen() throws Exception {
        // No preferences are written, so the app treats this as a first run.
        start(0, false).launch();
        assertTrue(host.until(() -> host.top() instanceof GuideActivity, 20));
        // Clicks the first child of the guide's content view.
        AppHost.click(((android.view.ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 10));
        // The read defaults to true, so the check passes only if the app actually wrote false.
        assertFalse(app().getSharedPreferences("first_tag", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
    }

    @Test
    public void savedCredentialsLogInWhenTheVersionIsCurrent() throws Exception {
        start(0, false);
        register("13800000001", "secret");
        saveCredentials("13800000001", "secret");
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 20));
        // The user record filled by the automatic login names the saved user.
        assertEquals("13800000001", app().getUserJson().userName);
    }

    @Test
    public void aFailedAutoLoginGoesOnLoggedOut() throws Exception {
        start(0, false);
        register("13800000002", "secret");
        saveCredentials("13800000002", "wrong");
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 20));
        // A refused login leaves no user record and shows fail_get_user_info, yet the app still
        // reaches the drawing screen.
        assertNull(app().getUserJson());
        assertEquals(app().getString(R.string.fail_get_user_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSplashStaysOnAVolumeKeyAndOnceClosedOffersNoUpdate() throws Exception {
        start(2, false).launch();
        Activity splash = host.top();
        // A volume-up press reaches the splash without finishing it.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(splash.isFinishing());
        splash.finish(); // closed before the version check answers
        // The splash is finished before the server answers the version check, so no update dialog
        // may appear within 6 seconds.
        assertFalse(host.until(() -> host.dialog() != null, 6));
    }

    /** Starts the app with release 2 on the server and answers the texts of the dialog it offers. */
    String releaseOffer(boolean force) throws Exception {
        // Release 2 is on the server, and the update dialog is expected within 20 seconds.
        start(2, force).launch();
        assertTrue(host.until(() -> host.dialog() != null, 20));
        StringBuilder texts = new StringBuilder();
        // Gathers the text of every view in the dialog's window, so the check does not depend on
        // which view holds the message.
        AppHost.texts(host.dialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    @Test
    public void aNewerReleaseOffersTheUpdate() throws Exception {
        String texts = releaseOffer(false);
        assertTrue(texts, texts.contains(app().getString(R.string.action_new_version)));
        // A release that is not forced only offers the update, and the splash stays on top.
        assertTrue(host.top() instanceof StartActivity);
    }

    @Test
    public void declaringAForcedReleaseEndsTheApp() throws Exception {
        String texts = releaseOffer(true);
        assertTrue(texts, texts.contains(app().getString(R.string.action_new_version_force)));
        // Choosing Exit on a forced release finishes every activity, which leaves the host with no
        // top.
        AppHost.click(host.find(app().getString(R.string.action_exit)));
        assertTrue(host.until(() -> host.top() == null, 5));
    }
}
