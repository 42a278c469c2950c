/*
 * Exercises the phone login screen on its own: a right pair, a wrong pair, a server that gives no
 * answer, and the screen's buttons. Each case is checked by the screen it opens, the dialog it
 * shows or what it saves.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import booth.com.lvluo.common.C;
import booth.com.lvluo.common.U;
import booth.com.lvluo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.newProcess(server.httpUrl());
        // The activity is built directly rather than through launch(), so the server's address is
        // added to U's base URLs here.
        U.addBaseUrls(server.httpUrl());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String account, String passwd) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(passwd);
        Host.click(login, "登录");
    }

    private String dialogText(int id) {
        // The dialog appears only after the server call returns, so the first read waits for it.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void theRightPairIsSavedAndOpensTheMainPage() {
        logIn("13800000001", "lvluo123");
        Intent next = Host.next();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.httpUrl() + "main.php", next.getStringExtra("url"));
        assertEquals("lvluo123", StartUpTest.prefs().getString(C.KEY_LOGIN_PASSWD, null));
        assertEquals("13800000001", StartUpTest.prefs().getString(C.KEY_LOGIN_ACCOUNT, null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPairShowsTheServersError() {
        logIn("13800000001", "nope");
        assertEquals("登录失败", dialogText(R.id.title));
        assertEquals("手机号或密码错误", dialogText(R.id.prompt));
    }

    @Test
    public void noAnswerShowsLoginFailed() {
        // Passing null removes the saved backup domains, leaving only the base URL added next,
        // from which the test expects no answer.
        Host.newProcess(null);
        U.addBaseUrls("http://127.0.0.1:9/");
        logIn("13800000001", "lvluo123");
        assertEquals("错误", dialogText(R.id.title));
        assertEquals("登录失败", dialogText(R.id.prompt));
    }

    @Test
    public void theScreensButtons() {
        EditText passwd = login.findViewById(R.id.password);
        Host.click(login, "显示/隐藏密码");
        // In Android's InputType, 0x91 is text with a visible password and 0x81 is text with a
        // hidden password, so each tap toggles between the two.
        assertEquals(0x91, passwd.getInputType());
        Host.click(login, "显示/隐藏密码");
        assertEquals(0x81, passwd.getInputType());

        Host.click(login, "忘记密码");
        assertEquals(server.httpUrl() + "retrievePasswd.php", Host.next().getStringExtra("url"));

        // WeChat login is not done on this screen: it returns resultCode_wxLogin to its caller and
        // finishes.
        Host.click(login, "微信登录");
        assertEquals(C.resultCode_wxLogin, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // The first screen is already finishing, so the back button is tapped on a new one.
        Activity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.click(other, "返回");
        assertTrue(other.isFinishing());
    }
}
