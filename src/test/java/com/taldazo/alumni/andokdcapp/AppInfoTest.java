/*
 * Robolectric tests that call the web bridge on a launched MainActivity: system data and version
 * reporting, the status bar colour, the pull-to-refresh switch, clearing the cache, closing
 * screens and sending a log line to the stub server. Each test starts through main() from the
 * shared support, which grants every permission and points the app at the local stub. Effects that
 * the app posts to the main looper are seen after idle(). Background work is polled with await().
 */
package com.taldazo.alumni.andokdcapp;

import android.os.Looper;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    /**
     * Runs the tasks queued on the main looper, so that view changes posted by bridge calls are
     * visible to the assertions that follow.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemDataAndVersions() throws Exception {
        MainActivity main = main();
        WebAppInterface plugin = new WebAppInterface(main);
        // Push and sound are switched off first, so the "push" and "sound" values read below come
        // from these two calls.
        plugin.setPushOnOff("off");
        plugin.setPushTypeSound("off");
        JSONObject system = new JSONObject(plugin.getSystemData());
        assertEquals("android", system.getString("os"));
        assertEquals("1.0", system.getString("appVersion"));
        assertEquals("off", system.getString("push"));
        assertEquals("off", system.getString("sound"));
        assertEquals("off", system.getString("vibe"));
        assertEquals("1.0", plugin.getPkVersion());

        // The market version is filled in by a background check against the stub. The test waits
        // until the "AppVersion" preference holds a non-empty "market" before it reads
        // getAppVersion.
        await(() -> !main.getSharedPreferences("AppVersion", 0).getString("market", "").isEmpty());
        JSONObject versions = new JSONObject(plugin.getAppVersion());
        assertEquals("1.0", versions.getString("device"));
        assertEquals("1.0", versions.getString("market"));
    }

    @Test
    public void statusBarRefreshAndCache() throws Exception {
        MainActivity main = main();
        WebAppInterface plugin = new WebAppInterface(main);
        plugin.setStatusBarColor("#123456");
        idle();
        // A six-digit colour with no alpha part is expected back fully opaque, as 0xFF123456.
        assertEquals(0xFF123456, main.getWindow().getStatusBarColor());

        plugin.refreshWebview("off");
        idle();
        assertFalse(main.refreshLayout.isEnabled());
        plugin.refreshWebview("on");
        idle();
        assertTrue(main.refreshLayout.isEnabled());

        // A cookie is set for the portal URL before clearing. The null afterwards shows that
        // clearCache also removes cookies.
        CookieManager.getInstance().setCookie(StartTest.PORTAL, "session=1");
        plugin.clearCache();
        idle();
        assertNull(CookieManager.getInstance().getCookie(StartTest.PORTAL));
    }

    @Test
    public void quitAndTerminateCloseTheScreens() throws Exception {
        MainActivity main = main();
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        // quitApp finishes only the screen whose bridge made the call. terminateApp, below, also
        // finishes MainActivity.
        new WebAppInterface(content).quitApp();
        assertTrue(content.isFinishing());
        assertFalse(main.isFinishing());

        content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        new WebAppInterface(content).terminateApp();
        assertTrue(content.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logMessageReachesTheServer() throws Exception {
        new WebAppInterface(main()).sendLogMsgPHP("hello");
        // The stub appends received log lines to log.txt in its output directory. An IOException
        // counts as not there yet, because the file may not exist until the request arrives.
        await(() -> {
            try {
                return Files.readAllLines(stub.outDir.resolve("log.txt")).contains("hello");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
