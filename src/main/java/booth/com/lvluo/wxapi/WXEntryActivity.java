/*
 * Handles the WeChat sign-in round trip. A button sends an OAuth request through the WeChat SDK,
 * and WeChat later relaunches this activity, whose onCreate passes the intent to the SDK so that
 * onResp receives the result. On success, a background thread trades the returned code for an
 * access token and openid and then fetches the user's profile. Depending on the App.wxAuthType set
 * before the request, the profile is then either used to log in or sent as a pay-id change. The
 * static prevActivity links the instance that sent the request to the one WeChat relaunches, so
 * the newer one can close the older.
 */
package booth.com.lvluo.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import booth.com.lvluo.CustomDialog;
import booth.com.lvluo.LoginActivity;
import booth.com.lvluo.R;
import booth.com.lvluo.WebActivity;
import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.common.Params;
import booth.com.lvluo.common.U;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
	/**
	 * Holds the instance that last sent an auth request. The next onCreate finishes it and clears
	 * the slot, so only one of these screens stays open after WeChat returns.
	 */
	private static WXEntryActivity prevActivity = null;

	@Override
	public void onReq(BaseReq req) {
	}

	private IWXAPI api = null;
	private Context context = null;
	final static private String Tag = "WXEntryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		Intent intent = getIntent();
		String msgTitle = intent.getStringExtra("msgTitle");
		String msgPrompt = intent.getStringExtra("msgPrompt");
		// The prompt dialog is shown only when both extras are present; a launch carrying just one
		// of them shows nothing.
		if (msgTitle != null && msgPrompt != null) {
			new CustomDialog(this, R.layout.dlg_prompt,
					new int[] { R.id.btn_yes }, msgTitle, msgPrompt) {
				@Override
				public void onClick(int viewID) {
				}
			}.show();
		}

		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, App.AppId, true);
		}

		// Dispatches the intent to onReq or onResp on this instance.
		api.handleIntent(intent, this);

		// Runs after handleIntent, so the older instance is closed only once this one exists to
		// take its place.
		if (prevActivity != null) {
			prevActivity.finish();
			prevActivity = null;
		}
	}

	public void onPhoneLogin(View v) {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivityForResult(intent, C.requestCode_ChildCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case C.requestCode_ChildCode:
			// The login screen can hand off to WeChat by returning resultCode_wxLogin, which
			// starts the same flow as the button. The View argument is never read, so null is
			// fine.
			if (resultCode == C.resultCode_wxLogin)
				onWechatLogin(null);
			break;
		}
	}

	public void onWechatLogin(View v) {

		// Without the WeChat app there is nothing to send the request to, so the method stops
		// before wxAuthType or prevActivity are touched.
		if (!api.isWXAppInstalled()) {
			Toast toast = Toast.makeText(this, "未安装微信，请安装微信！",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		Toast toast = Toast.makeText(this, "请稍候，微信启动中...", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// Must be set before sendReq, because onResp on the relaunched instance reads it to choose
		// the login branch over the pay-id change.
		App.wxAuthType = C.WXAUTH_TYPE_LOGIN;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = C.reqState;
		api.sendReq(req);

		// Remembered so the instance WeChat starts with the response can finish this one.
		prevActivity = this;
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Only a successful result is acted on; any other code falls through with no message and
		// the activity stays open. The cast below relies on the response being an auth response.
		if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
			Toast toast = Toast.makeText(this, "请稍候，正在登录中...",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
			final String code = resp.code;

			// Both HTTP requests block, so they run on a new thread rather than the UI thread.
			new Thread() {
				@Override
				public void run() {
					BufferedReader in = null;
					String uri = App.wxApiUrl + "sns/oauth2/access_token?"
							+ "appid="
							+ App.AppId
							+ "&secret="
							+ App.AppSecret
							+ "&code=" + code + "&grant_type=authorization_code";
					try {
						URL url = new URL(uri);
						URLConnection conn = url.openConnection();
						in = new BufferedReader(new InputStreamReader(
								conn.getInputStream()));
						String ret, accessToken = "", openId = "";
						// Lines are joined without separators, which does not matter because the
						// body is parsed as one JSON object.
						do {
							ret = in.readLine();
							if (ret != null)
								accessToken += ret;
						} while (ret != null);
						// Setting in to null after each close stops the finally block from closing
						// the same reader twice.
						in.close();
						in = null;
						// Failures in parsing or in the second request are only logged here;
						// first-request failures are only logged by the outer catch. Either way,
						// the screen is left as it is.
						try {

							JSONObject obj = new JSONObject(accessToken);
							// accessToken first held the whole response body and now holds just
							// the token field. A body without access_token or openid throws here.
							accessToken = obj
									.getString("access_token");
							openId = obj.getString("openid");

							// obtain user info
							uri = App.wxApiUrl + "sns/userinfo?"
									+ "access_token=" + accessToken
									+ "&openid=" + openId;

							url = new URL(uri);
							conn = url.openConnection();
							in = new BufferedReader(new InputStreamReader(
									conn.getInputStream()));

							String userInfo = "";
							do {
								ret = in.readLine();
								if (ret != null)
									userInfo += ret;
							} while (ret != null);

							in.close();
							in = null;

							obj = new JSONObject(userInfo);

							if (App.wxAuthType == C.WXAUTH_TYPE_LOGIN) {
								// Adds a register flag of 1 and App.magicString to the profile
								// before it is sent.
								obj.put(C.WxLoginParamActionRegister, 1);
								obj.put(C.WxLoginParamParentSerial, App.magicString);

								try {
									// Writes back whatever getString yields for privilege, so a
									// non-string value is sent as its text; a missing key is only
									// logged.
									String exdata = obj.getString("privilege");
									obj.put("privilege", exdata);
								} catch (Exception e) {
									e.printStackTrace();
								}

								U.removeCookie(context);

								// The method name and payload are saved on App before the call is
								// made.
								App.loginParams = new Params()
										.add("method", C.ServerMethodWxLogin).add("params",
												obj);
								U.Login(context, C.ServerMethodWxLogin, obj,
										new U.LoginHandler() {
											@Override
											public void onSuc(JSONObject obj) {
												String openid = "";
												String unionid = "";
												try {
													// If openid is missing, the exception also skips the
													// unionid read, so both are stored as empty strings.
													openid = obj
															.getString(C.WxLoginParamOpenId);
													unionid = obj
															.getString(C.WxLoginParamUnionId);
												} catch (Exception e) {
													e.printStackTrace();
												}

												SharedPreferences pref = WXEntryActivity.this
														.getSharedPreferences(
																C.PREFS_NAME,
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = pref
														.edit();
												editor.putString(
														C.KEY_LOGIN_WXOPENID,
														openid);
												editor.putString(
														C.KEY_LOGIN_WXUNIONID,
														unionid);
												// commit writes synchronously, so the ids are saved
												// before the web screen starts.
												editor.commit();

												Intent intent = new Intent(
														context,
														WebActivity.class);
												String url = U.getBaseUrl(C.DOMAIN_USAGE_COMMON)
														+ App.mainUrl;
												intent.putExtra("url", url);
												intent.putExtra("isMain", true);
												context.startActivity(intent);

												// Finished only after the main web screen is
												// launched, so the user lands there rather than on
												// this screen.
												WXEntryActivity.this.finish();
											}

											@Override
											public void onErr(String title,
													String message) {
												// On a server error this activity stays open behind
												// a dialog showing the returned title and message.
												new CustomDialog(context,
														R.layout.dlg_prompt,
														new int[] { R.id.btn_yes },
														title, message) {
													@Override
													public void onClick(
															int viewID) {
													}
												}.show();
											}

											@Override
											public void onUnknownErr(
													String result) {
												// Any other failure shows the generic error and
												// login-failed strings from resources.
												new CustomDialog(
														context,
														R.layout.dlg_prompt,
														new int[] { R.id.btn_yes },
														WXEntryActivity.this.getString(R.string.error),
														WXEntryActivity.this.getString(R.string.login_failed)) {
													@Override
													public void onClick(
															int viewID) {
													}
												}.show();
											}
										});
							} else if (App.wxAuthType == C.WXAUTH_TYPE_CHANGE_PAYID) {
								// Tags the payload with its auth type before the changeWxPayId
								// call.
								obj.put(C.wxAuthType, C.WXAUTH_TYPE_CHANGE_PAYID);

								U.ServerMethod(context, "changeWxPayId", obj,
										new U.ServerMethodHandler() {
											@Override
											public void onSuc(JSONObject obj) {
												try {
													obj = new JSONObject(obj
															.getString("data"));
												} catch (Exception e) {
												}

												// The activity closes on both success and error of
												// the pay-id change.
												WXEntryActivity.this.finish();
											}

											@Override
											public void onErr(String errMsg) {
												WXEntryActivity.this.finish();
											}
										});

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}
}
