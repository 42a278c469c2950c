/*
 * Account login screen. onLogin sends the typed account and password through U.Login; on success
 * it saves them to preferences, where LaunchActivity.Login reads them for automatic login on the
 * next start, and then opens the main web page. On failure it shows a prompt dialog. Other
 * handlers toggle password visibility, open the password-recovery page, or return to the caller
 * with C.resultCode_wxLogin to ask for WeChat login.
 */
package booth.com.lvluo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.common.Params;
import booth.com.lvluo.common.U;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private Context mContext = null;
    private ProgressBar    progressBar = null;
    private static final String Tag = "LoginActivity";
    private boolean isPasswdVisible = false;
    /**
     * Hold the last submitted values so SavePasswd stores exactly what was sent, once the success
     * callback runs.
     */
    String strAccount = null;
    String strPasswd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
    }

    public void onLogin(View view){
        EditText etAccount = findViewById(R.id.account);
        EditText etPasswd = findViewById(R.id.password);
        Params params;

        strAccount = etAccount.getText().toString();
        strPasswd = etPasswd.getText().toString();

        U.removeCookie(this);
        params = new Params().add(C.LoginParamAccount, strAccount).add(C.LoginParamPasswd, strPasswd);
        // Stores the method and parameters as JSON in App.loginParams, in the same shape
        // LaunchActivity.Login uses.
        App.loginParams = new Params().add("method", C.ServerMethodLogin).add("params", new JSONObject(params.getMap()));
        U.Login(this, C.ServerMethodLogin, params, new U.LoginHandler() {
            @Override
            public void onSuc(JSONObject data) {
                // Credentials are saved only on success, so a rejected password never replaces the
                // stored ones.
                SavePasswd();
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", U.getBaseUrl(C.DOMAIN_USAGE_COMMON) + App.mainUrl);
                intent.putExtra("isMain", true);
                mContext.startActivity(intent);
                // Finishing this screen keeps back navigation from the main page from returning to
                // login.
                finish();
            }
            @Override
            public void onErr(String title, String prompt) {
                // CustomDialog writes the server's title and prompt only when both are non-empty;
                // the empty onClick means the button just closes the dialog.
                new CustomDialog(mContext, R.layout.dlg_prompt, new int[]{R.id.btn_yes}, title, prompt) {
                    @Override
                    public void onClick(int id) {
                    }
                }.show();
            }
            @Override
            public void onUnknownErr(String resp) {
                new CustomDialog(mContext, R.layout.dlg_prompt, new int[]{R.id.btn_yes},
                        getString(R.string.error), getString(R.string.login_failed)) {
                    @Override
                    public void onClick(int id) {
                    }
                }.show();
            }
        });
    }
    private void SavePasswd() {
        SharedPreferences pref = getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(C.KEY_LOGIN_ACCOUNT, strAccount);
        ed.putString(C.KEY_LOGIN_PASSWD, strPasswd);
        ed.commit();
    }

    public void onForgotPasswd(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", U.getBaseUrl(C.DOMAIN_USAGE_COMMON)+App.retrievePasswdUrl);
        startActivity(intent);
    }
    public void setPasswdVisible(View view) {
        // Each call flips the flag, and the input type switches between the visible-password and
        // password variations to show or mask the text.
        isPasswdVisible=!isPasswdVisible;
        EditText etPasswd = findViewById(R.id.password);
        if(isPasswdVisible){
            etPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            etPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onWechatLogin(View view) {
        Intent resultIntent=new Intent();
        // Ends with result code C.resultCode_wxLogin and an empty intent; the activity that
        // started this one acts on it.
        setResult(C.resultCode_wxLogin,resultIntent);
        finish();
    }

    public void onReturn(View view) {
        finish();
    }

}
