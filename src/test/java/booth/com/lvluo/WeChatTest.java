/*
 * Covers WeChat login and the pay-id change by handing WXEntryActivity the answer WeChat's SDK
 * would give, with App.wxApiUrl pointed at the shared server. It also checks the WeChat login
 * screen's buttons when WeChat is not installed.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.stub.StubServer;
import booth.com.lvluo.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.newProcess(server.httpUrl());
        App.wxApiUrl = server.httpUrl();
    }

    // WeChat's SDK hands the app the user's answer
    private static void weChatAnswers(WXEntryActivity entry) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // nanoTime keeps each answer's code different from every earlier one in the run.
        resp.code = "code" + System.nanoTime();
        entry.onResp(resp);
    }

    @Test
    public void theAnswerRegistersTheUserWhomTheNextStartLogsIn() throws Exception {
        File apk = new File(Host.app().getPackageCodePath());
        long length = apk.length();
        // Appends the tag ch42 and then its length, 4, written as a two-byte big-endian short, to
        // the end of the installed package file. The account's parentSerial later shows that the
        // app read it.
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.seek(length);
            f.write("ch42".getBytes("utf-8"));
            f.writeShort(4);
        }
        try {
            Host.launch();
            weChatAnswers((WXEntryActivity) Host.start(Host.next()));
        } finally {
            // The file is cut back to its first length even if the launch fails, so other tests
            // see it unchanged.
            try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
                f.setLength(length);
            }
        }
        // The answer registers an account and opens the main page. The saved openid finds that
        // account on the server, and the saved unionid matches it.
        Intent main = Host.next();
        assertEquals(server.httpUrl() + "main.php", main.getStringExtra("url"));
        String openid = StartUpTest.prefs().getString(C.KEY_LOGIN_WXOPENID, null);
        assertEquals("ch42", server.account("openid", openid).path("parentSerial").asText());
        assertEquals(server.account("openid", openid).path("unionid").asText(),
                StartUpTest.prefs().getString(C.KEY_LOGIN_WXUNIONID, null));

        // A fresh launch logs in with the saved WeChat ids alone and goes straight to the main
        // page as that account's user.
        Host.newProcess(server.httpUrl());
        Host.launch();
        assertEquals(WebActivity.class.getName(), Host.next().getComponent().getClassName());
        assertEquals(server.account("openid", openid).path("userId").asText(), App.userId);
    }

    @Test
    public void theBridgesChangeWxPayIdChangesThePayId() {
        StartUpTest.prefs().edit().putString(C.KEY_LOGIN_ACCOUNT, "13800000001").putString(C.KEY_LOGIN_PASSWD, "lvluo123").commit();
        Host.launch();
        // The main page is opened so its WebView carries the android bridge, which is then called
        // as the page's JavaScript would call it.
        Activity web = Host.start(Host.next());
        ((WebJsInterface) shadowOf(Host.webView(web)).getJavascriptInterface("android")).changeWxPayId();
        assertEquals(C.WXAUTH_TYPE_CHANGE_PAYID, App.wxAuthType);

        String before = server.account("userId", "10001").path("payId").asText();
        // A new WXEntryActivity receives the answer, as WeChat's SDK would start it. wxAuthType
        // makes it change the payId of account 10001 and then finish.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        weChatAnswers(entry);
        Host.waitFor(entry::isFinishing);
        String payId = server.account("userId", "10001").path("payId").asText();
        assertTrue(payId.startsWith("o"));
        assertNotEquals(before, payId);
    }

    @Test
    public void theLoginScreensButtons() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        Host.click(entry, "手机登录");
        ShadowActivity.IntentForResult phone = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), phone.intent.getComponent().getClassName());

        Host.click(entry, "微信登录");
        // Robolectric's package manager has no WeChat installed, so the button shows this toast.
        assertEquals("未安装微信，请安装微信！", ShadowToast.getTextOfLatestToast());
        // Resetting means the next check proves a new toast, raised when the login screen returns
        // resultCode_wxLogin.
        ShadowToast.reset();
        shadowOf(entry).receiveResult(phone.intent, C.resultCode_wxLogin, new Intent());
        assertEquals("未安装微信，请安装微信！", ShadowToast.getTextOfLatestToast());
    }
}
