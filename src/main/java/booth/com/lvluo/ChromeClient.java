/*
 * WebView chrome client that declines to handle JavaScript alert, confirm, prompt and
 * before-unload dialogs: every override returns false, so WebView falls back to its own default
 * handling of each dialog.
 */
package booth.com.lvluo;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)  {
        return false;
    }
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return false;
    }
}
