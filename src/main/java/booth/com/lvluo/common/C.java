/*
 * Constants shared across the app: the preferences file name and the keys of stored login values,
 * the server method and parameter names sent by U.ServerMethod and U.Login, the response header
 * names that carry cookies, and request, result and permission codes. The DOMAIN_USAGE values are
 * bit flags tested against App.BaseUrlInfo.usageMask, so one server entry can serve several kinds
 * of call.
 */
package booth.com.lvluo.common;

public class C {
    public static final String PREFS_NAME = "zhuansetting";

    /**
     * Keys into the PREFS_NAME preferences; U.cleanLoginInfo removes the openid, unionid, account
     * and password keys on logout and leaves the others in place.
     */
    public static final String KEY_LOGIN_WXOPENID = "booth.com.flyrain.common.KEY_LOGIN_WXOPENID";
    public static final String KEY_LOGIN_WXUNIONID = "booth.com.flyrain.common.KEY_LOGIN_WXUNIONID";
    public static final String KEY_LOGIN_ACCOUNT = "booth.com.flyrain.common.KEY_LOGIN_ACCOUNT";
    public static final String KEY_LOGIN_PASSWD = "booth.com.flyrain.common.KEY_LOGIN_PASSWD";
    public static final String KEY_FONT_SIZE = "booth.com.flyrain.common.KEY_FONT_SIZE";
    public static final String KEY_BACKUP_DOMAINS = "booth.com.flyrain.common.KEY_BACKUP_DOMAINS";
    public static final String KEY_ADD_QQ_GROUP = "booth.com.flyrain.common.KEY_ADD_QQ_GROUP";



    public static final String ServerMethodLogin = "login";
    public static final String ServerMethodWxLogin = "wxLogin";
    /**
     * Appended to the selected base URL to form the single endpoint that every server method is
     * posted to.
     */
    public static final String ServerMethodBase = "serverMethod_native.php";


    public static final String WxLoginParamActionRegister = "actionRegister";
    public static final String WxLoginParamActionLogin = "actionlogin";
    public static final String WxLoginParamOpenId = "openid";
    public static final String WxLoginParamUnionId = "unionid";
    public static final String WxLoginParamParentSerial = "parentSerial";

    public static final String LoginParamAccount = "mobile"; //登陆时参数,账号
    public static final String LoginParamPasswd = "pass";//登陆时参数,密码

    public static final String appId = "lvluo";
    public static final String reqState = "booth.com.lvluo";


    public static final short MaxMagicStringLength = 64;
    /**
     * Custom response header names, not standard Set-Cookie; U.ServerMethod stores their values in
     * App.cookiePhpId and App.cookieSrvId.
     */
    public static final String COOKIE_PHPSES_ID = "Set-Cookie-PhpId";
    public static final String COOKIE_SERVER_ID = "Set-Cookie-SrvId";


    public static final int resultCode_wxLogin = 70931;
    public static final int requestCode_ChildCode = 60931;

    public static final String wxAuthType = "wxAuthType";

    public static final int WXAUTH_TYPE_LOGIN = 0;
    public static final int WXAUTH_TYPE_CHANGE_PAYID = 1;

    public static final int DOMAIN_USAGE_COMMON = 1;
    public static final int DOMAIN_USAGE_APPCTRLDATA = 2;
    /**
     * Equals 3, so an entry with this mask serves both common and app-control-data calls;
     * addBaseUrls gives this mask to every entry it adds.
     */
    public static final int DOMAIN_USAGE_MASK_ALL= (DOMAIN_USAGE_APPCTRLDATA|DOMAIN_USAGE_COMMON);
    // permission
    public static final int PERM_REQUEST_SD_TEXT_SHARE = 1;
    /**
     * Request codes passed to ActivityCompat.requestPermissions; U.checkAppUpdate uses
     * PERM_REQUEST_SD_DOWNLOAD_APK after leaving the pending URL in App.downloadUrl.
     */
    public static final int PERM_REQUEST_SD_DOWNLOAD_APK = 2;
    public static final int PERM_REQUEST_PS_SHOW_WALL = 3;
    public static final int PERM_REQUEST_SD_SHOW_WALL = 4;
}
