/*
 * Follows the splash from a launch to the screen it opens next: with nothing saved, with a right
 * or wrong saved phone login, with the server reporting closed, and with a newer version offered.
 * Tests that change server.settings restore them in finally, because every test in the JVM shares
 * the same server.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.stub.StubServer;
import booth.com.lvluo.wxapi.WXEntryActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.newProcess(server.httpUrl());
    }

    /**
     * Other test classes read and seed saved logins through this same preferences file.
     */
    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void withNothingSavedOpensTheLoginScreenAfterTheSplash() {
        long start = SystemClock.uptimeMillis();
        Activity splash = Host.launch();
        assertEquals(LaunchActivity.class, splash.getClass());
        ArrayList<View> shown = new ArrayList<>();
        splash.getWindow().getDecorView().findViewsWithText(shown, "绿萝", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        Intent next = Host.next();
        // uptimeMillis follows Robolectric's looper clock, which waitFor moves in 100 ms steps, so
        // this shows the splash held for at least 1000 ms of that clock.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        // The backup domain survives startup, and the server's app data fills App and the saved QQ
        // group. A sessionExpire of 86400000 ms is 24 hours.
        assertEquals(server.httpUrl(), prefs().getString(C.KEY_BACKUP_DOMAINS, null));
        assertEquals("wxstub0123456789", App.AppId);
        assertEquals("stubsecret0123456789", App.AppSecret);
        assertEquals(86400000, App.sessionExpire);
        assertEquals("123456789", prefs().getString(C.KEY_ADD_QQ_GROUP, null));
    }

    @Test
    public void withASavedPhoneLoginOpensTheMainPage() {
        prefs().edit().putString(C.KEY_LOGIN_ACCOUNT, "13800000001").putString(C.KEY_LOGIN_PASSWD, "lvluo123").commit();
        Host.launch();
        Intent next = Host.next();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.httpUrl() + "main.php", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("isMain", false));
        // The session cookie from the login has been copied into the WebView's cookie store.
        assertTrue(CookieManager.getInstance().getCookie(server.httpUrl()).contains("PHPSESSID="));
    }

    @Test
    public void withAWrongSavedPasswordShowsTheServersErrorOnTheLoginScreen() {
        prefs().edit().putString(C.KEY_LOGIN_ACCOUNT, "13800000001").putString(C.KEY_LOGIN_PASSWD, "wrong").commit();
        Host.launch();
        Intent next = Host.next();
        // The WeChat login screen shows the server's error while it is being built, so the latest
        // dialog is read with no wait.
        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        Host.start(next);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("登录失败", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("手机号或密码错误", ((TextView) dialog.findViewById(R.id.prompt)).getText().toString());
    }

    @Test
    public void whileTheServerSaysClosedTheSplashAsksAgain() {
        // With open at 0 the splash keeps asking. After 1 s of looper time plus 2.5 s of waitFor
        // rounds, each moving the clock 100 ms, no screen has started. Once open is 1, a later ask
        // reaches the login screen.
        server.settings.put("open", 0);
        try {
            Host.launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            long end = System.currentTimeMillis() + 2500;
            Host.waitFor(() -> System.currentTimeMillis() > end);
            assertNull(shadowOf(Host.app()).peekNextStartedActivity());
            server.settings.put("open", 1);
            assertEquals(WXEntryActivity.class.getName(), Host.next().getComponent().getClassName());
        } finally {
            server.settings.remove("open");
        }
    }

    @Test
    public void aNewerVersionOffersTheUpdate() {
        server.settings.put("Av", "9.9");
        try {
            Activity splash = Host.launch();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            // Agreeing asks for storage permission under PERM_REQUEST_SD_DOWNLOAD_APK. Robolectric
            // does not call back on its own, so the grant and its result are delivered by hand.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
            assertEquals(C.PERM_REQUEST_SD_DOWNLOAD_APK, shadowOf(splash).getLastRequestedPermission().requestCode);

            shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            splash.onRequestPermissionsResult(C.PERM_REQUEST_SD_DOWNLOAD_APK,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            DownloadManager dm = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(server.httpUrl() + "lvluo.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
            // Clearing the queue means next() returns only the installer that the
            // download-complete broadcast starts.
            shadowOf(Host.app()).clearNextStartedActivities();
            Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Intent installer = Host.next();
            assertEquals("application/vnd.android.package-archive", installer.getType());

            Host.newProcess(server.httpUrl());
            splash = Host.launch();
            // The first launch's dialog is still recorded as the latest, so the wait is for a
            // showing dialog rather than any dialog. Declining then finishes the splash.
            Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
            assertTrue(splash.isFinishing());
        } finally {
            // Puts Av back on the shared server for later tests.
            server.settings.put("Av", "1.0");
        }
    }
}
