/*
 * Drives the app for the tests as a user would: one StubServer for the whole JVM, a reset of App's
 * static state that stands for a fresh process, screens built from the intents the app fires, and
 * views tapped by their text. Robolectric queues the screens the app starts. next() takes them one
 * at a time, while waitFor moves the main looper's clock forward and gives background threads real
 * time to finish server calls.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Runs the app as its users do, under Robolectric, against the stand-in server in stubs/.
public class Host {
    /**
     * Created on first use and kept for every later test in the JVM, so any setting a test changes
     * on it stays until that test puts it back.
     */
    private static StubServer server;

    public static StubServer server() throws Exception {
        if (server == null)
            server = new StubServer(0, 0, "stubs/server.p12");
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // a new process: App's statics as they start, the backup domains pointing at baseUrl
    public static void newProcess(String baseUrl) {
        if (App.requestQueue != null) App.requestQueue.stop();
        if (App.requestQueueSsl != null) App.requestQueueSsl.stop();
        App.requestQueue = App.requestQueueSsl = null;
        // Only entries 0 to 4 are cleared. Entries 5 and 6 stay in place, with their refs set back
        // to 0.
        for (int i = 0; i < 5; i++) App.BaseUrl[i] = null;
        App.BaseUrl[5].refs = App.BaseUrl[6].refs = 0;
        App.thirdPackages = null;
        App.loginParams = null;
        App.sessionLastActiveTime = 0;
        App.isApkDownloading = false;
        App.wxAuthType = 0;
        App.magicString = "";
        // commit writes at once, so the next launch reads the value. A null baseUrl removes the
        // key, as putString with null does.
        app().getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(C.KEY_BACKUP_DOMAINS, baseUrl).commit();
    }

    // LaunchActivity through the manifest's launcher entry
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            // The intent must name its component, and an activity class that cannot be found fails
            // the test.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // the WebView that a WebActivity shows
    public static WebView webView(Activity web) {
        ViewGroup swipe = web.findViewById(R.id.swipe_container);
        // Only direct children of swipe_container are searched, and null means none of them is a
        // WebView.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof WebView)
                return (WebView) swipe.getChildAt(i);
        return null;
    }

    // taps the view that shows that text, as a user would
    public static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches views whose text contains the given text, ignoring case. With
        // no match, get(0) throws and the test fails.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, views.get(0).performClick());
    }

    // the next screen that the app starts, waiting for it while the main looper runs
    public static Intent next() {
        // peek leaves the intent queued and get removes it, so each started screen is returned
        // once, oldest first.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time. Each round moves the looper clock 100 ms and
        // sleeps 10 ms, so a 1000 ms delay posted by the app passes after about ten rounds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
