package com.taldazo.alumni.andokdcapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void textGoesToTheInstalledAppOrItsStorePage() throws Exception {
        MainActivity main = main();
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        // Installing only KakaoTalk lets one test cover both branches: Kakao shares go straight to
        // the app, and the Facebook share falls back to the store page.
        shadowOf(main.getPackageManager()).installPackage(kakao);
        WebAppInterface plugin = new WebAppInterface(main);

        plugin.shareKakaotalk("t", "d");
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.kakao.talk", sent.getPackage());
        // The two-argument form joins its parts with a newline into EXTRA_TEXT, so "t" and "d"
        // arrive as t, newline, d.
        assertEquals("t\nd", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The four-argument form puts its first argument in EXTRA_SUBJECT and joins the other
        // three with newlines.
        plugin.shareKakaotalk("s", "text", "title", "sub");
        sent = shadowOf(main).getNextStartedActivity();
        assertEquals("s", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text\ntitle\nsub", sent.getStringExtra(Intent.EXTRA_TEXT));

        plugin.shareFacebook("t", "d");
        assertEquals("market://details?id=com.facebook.katana", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void shortcutOpensItsPage() throws Exception {
        MainActivity main = main();
        String page = "https://app.alumni-portal.example/board/7";
        new WebAppInterface(main).createShortCut("Board", page);
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("Board", pinned.get(0).getShortLabel());
        // Launching the shortcut's own intent as a new activity must load the page it was made
        // for.
        assertEquals(page, lastUrl(launch(pinned.get(0).getIntent()).get()));
    }

    @Test
    public void otherAppsOpen() throws Exception {
        MainActivity main = main();
        WebAppInterface plugin = new WebAppInterface(main);
        // The number becomes an smsto: URI, and the prefilled sms_body must mention the app's
        // name.
        plugin.announce2("01012345678");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:01012345678", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(main.getString(R.string.app_name)));

        plugin.openURL("https://example.org/");
        assertEquals("https://example.org/", shadowOf(main).getNextStartedActivity().getDataString());

        // With nothing installed, this opens the store page for the package named in
        // R.string.oktalk_package.
        plugin.goOKDancheTalk();
        assertEquals("market://details?id=" + main.getString(R.string.oktalk_package), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
