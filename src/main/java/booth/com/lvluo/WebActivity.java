/*
 * Hosts one web page in a WebView placed inside a pull-to-refresh layout. The start address and
 * flags come from the launching intent or from saved state. onCreate builds and configures the
 * WebView, adds a JavaScript bridge, a chrome client for image picking and alerts, and a
 * WebClient, then calls onRefresh to load the page. onRefresh is the only loading path: it
 * disables the swipe gesture and shows the progress bar, and WebClient turns them back when the
 * page finishes. On restart an expired session logs in again before reloading, and on the main
 * page two back presses within two seconds are needed to leave.
 */
package booth.com.lvluo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.common.U;

import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String Tag = "WebActivity";
    private Context mContext = null;
    /**
     * When true, onBackPressed asks for a second press before closing; backKeyPressCount counts
     * the presses and mHandler resets it to zero 2000 ms after the first one.
     */
    private boolean isMainPage = false;
    private int backKeyPressCount = 0;

    /**
     * refreshAlways reloads the page on every onRestart while the session is still valid;
     * noRefresh keeps the swipe layout away from WebClient and lets long presses reach the
     * WebView.
     */
    private boolean refreshAlways = false;
    private boolean noRefresh = false;

    private SwipeRefreshLayout swipeLayout = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    /**
     * The only address onRefresh loads; links followed inside the WebView do not change it, so a
     * refresh always returns to this page.
     */
    public String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_web);

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(
                R.color.app_bg_red, R.color.app_bg_red, R.color.app_bg_red,
                R.color.app_bg_red, R.color.app_bg_red, R.color.app_bg_red,
                R.color.app_bg_red);

        if (savedInstanceState != null) {
            // Activity重启了，在这里重新获取之前保存的状态参数
            refreshAlways = savedInstanceState.getBoolean("refreshAlways");
            noRefresh = savedInstanceState.getBoolean("noRefresh");
            isMainPage = savedInstanceState.getBoolean("isMainPage");
            url = savedInstanceState.getString("url");
        } else {
            // Activity正常启动，获取从intent传来的参数
            Intent intent = getIntent();
            refreshAlways = intent.getBooleanExtra("refreshAlways", false);
            noRefresh = intent.getBooleanExtra("noRefresh", false);
            url = intent.getStringExtra("url");
            isMainPage = intent.getBooleanExtra("isMain", false);
        }
        // When neither the intent nor saved state gives an address, the common domain base plus
        // App.mainUrl is used, so url is never null when onRefresh calls url.contains.
        if (url == null)
            url = U.getBaseUrl(C.DOMAIN_USAGE_COMMON) + App.mainUrl;

        // Built with the application context and added in code; onDestroy detaches, blanks and
        // destroys this same instance.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.addView(webView);

        progressBar = findViewById(R.id.web_progress);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so text selection and context menus are
                // suppressed unless noRefresh is set.
                return !noRefresh;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed mode:同时加载http和https的内容
            // Compatibility mode:尽可能的兼容http
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // With JavaScript enabled above, any page loaded here can reach the WebJsInterface methods
        // through the global object named android.
        webView.addJavascriptInterface(new WebJsInterface(this), "android");
        webView.setWebChromeClient(new ChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Ignores the page's accept types and always opens an image picker with request
                // code 0; the callback is kept for onActivityResult to answer, and returning true
                // tells the WebView the chooser is being handled here.
                try {
                    Intent picChooser = new Intent(Intent.ACTION_GET_CONTENT, null);
                    picChooser.setType("image/*");
                    startActivityForResult(picChooser, 0);
                    mFilePathCallback = filePathCallback;
                } catch (Exception ignore) {}
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the message in the app's own dialog, then cancels the JsResult at once, so
                // the script continues without waiting for the user to press the button.
                if (message != null) {
                    new CustomDialog(mContext, R.layout.dlg_prompt,
                            new int[]{R.id.btn_yes}, "提示", message) {
                        @Override
                        public void onClick(int btn) { }
                    }.show();
                }
                result.cancel();
                return true;
            }
        });
        // Passing null means WebClient never turns the swipe layout back on, so with noRefresh the
        // pull gesture stays disabled after onRefresh turns it off.
        if (!noRefresh) {
            webView.setWebViewClient(new WebClient(this, swipeLayout, progressBar));
        } else {
            webView.setWebViewClient(new WebClient(this, null, progressBar));
        }

        // The first load takes the same path as a pull-to-refresh, including the thirdPackages
        // check.
        onRefresh();
    }

    /**
     * Holds the WebView's file-chooser callback between onShowFileChooser and onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFilePathCallback == null)
            return;
        // A non-OK result, including the user backing out, answers null and closes the page's
        // chooser; a pick sends a one-element array whose element is null when no data came back.
        if (resultCode != RESULT_OK) {
            mFilePathCallback.onReceiveValue(null);
        } else {
            try {
                Uri mUri = (data == null) ? null : data.getData();
                mFilePathCallback.onReceiveValue(new Uri[]{mUri});
            } catch (Exception e) {
                mFilePathCallback.onReceiveValue(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // Writes the same four keys that onCreate and onRestoreInstanceState read back, so a
        // recreated activity loads the same address with the same flags.
        savedState.putBoolean("refreshAlways", refreshAlways);
        savedState.putBoolean("noRefresh", noRefresh);
        savedState.putBoolean("isMainPage", isMainPage);
        savedState.putString("url", url);
        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        refreshAlways = savedState.getBoolean("refreshAlways");
        noRefresh = savedState.getBoolean("noRefresh");
        isMainPage = savedState.getBoolean("isMainPage");
        url = savedState.getString("url");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to the action that asked for the permission; only the first grant
        // result is checked, and an empty result array counts as denied.
        switch (requestCode) {
            case C.PERM_REQUEST_SD_TEXT_SHARE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new CustomDialog(this, R.layout.dlg_prompt, new int[]{R.id.btn_yes}, "提示", "需要重新操作，请重新操作。") {
                        @Override
                        public void onClick(int btn) { }
                    }.show();
                } else {
                    new CustomDialog(this, R.layout.dlg_prompt, new int[]{R.id.btn_yes}, "提示", "请选择允许访问SD卡，或打开手机“设置”>“应用管理”>“本应用”>“权限”并启用存储权限，然后重新操作。") {
                        @Override
                        public void onClick(int btn) { }
                    }.show();
                }
                break;
            case C.PERM_REQUEST_SD_DOWNLOAD_APK:
                // A grant resumes the APK download from App.downloadUrl directly, whereas a grant
                // for text sharing only asks the user to repeat the action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    U.apkDownloadInstall(this, App.downloadUrl);
                else {
                    new CustomDialog(this, R.layout.dlg_prompt, new int[]{R.id.btn_yes}, "提示", "请选择允许访问SD卡，或打开手机“设置”>“应用管理”>“本应用”>“权限”并启用存储权限，然后重新操作。") {
                        @Override
                        public void onClick(int btn) {
                        }
                    }.show();
                }
                break;
            case C.PERM_REQUEST_PS_SHOW_WALL:
                // A two-step chain: after the phone-state grant, storage is requested under
                // C.PERM_REQUEST_SD_SHOW_WALL if it is still missing, and that answer arrives in
                // the next case; showYWall runs only once both permissions are held.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, C.PERM_REQUEST_SD_SHOW_WALL);
                    else
                        showYWall();
                } else {
                    new CustomDialog(this, R.layout.dlg_prompt, new int[]{R.id.btn_yes}, "提示", "请选择允许访问电话状态，或打开手机“设置”>“应用管理”>“本应用”>“权限”并启用电话状态权限，然后重新操作。") {
                        @Override
                        public void onClick(int btn) {
                        }
                    }.show();
                }
                break;
            case C.PERM_REQUEST_SD_SHOW_WALL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showYWall();
                } else {
                    new CustomDialog(this, R.layout.dlg_prompt, new int[]{R.id.btn_yes}, "提示", "请选择允许访问SD卡，或打开手机“设置”>“应用管理”>“本应用”>“权限”并启用存储权限，然后重新操作。") {
                        @Override
                        public void onClick(int btn) { }
                    }.show();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A null App.thirdPackages relaunches the app instead of loading, except when the address
        // contains App.retrievePasswdUrl, which still loads without it.
        if (App.thirdPackages == null && !url.contains(App.retrievePasswdUrl)) {
            U.ReLaunchApp(this);
            return;
        }

        // Clears any spinner left by the pull gesture and blocks further pulls until
        // WebClient.onPageFinished turns the layout back on, so a second refresh cannot start
        // during a load.
        swipeLayout.setRefreshing(false);
        swipeLayout.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        webView.loadUrl(url);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Measured from App.sessionLastActiveTime, which WebClient stamps on each successful page
        // finish; for example, with sessionExpire 1800000 and the last finish 1860000 ms ago,
        // 1860000 >= 1800000, so a login runs before the reload.
        if (System.currentTimeMillis() - App.sessionLastActiveTime >= App.sessionExpire) {
            LoginAndRefresh();
        } else if (refreshAlways){
            onRefresh();
        }
    }

    /**
     * Replays the stored login with its saved method and params and reloads on success; missing
     * login data, packages or base URL, or any login error, relaunches the app instead.
     */
    void LoginAndRefresh() {
        if (App.loginParams == null || App.thirdPackages == null || App.BaseUrl == null || App.BaseUrl[0] == null) {
            U.ReLaunchApp(this);
            return;
        }

        String method = (String)App.loginParams.getMap().get("method");
        JSONObject params = (JSONObject)App.loginParams.getMap().get("params");
        U.Login(this, method, params, new U.LoginHandler() {
            @Override
            public void onSuc(JSONObject object) {
                onRefresh();
            }

            @Override
            public void onErr(String errTitle, String errContent) { U.ReLaunchApp(WebActivity.this); }

            @Override
            public void onUnknownErr(String errMsg) { U.ReLaunchApp(WebActivity.this); }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the main page the first press only shows a toast, counts itself and schedules a reset
        // after 2000 ms; a second press before the reset closes the activity, and one after it
        // starts the cycle again.
        if (!isMainPage)
            super.onBackPressed();
        else {
            if (backKeyPressCount >= 1) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
                backKeyPressCount++;

                Message msg = mHandler.obtainMessage(MSG_BACK_KEY_PRESSED);
                mHandler.sendMessageDelayed(msg, 2000);
            }
        }
    }

    /**
     * Created during construction on the main thread, so the delayed reset runs on the UI thread,
     * the same thread as onBackPressed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BACK_KEY_PRESSED) {
                backKeyPressCount = 0;
            }
        }
    };

    private static final int MSG_BACK_KEY_PRESSED = 1;

    @Override
    protected void onDestroy() {
        // Detaches the WebView, loads a blank page to stop the current one, then destroys it; the
        // try keeps a failure here from skipping super.onDestroy.
        try {
            swipeLayout.removeView(webView);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    public void showYWall() {
        if (!App.enableYWall) {
            return;
        }
    }

    @Override
    public void onClick(View v) {
    }

}
