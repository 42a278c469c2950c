/*
 * Gives the page's JavaScript four calls into the app: logging out, reading and clearing the cache
 * size through U, and starting a WeChat authorization. Each call acts on the WebActivity passed in
 * at construction.
 */
package booth.com.lvluo;

import android.webkit.JavascriptInterface;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.common.U;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// The web page's "android" object: the app's own calls that the page reaches.
public class WebJsInterface {
    private WebActivity activity = null;

    public WebJsInterface(WebActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void logout() {
        U.logout(activity);
    }

    @JavascriptInterface
    public String getCacheSize() {
        return U.getTotalCacheSize(activity);
    }

    @JavascriptInterface
    public void clearCache() {
        U.clearAllCache(activity);
    }

    @JavascriptInterface
    public void changeWxPayId() {
        // This is set before the request goes out, so that when WeChat's answer comes back it is
        // handled as a pay-id change rather than a login.
        App.wxAuthType = C.WXAUTH_TYPE_CHANGE_PAYID;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = C.reqState;
        WXAPIFactory.createWXAPI(activity, App.AppId, true).sendReq(req);
    }
}
