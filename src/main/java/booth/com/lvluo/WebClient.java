/*
 * Drives page loading for WebActivity: it keeps http and https links inside the WebView and hands
 * other schemes to the system as view intents. When a page finishes it hides the progress bar and
 * turns the swipe layout back on after WebActivity.onRefresh disabled it. A main-frame load error
 * hides the WebView and sets loadUrlError. The next onPageFinished then skips showing the page and
 * stamping the session time, and clears the flag. The error dialog's first button calls
 * WebActivity.onRefresh to try again.
 */
package booth.com.lvluo;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import booth.com.lvluo.common.App;

public class WebClient extends WebViewClient {

    private SwipeRefreshLayout swipeLayout = null;
    private ProgressBar progressBar = null;
    private WebActivity activity = null;
    /**
     * Set by onReceivedError, then read and cleared by onPageFinished, so one failed load affects
     * only its own finish handling.
     */
    private boolean loadUrlError = false;

    public WebClient(WebActivity activity, SwipeRefreshLayout swipeLayout, ProgressBar progressBar) {
        this.activity = activity;
        this.swipeLayout = swipeLayout;
        this.progressBar = progressBar;
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Returning false lets the WebView load web links itself; any other scheme is started
            // as a view intent and true is returned, so the link is consumed even when starting
            // the intent throws.
            if (url.startsWith("http:") || url.startsWith("https:"))
                return false;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);

        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            super.onPageFinished(view, url);

            if (loadUrlError) {
                // 无需显示
            } else {
                view.setVisibility(View.VISIBLE);
                // Only successful loads stamp this time, and WebActivity.onRestart compares it
                // with App.sessionExpire.
                App.sessionLastActiveTime = System.currentTimeMillis();
                String t = view.getTitle();
                // A title containing a slash or a dot, such as a bare address, is not copied to
                // the activity title.
                if (!t.contains("/") && !t.contains("."))
                    activity.setTitle(t);
            }

            if (this.progressBar != null)
                this.progressBar.setVisibility(View.GONE);
            if (this.swipeLayout != null)
                this.swipeLayout.setEnabled(true);
        } catch (Exception ex) { }
        loadUrlError = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        final int errCode = error.getErrorCode();
        // Connection failures, timeouts and errors for sub-resources are ignored; only other
        // main-frame errors hide the page and show the retry dialog.
        if (errCode == WebViewClient.ERROR_CONNECT || errCode == WebViewClient.ERROR_TIMEOUT || !request.isForMainFrame())
            return;

        loadUrlError = true;
        view.setVisibility(View.GONE);
        new CustomDialog(activity, R.layout.dlg_prompt,
                new int[]{R.id.btn_yes}, "提示",
                "请检查网络，并按“确定”刷新页面。\n(" + errCode + " " + error.getDescription() + ")")
        {
            @Override
            public void onClick(int btn) {
                if (btn == 0)
                    activity.onRefresh();
            }
        }.show();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Refuse pages whose certificate fails validation
        handler.cancel();
    }

}
