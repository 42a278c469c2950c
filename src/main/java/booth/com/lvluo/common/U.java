/*
 * Static helpers built around one form POST to the server. ServerMethod picks a base URL from
 * App.BaseUrl by usage, sends the method name and JSON params through a lazily created shared
 * Volley queue, attaches the stored session cookies and captures new ones. Each reply either
 * clears the failure count of the current URL or counts a failure, which may rotate to the next
 * URL. Login builds on it: it stores the session id, user id and package list in App and copies
 * the cookies into the WebView cookie store. The remaining helpers handle logout, cache size and
 * clearing, APK download and install, and update prompts.
 */
package booth.com.lvluo.common;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import booth.com.lvluo.CustomDialog;
import booth.com.lvluo.LaunchActivity;
import booth.com.lvluo.R;
import booth.com.lvluo.SslHurlStack;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class U {

    private static final String Tag = "U";

    /**
     * Callback for ServerMethod; Volley delivers replies to it on the main thread by default.
     */
    public interface ServerMethodHandler {
        void onSuc(JSONObject data);

        void onErr(String err);
    }

    /**
     * The body is form-encoded with two fields: method, and params as JSON text. Only
     * getAppCtrlData is routed to entries with the app-control-data bit; every other method needs
     * the common bit. Separate queues are kept for https, using SslHurlStack, and for plain http,
     * each created once and reused.
     */
    public static void ServerMethod(final Context context, final String method, JSONObject params, final ServerMethodHandler handler) {
        try {
            final Map<String, String> postData = new HashMap<>();
            postData.put("method", method);
            postData.put("params", params.toString());
            // If no entry matches the mask, getBaseUrl returns null and startsWith throws; the
            // outer catch then reports it through handler.onErr.
            String baseUrl = getBaseUrl(method.equals("getAppCtrlData") ? C.DOMAIN_USAGE_APPCTRLDATA : C.DOMAIN_USAGE_COMMON);
            boolean isHttps = baseUrl.startsWith("https:");
            if (isHttps) {
                if (App.requestQueueSsl == null)
                    App.requestQueueSsl = Volley.newRequestQueue(context, new SslHurlStack(context));
            } else {
                if (App.requestQueue == null)
                    App.requestQueue = Volley.newRequestQueue(context, new HurlStack());
            }

            final StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + C.ServerMethodBase, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsoData = new JSONObject(response);

                        // Any nonzero suc counts as a transport success even if the payload
                        // carries an error. Only suc equal to 0, text that is not JSON, or a
                        // missing suc field (getInt throws) count against the current base URL.
                        int suc = jsoData.getInt("suc");
                        if (suc != 0)  // not request err
                        {
                            // Clearing refs on success means weight counts consecutive failures,
                            // not total failures.
                            resetBaseUrl();
                            handler.onSuc(jsoData);
                        } else {
                            changeBaseUrl(context);
                            handler.onErr("response json error");
                        }
                    } catch (JSONException err) {
                        changeBaseUrl(context);
                        handler.onErr(err.getMessage());
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors, timeouts and HTTP error statuses all arrive here and count
                    // as a failure of the current base URL.
                    changeBaseUrl(context);
                    handler.onErr(error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return postData;
                }

                // Joins the stored ids into one Cookie header; with both set it becomes "<phpId>;
                // <srvId>", and it is appended to any Cookie header already present. With neither
                // set the headers are returned unchanged.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> ret = super.getHeaders();
                    String cookie = "";
                    if (!App.cookiePhpId.equals(""))
                        cookie = App.cookiePhpId;
                    if (!App.cookieSrvId.equals("")) {
                        if (cookie.equals(""))
                            cookie = App.cookieSrvId;
                        else
                            cookie += "; " + App.cookieSrvId;
                    }
                    if (cookie.equals(""))
                        return ret;
                    // Volley's default header map is an immutable empty map, so it is replaced
                    // with a new HashMap before any put.
                    if (ret == null || ret.equals(Collections.emptyMap())) {
                        ret = new HashMap<>();
                    }
                    if (ret.containsKey("Cookie"))
                        ret.put("Cookie", ret.get("Cookie") + "; " + cookie);
                    else
                        ret.put("Cookie", cookie);
                    return ret;
                }

                // Runs on a Volley network thread before delivery, so the App cookie fields are
                // updated from a background thread before onResponse runs; a missing header leaves
                // the previous value.
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    try {
                        if (response.headers.containsKey(C.COOKIE_SERVER_ID))
                            App.cookieSrvId = response.headers.get(C.COOKIE_SERVER_ID);
                        if (response.headers.containsKey(C.COOKIE_PHPSES_ID))
                            App.cookiePhpId = response.headers.get(C.COOKIE_PHPSES_ID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.parseNetworkResponse(response);
                }
            };

            // Add the request to the RequestQueue.
            if (isHttps)
                App.requestQueueSsl.add(stringRequest);
            else
                App.requestQueue.add(stringRequest);
        } catch (Exception e) {
            handler.onErr(e.getMessage());
        }
    }

    /**
     * Params overload: builds a JSONObject from the map, and a failure there goes to handler.onErr
     * instead of escaping to the caller.
     */
    public static void ServerMethod(final Context context, final String method, final Params params, final ServerMethodHandler handler) {
        try {
            JSONObject jsoParams = new JSONObject(params.getMap());
            ServerMethod(context, method, jsoParams, handler);
        } catch (Exception e) {
            handler.onErr(e.getMessage());
        }
    }

    /**
     * commit writes synchronously, so the keys are already gone when logout relaunches the app.
     */
    public static void cleanLoginInfo(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(C.KEY_LOGIN_WXOPENID);
        editor.remove(C.KEY_LOGIN_WXUNIONID);
        editor.remove(C.KEY_LOGIN_ACCOUNT);
        editor.remove(C.KEY_LOGIN_PASSWD);
        editor.commit();
    }

    /**
     * Reads two bytes from startPos as a little-endian signed short: bytes 0x34 then 0x12 give
     * 0x1234, which is 4660. Throws ArrayIndexOutOfBoundsException when startPos + 1 is past the
     * end.
     */
    public static short stream2Short(byte[] data, int startPos) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data[startPos]);
        buffer.put(data[startPos + 1]);
        return buffer.getShort(0);
    }

    /**
     * Turns one code point into a String; a code point above 0xFFFF, such as 0x10000, gives a
     * surrogate pair of two chars.
     */
    public static String emoji(int unicode) {
        return String.valueOf(Character.toChars(unicode));
    }

    /**
     * Clears every WebView cookie. Lollipop and later use removeAllCookies and flush; older
     * versions go through CookieSyncManager. The App cookie fields are left as they are, so
     * ServerMethod keeps sending them until a response overwrites them.
     */
    public static void removeCookie(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();

        }
    }

    /**
     * Sets both session cookies on the current common base URL, so WebView requests to that root
     * carry the same session as native calls. getBaseUrl may move App.UrlSelector as a side
     * effect.
     */
    public static void setAppCookie(CookieManager cookieManager) {
        if (!App.cookiePhpId.equals(""))
            cookieManager.setCookie(getBaseUrl(C.DOMAIN_USAGE_COMMON), App.cookiePhpId);
        if (!App.cookieSrvId.equals(""))
            cookieManager.setCookie(getBaseUrl(C.DOMAIN_USAGE_COMMON), App.cookieSrvId);
    }

    /**
     * Uses the same version split as removeCookie: flush on Lollipop and later, CookieSyncManager
     * sync before that.
     */
    public static void setCookie(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();

            setAppCookie(cookieManager);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();

            setAppCookie(cookieManager);
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();

        }
    }

    /**
     * onErr gets the server's error code and an optional comment, or "" if none. onUnknownErr
     * covers transport failures and replies without the expected fields.
     */
    public interface LoginHandler {
        void onSuc(JSONObject data);

        void onErr(String err, String info);

        void onUnknownErr(String err);
    }

    /**
     * Adds appVer and, when the package named by App.shareAgentPkg is installed, pluginVer to
     * params; a failed lookup only skips that field. A reply counts as a login only when its data
     * field has both sId and userId.
     */
    public static void Login(final Context context, String method, final JSONObject params, final LoginHandler handler) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            params.put("appVer", info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(App.shareAgentPkg, PackageManager.GET_META_DATA);
            params.put("pluginVer", info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerMethod(context, method, params, new ServerMethodHandler() {
            @Override
            public void onSuc(JSONObject resp) {
                try {
                    // data is read as a string and parsed a second time, so the login fields sit
                    // one level below the top-level reply.
                    JSONObject data = new JSONObject(resp.getString("data"));
                    if (data.has("sId") && data.has("userId")) {
                        // Starts the session clock that App.sessionExpire is measured against.
                        App.sessionLastActiveTime = System.currentTimeMillis();
                        App.sId = data.getString("sId");
                        App.userId = data.getString("userId");
                        // getJSONArray throws when pkgs is missing. The catch then reports
                        // onUnknownErr, although sId and userId have already been stored in App.
                        JSONArray pkgs = data.getJSONArray("pkgs");
                        // An empty array leaves the previous App.thirdPackages in place.
                        if (pkgs != null && pkgs.length() > 0) {
                            App.thirdPackages = pkgs;
                        }
                        setCookie(context);
                        // The handler receives the request params, now with version fields added,
                        // not the server reply.
                        handler.onSuc(params);
                    } else if (data.has("error")) {
                        String info = "";
                        if (data.has("comment"))
                            info = data.getString("comment");
                        handler.onErr(data.getString("error"), info);
                    } else {
                        handler.onUnknownErr("");
                    }
                } catch (Exception err) {
                    handler.onUnknownErr("");
                }
            }

            @Override
            public void onErr(String err) {
                handler.onUnknownErr(err);
            }
        });
    }

    /**
     * Params overload: a failure while converting the map is reported as onUnknownErr.
     */
    public static void Login(final Context context, final String method, final Params params, final U.LoginHandler handler) {
        try {
            JSONObject jsoParams = new JSONObject(params.getMap());
            Login(context, method, jsoParams, handler);
        } catch (Exception e) {
            handler.onUnknownErr(e.getMessage());
        }
    }

    /**
     * Splits a comma-separated list and puts each non-empty URL, with weight 1 and both usage
     * bits, into the next slot scanning up from 0 that is empty or non-persistent. With the
     * default table, "a,,b" puts a in slot 0 and b in slot 1. Once no slot is left, the remaining
     * URLs are dropped. Slots past the last one filled keep any earlier entries.
     */
    public static void addBaseUrls(String baseUrls) {
        if (baseUrls == null || baseUrls.equals("")) return;
        int sel = 0;
        String[] urls = null;
        if (baseUrls.contains(","))
            urls = baseUrls.split(",");
        else
            urls = new String[]{baseUrls};
        for (int i = 0; i < urls.length; i++) {
            if (urls[i].equals(""))
                continue;
            // take the next slot that is empty or not persistent
            for (; sel < App.BaseUrl.length; sel++) {
                if (App.BaseUrl[sel] == null || App.BaseUrl[sel].persistent == 0) {
                    App.BaseUrl[sel] = new App.BaseUrlInfo(0, 1, C.DOMAIN_USAGE_MASK_ALL, urls[i]);
                    // Moves past the slot just filled, so the next URL cannot overwrite it.
                    sel++;
                    break;
                }
            }
            if (sel >= App.BaseUrl.length)
                break;   //no free slot left
        }
    }

    /**
     * Starts at UrlSelector and walks at most one full lap, wrapping to 0, and leaves UrlSelector
     * on the entry it returns so later reset and change calls act on it. With the default table
     * and UrlSelector at 0, mask 2 stops at slot 5. Mask 1 matches nothing: after seven steps
     * UrlSelector is back at 0 and the method returns null.
     */
    public static String getBaseUrl(int mask) {
        for (int i = 0; i < App.BaseUrl.length; i++) {
            if (App.BaseUrl[App.UrlSelector] != null &&
                    App.BaseUrl[App.UrlSelector].url != null &&
                    (App.BaseUrl[App.UrlSelector].usageMask & mask) != 0)
                return App.BaseUrl[App.UrlSelector].url;
            App.UrlSelector++;
            if (App.UrlSelector >= App.BaseUrl.length)
                App.UrlSelector = 0;
        }
        return null;
    }

    /**
     * Clears the failure count of whichever entry UrlSelector points to when the reply arrives.
     */
    public static void resetBaseUrl() {
        App.BaseUrl[App.UrlSelector].refs = 0;
    }

    /**
     * Counts a failure on the current entry and rotates only when refs reaches weight. Slot 5,
     * with weight 3, rotates on the third consecutive failure; weight 1 rotates on every failure.
     * The loop skips empty slots, and stepping past the last slot wraps to 0. getBaseUrl then
     * skips entries that are empty or have the wrong usage bit.
     */
    public static void changeBaseUrl(Context context) {
        App.BaseUrl[App.UrlSelector].refs++;
        if (App.BaseUrl[App.UrlSelector].refs < App.BaseUrl[App.UrlSelector].weight)
            return;
        App.BaseUrl[App.UrlSelector].refs = 0;
        Log.d(Tag, "Change base url from: " + App.BaseUrl[App.UrlSelector].url);
        do {
            App.UrlSelector += 1;
        } while (App.UrlSelector < App.BaseUrl.length && App.BaseUrl[App.UrlSelector] == null);
        if (App.UrlSelector >= App.BaseUrl.length)
            App.UrlSelector = 0;
    }

    /**
     * Downloads an APK into the public Downloads folder with DownloadManager and opens the package
     * installer when a download completes. App.isApkDownloading turns away a second request with a
     * toast until the completion broadcast arrives. The file name is everything after the last
     * slash, so ".../app.apk" gives "app.apk".
     */
    public static void apkDownloadInstall(final Activity context, String downloadUrl) {
        try {
            if (App.isApkDownloading) {
                Toast.makeText(context, "下载中，请耐心等待...", Toast.LENGTH_LONG).show();
                return;
            }

            final String fn = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
            final File dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fn);
            // Removes an older file of the same name, so the installer opens the fresh download at
            // that path.
            if (dstFile.exists())
                dstFile.delete();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setDescription(fn);
            request.setTitle(fn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
            Toast.makeText(context, "正在下载（可在系统通知栏中查看）...", Toast.LENGTH_LONG).show();
            // Reacts to the first download-complete broadcast it receives, clears the busy flag
            // and unregisters itself, so it runs once per download.
            final BroadcastReceiver recv = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    try {
                        App.isApkDownloading = false;
                        ctxt.unregisterReceiver(this);
                        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                        Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                                fn)), "application/vnd.android.package-archive")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctxt.startActivity(promptInstall);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Registered on the application context, so it stays active after the calling Activity
            // finishes.
            context.getApplicationContext().registerReceiver(recv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
// get download service and enqueue file
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            App.isApkDownloading = true;
            manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK drops every existing activity of the task and starts over at
     * LaunchActivity.
     */
    public static void ReLaunchApp(final Context context) {
        Intent intent = new Intent(context.getApplicationContext(), LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the update dialog and returns true only when App.bEnableAppUpdate is set and verNo,
     * read as a float, is greater than the installed versionName. Versions compare as floats, so
     * "1.10" counts as lower than "1.9", and a name like "1.2.3" fails to parse. Any exception is
     * swallowed and returns false.
     */
    public static boolean checkAppUpdate(final Activity activity, String verNo, final String downloadUrl) {
        boolean ret = false;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (App.bEnableAppUpdate && Float.parseFloat(verNo) > Float.parseFloat(info.versionName)) {
                (new CustomDialog(activity, R.layout.dlg_update_app, new int[]{R.id.btn_yes, R.id.btn_no}) {
                    @Override
                    public void onClick(int controlId) {
                        switch (controlId) {
                            case R.id.btn_yes: {
                                App.downloadUrl = downloadUrl;
                                // On Android 6 and later without storage write permission, the URL
                                // stays in App.downloadUrl and the download waits for the
                                // permission result.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            C.PERM_REQUEST_SD_DOWNLOAD_APK);
                                    return;
                                }
                                U.apkDownloadInstall(activity, App.downloadUrl);
                                break;
                            }
                            case R.id.btn_no:
                                // Declining the update closes the calling activity.
                                activity.finish();
                                break;
                        }
                    }
                }).show();
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Sums file lengths recursively. listFiles gives null for a missing, unreadable or
     * non-directory path, and the caught exception makes that level add 0. A null dir also gives
     * 0.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        try {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getFolderSize(files[i]);
                } else {
                    size += files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Steps by 1000, not 1024, and rounds half up to two places. 999 bytes gives "0KB", 1500 gives
     * "1.50KB", and 2,500,000 gives "2.50MB".
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1000;
        if (kiloByte < 1) {
            return "0KB";
        }
        double megaByte = kiloByte / 1000;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1000;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1000;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    /**
     * Adds the external cache only when external storage is mounted; if getExternalCacheDir is
     * null, getFolderSize adds 0 for it.
     */
    public static String getTotalCacheSize(Context context) {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }

        return getFormatSize(cacheSize);
    }

    /**
     * deleteDir removes the cache directories themselves as well as their contents.
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * Depth-first delete that stops at the first child it cannot delete and returns false, leaving
     * the remaining entries. A plain file is deleted directly, and null returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; children != null && i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Failures while clearing login keys or cookies are ignored, so the app is relaunched in every
     * case.
     */
    public static void logout(Context context) {
        try {
            cleanLoginInfo(context);
            removeCookie(context);
        } catch (Exception e) {
        }
        ReLaunchApp(context);
    }

}
