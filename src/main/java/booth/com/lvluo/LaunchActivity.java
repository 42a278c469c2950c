/*
 * Splash screen that starts the app: it resets shared App state, restores saved backup domains and
 * reads a string appended to the end of the APK, then runs a chain of server calls driven by
 * mHandler. getAppCtrlData, getAppData and Login run strictly in sequence, each posting a message
 * that starts the next, while a delayed message keeps the splash up for at least one second.
 * taskFinishedCount counts these four completions, and launchApp fires when it reaches TASK_COUNT,
 * opening the main web page after a successful login or the WeChat entry screen otherwise.
 */
package booth.com.lvluo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.common.Params;
import booth.com.lvluo.common.U;
import booth.com.lvluo.wxapi.WXEntryActivity;

import java.io.RandomAccessFile;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity{
    private Activity mContext = null;
    private static final String Tag = "LaunchActivity";
    private static final int MSG_ANIMATION_COMPLETED = 1;
    private static final int MSG_LOGIN_COMPLETED = 2;
    private static final int MSG_GET_APPDATA_COMPLETED = 3;
    private static final int MSG_GET_APPDATA_ERROR  = 4;
    private static final int MSG_GET_APPCTRLDATA_COMPLETED = 5;
    private static final int MSG_GET_APPCTRLDATA_ERROR  = 6;
    /**
     * Counts the splash delay, control-data success, app-data success and login completion.
     * Because ctrl, data and login run in order, the count reaches 4 on whichever of the splash or
     * login messages arrives last; e.g. ctrl=1, data=2, splash=3, login=4 launches from the login
     * case.
     */
    private static final int TASK_COUNT = 4;
    private int taskFinishedCount = 0;
    private static final int DEST_MAIN = 100;
    private static final int DEST_ARTICLE = 101;
    /**
     * Starts as DEST_MAIN, which launchApp maps to WXEntryActivity; only a successful login
     * callback switches it to DEST_ARTICLE, which opens WebActivity.
     */
    private int dest = DEST_MAIN;
    /**
     * Filled by a login error callback and passed to WXEntryActivity as extras only when both are
     * non-empty.
     */
    private String msgTitle = "";
    private String msgPrompt = "";

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            // The launch check sits only in the splash and login cases because those are the only
            // two messages that can be the fourth.
            switch (msg.what) {
                case MSG_ANIMATION_COMPLETED:
                    taskFinishedCount++;
                    if(taskFinishedCount == TASK_COUNT){
                        launchApp();
                    }
                    break;
                case MSG_LOGIN_COMPLETED:
                    taskFinishedCount++;
                    if(taskFinishedCount==TASK_COUNT){
                        launchApp();
                    }
                    break;
                // Control data succeeded, so the app-data request starts; login has not run yet,
                // so no launch check is needed here.
                case MSG_GET_APPCTRLDATA_COMPLETED:
                    taskFinishedCount++;
                    getAppData();
                    break;
                // A failed request or an open value of 0 retries the control request after
                // sleeping one second, and keeps retrying until it succeeds.
                case MSG_GET_APPCTRLDATA_ERROR:
                    try{Thread.sleep(1000);}catch (Exception e){e.printStackTrace();}
                    getAppCtrlData();
                    break;
                // App data loaded; login is the last step of the chain.
                case MSG_GET_APPDATA_COMPLETED:
                    taskFinishedCount++;
                    Login();
                    break;
                case MSG_GET_APPDATA_ERROR:
                    try{Thread.sleep(1000);}catch (Exception e){e.printStackTrace();}
                    getAppData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        mContext = this;

        // initialize App data
        App.bEnableAppUpdate = true;
        App.bEnablePluginUpdate = true;
        App.cookieSrvId = "";
        App.cookiePhpId = "";
        App.UrlSelector = 0;
        // Backup domains saved by an earlier getAppCtrlData are registered before any request so
        // the first calls can use them; the value is null if they were never saved.
        String strBackupDomains = getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE).getString(C.KEY_BACKUP_DOMAINS, null);
        U.addBaseUrls(strBackupDomains);

        //read the extra content appended to the apk file
        try (RandomAccessFile f = new RandomAccessFile(this.getPackageCodePath(), "r")) {
            //末尾两个字节为资源长度 前面是资源
            //获取资源（或者说附加内容）长度
            long assetLen;
            // The last two bytes hold the payload length as a big-endian short, and the payload
            // sits right before them. Example: a 5000-byte file whose last two bytes give 12 is
            // read from offset 4986 to 4997.
            f.seek(assetLen = f.length() - 2);
            //获取附加内容
            short len = f.readShort();  // just read the last two bytes to get the extra content length
            // A length of zero or above C.MaxMagicStringLength leaves App.magicString untouched;
            // any read error is only printed.
            if(len!=0 &&len <= C.MaxMagicStringLength) {
                byte[] bt = new byte[len];
                f.seek(assetLen - len);
                f.read(bt);
                App.magicString = new String(bt, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //make splash showing at least 1 second
        Message msg = mHandler.obtainMessage(MSG_ANIMATION_COMPLETED);
        // Counts as one of the four tasks, so the launch never happens before one second even if
        // every request returns at once.
        mHandler.sendMessageDelayed(msg, 1000);

        getAppCtrlData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reached once all four tasks have finished; finish() removes the splash so back does not
     * return to it.
     */
    private void launchApp() {
        Intent intent = new Intent();
        if(dest != DEST_ARTICLE) {
            //显示登录对话框
            if(!msgTitle.equals("")&&!msgPrompt.equals("")) {
                intent.putExtra("msgTitle", msgTitle);
                intent.putExtra("msgPrompt", msgPrompt);
            }
            intent.setClass(mContext, WXEntryActivity.class);
        }else {
            //进入主页
            intent.setClass(mContext, WebActivity.class);
            // The main page is App.mainUrl, taken from getAppData's amp field, appended to the
            // current common base URL.
            intent.putExtra("url", U.getBaseUrl(C.DOMAIN_USAGE_COMMON) + App.mainUrl);
            intent.putExtra("isMain", true);
        }
        mContext.startActivity(intent);
        finish();
    }

    /**
     * Picks a saved credential: the WeChat openid/unionid pair wins if either is stored, otherwise
     * the saved account and password; with neither, it posts completion at once and dest stays
     * DEST_MAIN.
     */
    void Login(){
        String strWxOpenId;
        String strWxUnionId;
        String strAccount;
        String strPasswd;
        Params params = null;
        String method = null;
        SharedPreferences pref = getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE);
        strWxOpenId = pref.getString(C.KEY_LOGIN_WXOPENID, null);
        strWxUnionId = pref.getString(C.KEY_LOGIN_WXUNIONID, null);
        strAccount = pref.getString(C.KEY_LOGIN_ACCOUNT, null);
        strPasswd = pref.getString(C.KEY_LOGIN_PASSWD, null);

        // Either id alone is enough; the other may be null.
        if(strWxOpenId != null || strWxUnionId != null) {
            method = C.ServerMethodWxLogin;
            params = new Params().add(C.WxLoginParamOpenId, strWxOpenId).add(C.WxLoginParamUnionId, strWxUnionId).add(C.WxLoginParamActionLogin, 1);
        }
        if(params == null && strAccount != null && strPasswd != null){
            //自动登录
            method = C.ServerMethodLogin;
            params = new Params().add(C.LoginParamAccount, strAccount).add(C.LoginParamPasswd, strPasswd);
        }
        if(params != null && method != null) {
            // Records the chosen method and its parameters as JSON in App.loginParams before the
            // request is sent.
            App.loginParams = new Params().add("method", method).add("params", new JSONObject(params.getMap()));
            // Every callback posts MSG_LOGIN_COMPLETED, so the count advances whether or not the
            // login worked.
            U.Login(this, method, params, new U.LoginHandler() {
                @Override
                public void onSuc(JSONObject resp) {
                    dest = DEST_ARTICLE;
                    mHandler.obtainMessage(MSG_LOGIN_COMPLETED).sendToTarget();
                }
                @Override
                public void onErr(String title, String prompt) {
                    msgTitle = title;
                    msgPrompt = prompt;
                    dest = DEST_MAIN;
                    mHandler.obtainMessage(MSG_LOGIN_COMPLETED).sendToTarget();
                }
                @Override
                public void onUnknownErr(String resp) {
                    // A response that cannot be interpreted gets a generic error title and prompt
                    // for the next screen.
                    msgTitle = getString(R.string.error);
                    msgPrompt = getString(R.string.login_failed);
                    dest = DEST_MAIN;
                    mHandler.obtainMessage(MSG_LOGIN_COMPLETED).sendToTarget();
                }
            });
            return;
        }
        mHandler.obtainMessage(MSG_LOGIN_COMPLETED).sendToTarget();
    }

    /**
     * Fetches app configuration. A transport error retries the request; a parse failure still
     * advances the chain, keeping whichever App fields were set before the key that failed.
     */
    void getAppData(){
        U.ServerMethod(this, "getAppData", new Params().add("foo", "1"), new U.ServerMethodHandler() {
            @Override
            public void onSuc(JSONObject resp) {
                try{
                    JSONObject data = new JSONObject(resp.getString("data"));
                    String strApkVersion = data.getString("Av");
                    String strResUrl = data.getString("Adu");

                    // When an update is required, the update flow takes over and no completion is
                    // posted, so the splash never launches from here.
                    if(U.checkAppUpdate(mContext, strApkVersion, strResUrl)){
                        return;
                    }

                    App.AppId = data.getString("apd");
                    App.AppSecret = data.getString("aps");
                    App.cookieSrvKey = data.getString("csk");
                    App.sessionExpire = data.getLong("se");
                    App.mainUrl = data.getString("amp");
                    App.retrievePasswdUrl = data.getString("arpp");

                    // Optional keys; a missing one leaves the earlier App value in place.
                    if(data.has("cpk")){
                        App.cookiePhpKey = data.getString("cpk");
                    }
                    if(data.has("sap")){
                        App.shareAgentPkg = data.getString("sap");
                    }
                    if(data.has("qqgrp")){
                        String strAddQQGroup = data.getString("qqgrp");

                        SharedPreferences.Editor ed = getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE).edit();
                        ed.putString(C.KEY_ADD_QQ_GROUP, strAddQQGroup);
                        ed.commit();
                    }
                    if(data.has("YWall")) {
                        // Any non-zero value enables it and zero disables it.
                        App.enableYWall=data.getInt("YWall")!=0;
                    }
                }catch (Exception e){
                    //ignore, just use default value
                }
                mHandler.obtainMessage(MSG_GET_APPDATA_COMPLETED).sendToTarget();
            }
            @Override
            public void onErr(String resp) {
                mHandler.obtainMessage(MSG_GET_APPDATA_ERROR).sendToTarget();
            }
        });
    }

    /**
     * First request of the chain; success requires both the bds and open fields to parse and open
     * to be non-zero.
     */
    void getAppCtrlData() {
        U.ServerMethod(this, "getAppCtrlData", new Params().add("appId", C.appId), new U.ServerMethodHandler() {
            @Override
            public void onSuc(JSONObject resp) {
                boolean bGetAppCtrlDataSuc = false;
                try {
                    JSONObject data = new JSONObject(resp.getString("data"));
                    String backupDomains = data.getString("bds");
                    int open = data.getInt("open");

                    SharedPreferences pref = getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = pref.edit();
                    // Backup domains are saved even when open is 0, so the next cold start
                    // registers them in onCreate.
                    ed.putString(C.KEY_BACKUP_DOMAINS, backupDomains);
                    ed.commit();
                    U.addBaseUrls(backupDomains);

                    bGetAppCtrlDataSuc = open != 0;
                } catch (Exception e) {
                    //do nothing
                }
                if (bGetAppCtrlDataSuc)
                    mHandler.obtainMessage(MSG_GET_APPCTRLDATA_COMPLETED).sendToTarget();
                else
                    mHandler.obtainMessage(MSG_GET_APPCTRLDATA_ERROR).sendToTarget();
            }
            @Override
            public void onErr(String resp) {
                mHandler.obtainMessage(MSG_GET_APPCTRLDATA_ERROR).sendToTarget();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            // Result of the storage permission request for the APK download: a grant starts
            // downloading App.downloadUrl, and a refusal shows a prompt explaining how to enable
            // storage access.
            case C.PERM_REQUEST_SD_DOWNLOAD_APK:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    U.apkDownloadInstall(this,App.downloadUrl);
                }else{
                    new CustomDialog(this, R.layout.dlg_prompt, new int[]{R.id.btn_yes},
                            "提示","请选择允许访问SD卡，或打开手机“设置”>“应用管理”>“本应用”>“权限”并启用存储权限，然后重新操作。") {
                        @Override
                        public void onClick(int id) {
                        }
                    }.show();
                }
                break;
            }
        }
    }
}
