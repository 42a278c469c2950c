/*
 * Drives the main page's WebActivity after a real login through the splash: loading and titles,
 * links, load errors, alerts, the file chooser, back, session renewal on return, and the page's
 * bridge. The controller is kept so a test can move the activity through its lifecycle. Because
 * Robolectric's WebView loads no pages, the WebView's clients are taken from its shadow and called
 * by hand.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private StubServer server;
    private ActivityController<WebActivity> controller;
    private WebActivity web;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.newProcess(server.httpUrl());
        // The saved account makes the splash log in, so Host.next() gives the main page's intent
        // with its url extra.
        StartUpTest.prefs().edit().putString(C.KEY_LOGIN_ACCOUNT, "13800000001").putString(C.KEY_LOGIN_PASSWD, "lvluo123").commit();
        Host.launch();
        Intent main = Host.next();
        controller = Robolectric.buildActivity(WebActivity.class, main).setup();
        web = controller.get();
        view = Host.webView(web);
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void loggedInTheMainPageLoadsWithTheSessionsCookie() {
        assertEquals(server.httpUrl() + "main.php", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(CookieManager.getInstance().getCookie(server.httpUrl()).contains(App.cookiePhpId));

        // After App's state is reset, opening main.php sends the user back to the splash, while
        // retrievePasswd.php still loads without a login.
        Host.newProcess(server.httpUrl());
        Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", server.httpUrl() + "main.php")).setup();
        assertEquals(LaunchActivity.class.getName(), Host.next().getComponent().getClassName());
        WebActivity retrieve = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", server.httpUrl() + "retrievePasswd.php")).setup().get();
        assertEquals(server.httpUrl() + "retrievePasswd.php", shadowOf(Host.webView(retrieve)).getLastLoadedUrl());
    }

    @Test
    public void aFinishedPageShowsItsTitleAndRefreshLoadsAgain() {
        View progress = web.findViewById(R.id.web_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Robolectric's WebView reports no page title, so a WebView that reports one is passed in,
        // and the activity copies it into its own title.
        client().onPageFinished(new WebView(web) {
            @Override
            public String getTitle() {
                return "绿萝首页";
            }
        }, server.httpUrl() + "main.php");
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(web.findViewById(R.id.swipe_container).isEnabled());
        assertEquals("绿萝首页", web.getTitle().toString());

        // A refresh shows the progress bar again and disables the swipe container while loading.
        web.onRefresh();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(web.findViewById(R.id.swipe_container).isEnabled());
    }

    @Test
    public void linksOfOtherSchemesGoToTheSystem() {
        // Returning false lets the WebView load http links itself, while tel: is handed to the
        // system as an ACTION_VIEW intent.
        assertFalse(client().shouldOverrideUrlLoading(view, server.httpUrl() + "a.php"));
        assertTrue(client().shouldOverrideUrlLoading(view, "tel:10086"));
        Intent tel = Host.next();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:10086", tel.getDataString());
    }

    private WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies. The errors below differ only in that flag.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.httpUrl()); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void aLoadErrorShowsADialogWhoseOkReloads() {
        // Finishing a page first hides the progress bar, so its showing at the end proves the OK
        // button reloaded.
        client().onPageFinished(view, "");
        WebResourceError noHost = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        };
        // An error outside the main frame changes nothing. One in the main frame hides the WebView
        // and shows a dialog whose prompt holds the error's description.
        client().onReceivedError(view, request(false), noHost);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        client().onReceivedError(view, request(true), noHost);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.prompt)).getText().toString().contains("no host"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Runs what the click posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_progress).getVisibility());
    }

    @Test
    public void alertsAndTheFileChooser() {
        // A cancelled result with null data, arriving when no file chooser is waiting, is taken
        // without a crash.
        web.onActivityResult(0, Activity.RESULT_CANCELED, null);
        JsResult result = Shadow.newInstanceOf(JsResult.class);
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "", "你好", result));
        assertEquals("你好", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.prompt)).getText().toString());
        assertTrue(shadowOf(result).wasCancelled());

        // A one-element array lets the lambda store what the callback receives.
        Uri[][] picked = new Uri[1][];
        // The chooser asks for images. A picked image reaches the callback, and a later cancel
        // reaches the same callback too, with null.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> picked[0] = uris, null);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("image/*", chooser.intent.getType());
        Uri image = Uri.parse("content://media/1");
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void backTwiceLeavesTheMainPage() {
        // The first back only shows the press-again toast, and the second finishes the page.
        web.onBackPressed();
        assertEquals(web.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void onReturnAfterTheSessionExpiredItLogsInAgainAndReloads() {
        client().onPageFinished(view, "");
        // A time of zero makes the session look expired, and the emptied cookie shows when a new
        // login has set it again. The wait ends once both are set after onRestart.
        App.sessionLastActiveTime = 0;
        App.cookiePhpId = "";
        controller.pause().stop().restart();
        Host.waitFor(() -> App.sessionLastActiveTime > 0 && !App.cookiePhpId.equals(""));
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_progress).getVisibility());
    }

    @Test
    public void theBridge() throws Exception {
        WebJsInterface bridge = (WebJsInterface) shadowOf(view).getJavascriptInterface("android");
        // Clearing first gives a known empty cache. A 1500-byte file then reads 1.50KB, as in
        // HelpersTest.
        bridge.clearCache();
        assertEquals("0KB", bridge.getCacheSize());
        try (FileOutputStream out = new FileOutputStream(new File(web.getCacheDir(), "page"))) {
            out.write(new byte[1500]);
        }
        assertEquals("1.50KB", bridge.getCacheSize());
        bridge.clearCache();
        assertEquals("0KB", bridge.getCacheSize());

        // Logout removes the saved account and the server's cookies from the WebView, then returns
        // to the splash.
        bridge.logout();
        assertNull(StartUpTest.prefs().getString(C.KEY_LOGIN_ACCOUNT, null));
        assertNull(CookieManager.getInstance().getCookie(server.httpUrl()));
        assertEquals(LaunchActivity.class.getName(), Host.next().getComponent().getClassName());
    }
}
