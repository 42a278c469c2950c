/*
 * Calls U.ServerMethod directly and checks what it keeps in App: the session cookies it sends
 * back, the move to the next base URL after failures, and HTTPS answered only by the server whose
 * certificate the app accepts. setUp removes the saved domains, so every test sets its own base
 * URLs.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.common.Params;
import booth.com.lvluo.common.U;
import booth.com.lvluo.stub.StubServer;
import booth.com.lvluo.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {
    private StubServer server;
    private String answer;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.newProcess(null);
    }

    // one call of U.ServerMethod, its answer's data or "error"
    private String call(String method, Params params) {
        // Clearing the answer first means the wait below ends only when this call's onSuc or onErr
        // runs. optString gives an empty string for a missing data field, which still ends the
        // wait.
        answer = null;
        U.ServerMethod(Host.app(), method, params, new U.ServerMethodHandler() {
            @Override
            public void onSuc(JSONObject data) {
                answer = data.optString("data");
            }

            @Override
            public void onErr(String err) {
                answer = "error";
            }
        });
        Host.waitFor(() -> answer != null);
        return answer;
    }

    @Test
    public void theServersCookiesAreSentBack() {
        U.addBaseUrls(server.httpUrl());
        assertTrue(call("login", new Params().add("mobile", "13800000001").add("pass", "lvluo123")).contains("10001"));
        assertTrue(App.cookiePhpId.startsWith("PHPSESSID="));
        assertEquals("SERVERID=stub", App.cookieSrvId);
        // This call changes the logged-in account, so its success shows that the session cookies
        // from the login went back with it.
        assertTrue(call("changeWxPayId", new Params().add("openid", "oPay")).contains("oPay"));
        assertEquals("oPay", server.account("userId", "10001").path("payId").asText());
    }

    @Test
    public void aFailingBaseUrlChangesAfterItsWeight() {
        // The second argument acts as the entry's weight. With 2, the first failure keeps
        // UrlSelector at 0, the second moves it to 1, and the third call then succeeds there.
        App.BaseUrl[0] = new App.BaseUrlInfo(0, 2, C.DOMAIN_USAGE_MASK_ALL, "http://127.0.0.1:9/");
        App.BaseUrl[1] = new App.BaseUrlInfo(0, 1, C.DOMAIN_USAGE_MASK_ALL, server.httpUrl());
        assertEquals("error", call("getAppData", new Params()));
        assertEquals(0, App.UrlSelector);
        assertEquals("error", call("getAppData", new Params()));
        assertEquals(1, App.UrlSelector);
        assertTrue(call("getAppData", new Params()).contains("wxstub0123456789"));
    }

    @Test
    public void httpsIsTrustedOnlyThroughTheAppsCertificate() throws Exception {
        // Reaching the WeChat login screen over HTTPS shows the startup calls went through
        // requestQueueSsl alone, leaving requestQueue null.
        Host.newProcess(server.httpsUrl());
        Host.launch();
        assertEquals(WXEntryActivity.class.getName(), Host.next().getComponent().getClassName());
        assertNull(App.requestQueue);
        assertEquals("wxstub0123456789", App.AppId);

        // The same server code with a different certificate file. One failure at weight 1 moves
        // the selector to the second entry.
        StubServer other = new StubServer(0, 0, "stubs/other.p12");
        try {
            App.UrlSelector = 0;
            App.BaseUrl[0] = new App.BaseUrlInfo(0, 1, C.DOMAIN_USAGE_MASK_ALL, other.httpsUrl());
            App.BaseUrl[1] = new App.BaseUrlInfo(0, 1, C.DOMAIN_USAGE_MASK_ALL, server.httpsUrl());
            assertEquals("error", call("getAppData", new Params()));
            assertEquals(1, App.UrlSelector);
        } finally {
            other.stop();
        }
    }
}
