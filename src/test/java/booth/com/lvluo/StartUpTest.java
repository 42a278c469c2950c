package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import booth.com.lvluo.common.App;
import booth.com.lvluo.common.C;
import booth.com.lvluo.stub.StubServer;
import booth.com.lvluo.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.newProcess(server.httpUrl());
    }

    @Test
    public void startsWithNothingSavedAtTheLoginScreen() {
        Activity splash = Host.launch();
        assertEquals(LaunchActivity.class, splash.getClass());
        assertNotNull(splash.findViewById(android.R.id.content));
        Intent next = Host.next();
        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.httpUrl(), Host.app().getSharedPreferences(C.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(C.KEY_BACKUP_DOMAINS, null));
        assertEquals("wxstub0123456789", App.AppId);
        assertEquals("stubsecret0123456789", App.AppSecret);
    }
}
