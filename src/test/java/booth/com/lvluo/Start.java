/*
 * A runnable entry rather than a check: it asserts nothing beyond what Host asserts while
 * starting.
 */
package booth.com.lvluo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Starts the app as its users do (README): LaunchActivity through the manifest's launcher entry,
// under Robolectric, against the stand-in server at -Dlvluo.server (else one of its own), with
// -Dlvluo.account and -Dlvluo.password as a saved phone login when given; prints where it gets.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String server = System.getProperty("lvluo.server");
        if (server == null)
            server = Host.server().httpUrl();
        // Both the saved backup domain and App.wxApiUrl point at the chosen server.
        Host.newProcess(server);
        App.wxApiUrl = server;
        if (System.getProperty("lvluo.account") != null)
            StartUpTest.prefs().edit().putString(C.KEY_LOGIN_ACCOUNT, System.getProperty("lvluo.account"))
                    .putString(C.KEY_LOGIN_PASSWD, System.getProperty("lvluo.password", "")).commit();
        Host.launch();
        // Whatever screen the splash starts is built and shown, so its page load or dialog runs.
        Activity screen = Host.start(Host.next());
        System.out.println("screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        // A WebActivity reports the URL its WebView last loaded. Any other screen reports the
        // title and prompt of the latest dialog, if one was shown.
        if (screen instanceof WebActivity)
            System.out.println("main page: " + shadowOf(Host.webView(screen)).getLastLoadedUrl());
        else if (ShadowDialog.getLatestDialog() != null)
            System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText()
                    + " / " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.prompt)).getText());
    }
}
