/*
 * Starts MainActivity in Robolectric under different launch intents, network states and permission
 * answers, and checks the URL the web view ends on, the dialogs shown and the intents started. The
 * portal address with cbidx=1 is the base that routed starts append to. The update test points the
 * system property alumni.market at a local stubs.Server serving a versions.properties file, and
 * waits for the asynchronous version check. Other tests call MainActivity's callbacks (back key,
 * permission results, download listener) and its web clients directly.
 */
package com.taldazo.alumni.andokdcapp;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.Server;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The URL a plain start loads; routed starts append query parameters to it.
     */
    static final String PORTAL = "https://app.alumni-portal.example/?cbidx=1";

    @Test
    public void launcherStartLoadsThePortal() throws Exception {
        MainActivity main = main();
        assertEquals(PORTAL, lastUrl(main));
        // Starting also leaves the EnablePush flag set to on.
        assertEquals("on", main.getSharedPreferences("EnablePush", 0).getString("flag", ""));
    }

    @Test
    public void deepLinkSharedTextAndImageAreRouted() throws Exception {
        // Everything is granted, unlike deniedDevicePermissionOffersTheSettings, where denial
        // brings a permission request with code 2 at launch.
        grant(ALL_PERMISSIONS);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("andokdcapp://open?bidx=5&gocbidx=7&go=binfo"));
        // The deep link's parameters come out as go, bidx, gocbidx, whatever their order in the
        // link.
        assertEquals(PORTAL + "&go=binfo&bidx=5&gocbidx=7", lastUrl(launch(link).get()));

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there");
        // Shared text opens the bbswrite page, form-encoded, so the space becomes +.
        assertEquals(PORTAL + "&go=bbswrite&text=hello+there", lastUrl(launch(text).get()));

        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        image.setClipData(ClipData.newRawUri("", Uri.parse("content://media/external/images/1")));
        // Image shares, whether from the media store or from another app's provider, leave the
        // start URL unchanged.
        assertEquals(PORTAL, lastUrl(launch(image).get()));

        Intent fromOtherApp = new Intent(Intent.ACTION_SEND).setType("image/*");
        fromOtherApp.setClipData(ClipData.newRawUri("", Uri.parse("content://other.app.files/photo/1")));
        assertEquals(PORTAL, lastUrl(launch(fromOtherApp).get()));
    }

    @Test
    public void offlineShowsTheNetworkAlert() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is set before main() so the connectivity check at start sees no active network;
        // then no page is loaded at all.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity main = main();
        assertNull(lastUrl(main));
        assertEquals("네트워크 연결", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void deniedDevicePermissionOffersTheSettings() throws Exception {
        deny(ALL_PERMISSIONS);
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Code 2 is the device permission request made at launch when permissions are denied.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onBackPressed(); // no page yet
        assertFalse(main.isFinishing());
        // Takes whatever was started so far off the queue, so the last getNextStartedActivity
        // reads only what the dialog button starts.
        shadowOf(main).getNextStartedActivity();
        // -1 is PERMISSION_DENIED; a denied answer brings up the alert whose neutral button leads
        // to the app's settings.
        main.onRequestPermissionsResult(2, new String[]{"x"}, new int[]{-1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the click's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void newerMarketVersionOffersTheUpdate() throws Exception {
        stub();
        Path data = Files.createTempDirectory("store");
        // The local store page will report version 2.0 for this package.
        Files.write(data.resolve("versions.properties"), "com.taldazo.alumni.andokdcapp=2.0\n".getBytes());
        // Port 0 lets the system pick a free port; url() then reports the one chosen.
        Server store = new Server(0, data, data);
        String market = System.getProperty("alumni.market");
        // The app reads the store page address from this property; the old value is put back in
        // finally.
        System.setProperty("alumni.market", store.url() + "/store/apps/details?id=");
        try {
            MainActivity main = main();
            // The version check answers asynchronously, so the test polls until a dialog appears.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("업데이트 확인", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // The fetched market version is saved under AppVersion/market.
            assertEquals("2.0", main.getSharedPreferences("AppVersion", 0).getString("market", ""));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=com.taldazo.alumni.andokdcapp", shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            System.setProperty("alumni.market", market);
            store.stop();
        }
    }

    @Test
    public void backKeyClosesOnlyFromHome() throws Exception {
        MainActivity main = main();
        main.webView.loadUrl("https://app.alumni-portal.example/board/1");
        main.onBackPressed();
        // Off the home page, back calls the page's nativeBtnControl instead of closing the
        // activity.
        assertEquals("javascript:nativeBtnControl();", lastUrl(main));
        main.webView.loadUrl("https://app.alumni-portal.example/home/main");
        // On home/main the first press does not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Thread.sleep(1100); // a second press counts once the 3 s timer has ticked
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManager() throws Exception {
        MainActivity main = main();
        // Each row holds a path under the portal, a Content-Disposition value and the expected
        // file name. The name comes from filename= in both the inline and the attachment form, and
        // from the URL's last segment when the header is empty.
        String[][] downloads = {{"files/1", "inline; filename=\"a.pdf\"", "a.pdf"},
                {"files/2", "attachment; filename=\"b.pdf\"", "b.pdf"}, {"files/c.pdf", "", "c.pdf"}};
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String[] download : downloads) {
            shadowOf(main.webView).getDownloadListener().onDownloadStart("https://app.alumni-portal.example/" + download[0],
                    "agent", download[1], "application/pdf", 10);
            // getRequestCount() - 1 picks the request enqueued by this iteration.
            DownloadManager.Request request = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
            assertEquals(download[2], shadowOf(request).getDestination().getLastPathSegment());
        }
    }

    @Test
    public void webClientsKeepPagesAndOpenOtherApps() throws Exception {
        MainActivity main = main();
        MyWebViewClient client = new MyWebViewClient(main, main.refreshLayout);
        WebView webView = main.webView;
        // false leaves portal pages to the WebView; true means the client handled the URL itself
        // by starting another app.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.alumni-portal.example/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        assertEquals("tel:0212345678", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;scheme=kakaolink;package=com.kakao.talk;end"));
        assertEquals("market://details?id=com.kakao.talk", shadowOf(main).getNextStartedActivity().getDataString());

        // JavaScript alerts become native AlertDialogs showing the message.
        new MyWebChromeClient(main).onJsAlert(webView, "", "저장되었습니다", null);
        assertEquals("저장되었습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
