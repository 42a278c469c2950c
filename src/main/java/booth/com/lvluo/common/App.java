/*
 * Holds the process-wide mutable state that the U helpers read and write: session and user ids,
 * cookie values captured from server responses, update and download flags, and the shared Volley
 * queues. The BaseUrl table and the UrlSelector cursor form a rotating list of server roots.
 * U.getBaseUrl picks an entry by usage mask, U.changeBaseUrl moves the cursor after repeated
 * failures, and U.addBaseUrls fills free slots at runtime. Nothing here is synchronized.
 */
package booth.com.lvluo.common;

import com.android.volley.RequestQueue;

import org.json.JSONArray;

public class App {
    public static String AppId = "";
    public static String AppSecret = "";
    public static String wxApiUrl = "https://api.weixin.qq.com/"; // WeChat's API address

    /**
     * One server root entry. usageMask is ANDed with a C.DOMAIN_USAGE_* mask to decide which calls
     * may use it. refs counts consecutive failures, and changeBaseUrl moves on once refs reaches
     * weight.
     */
    public static class BaseUrlInfo {
        public int persistent; // 1: persistent
        public int weight;
        public int refs;
        public int usageMask; // 1 common, 2 appCtrlData
        public String url;

        public BaseUrlInfo(int p, int w, int mask, String u) {
            persistent = p;
            weight = w;
            refs = 0;
            usageMask = mask;
            url = u;
        }
    }

    public static JSONArray thirdPackages;
    public static String sId = "";
    public static String userId = "";
    public static String magicString = "";
    public static String cookiePhpKey = "PHPSESSID=";
    public static String cookieSrvKey = "SERVERID=";
    /**
     * Raw cookie values that U.ServerMethod copies from response headers and sends back as-is; an
     * empty string means that cookie is not sent.
     */
    public static String cookieSrvId = "";
    public static String cookiePhpId = "";

    /**
     * 24 hours.
     */
    public static long sessionExpire = 24 * 60 * 60 * 1000;//session timeout time millisecond
    public static long sessionLastActiveTime = 0;//time of the last session activity, millisecond

    /**
     * Index into BaseUrl of the root in use; getBaseUrl and changeBaseUrl advance it and wrap it
     * back to 0.
     */
    public static  int UrlSelector=0;
    /**
     * Slots 0 to 4 start empty, so getBaseUrl skips them until addBaseUrls fills them with
     * non-persistent entries; addBaseUrls never overwrites the persistent entries.
     */
    public static BaseUrlInfo[] BaseUrl = {
            null, // 0
            null, // 1
            null, // 2
            null, // 3
            null, // 4
            new BaseUrlInfo(1,3,C.DOMAIN_USAGE_APPCTRLDATA, "https://p5ctrl.primary.example/appctrl/"), // 5 https
            new BaseUrlInfo(1,1,C.DOMAIN_USAGE_APPCTRLDATA, "https://p5ctrl.backup.example/appctrl/") // 6 https
    };

    public static boolean isApkDownloading = false;
    public static boolean enableYWall = false;
    public static boolean bEnablePluginUpdate=false;
    public static boolean bEnableAppUpdate=false;
    public static String shareAgentPkg="";
    public static int thirdPackageSelector =0;
    public static int wxAuthType=0;


    public static String mainUrl = "main.php";
    public static String retrievePasswdUrl = "retrievePasswd.php";

    public static String downloadUrl;


    public static Params loginParams;

    public static RequestQueue requestQueue;
    public static RequestQueue requestQueueSsl;
}
