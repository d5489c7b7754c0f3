/*
 * Tests the content screen round trip. viewContents on MainActivity's bridge starts
 * ContentActivity under code 3001 with the given URL. isContentView reports 1 while that screen is
 * alive and 0 once it is destroyed. quitView from the content page closes the screen. When
 * quitView carries a URL, MainActivity loads it. Without a URL, MainActivity stays on the portal
 * page.
 */
package com.taldazo.alumni.andokdcapp;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Page numbers are appended to make two distinct URLs, one opened and one handed back.
     */
    static final String BOARD = "https://app.alumni-portal.example/board/";

    /** viewContents from MainActivity's page; quit is the content page's bridge call; the screen closes */
    static String roundTrip(MainActivity main, boolean withUrl) {
        WebAppInterface plugin = new WebAppInterface(main);
        plugin.viewContents(BOARD + 1);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3001, open.requestCode);
        ActivityController<ContentActivity> content = Robolectric.buildActivity(ContentActivity.class, open.intent).setup();
        assertEquals(BOARD + 1, shadowOf(content.get().webView).getLastLoadedUrl());
        // The count is read through MainActivity's own bridge, so the state is shared between the
        // two screens.
        assertEquals(1, plugin.isContentView());

        WebAppInterface contentPlugin = new WebAppInterface(content.get());
        if (withUrl) contentPlugin.quitView(BOARD + 2); else contentPlugin.quitView();
        // The finish that quitView causes only takes effect after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content.get().isFinishing());
        // The screen is driven through to destroy because the counter reads 0 only after that.
        content.pause().stop().destroy();
        assertEquals(0, plugin.isContentView());
        // Robolectric does not deliver results, so the content screen's result code and intent are
        // passed to MainActivity by hand.
        shadowOf(main).receiveResult(open.intent, shadowOf(content.get()).getResultCode(), shadowOf(content.get()).getResultIntent());
        return lastUrl(main);
    }

    @Test
    public void quitViewHandsItsUrlBack() throws Exception {
        assertEquals(BOARD + 2, roundTrip(main(), true));
    }

    @Test
    public void quitViewWithoutUrlLoadsNothing() throws Exception {
        // With no URL handed back, the last load stays the portal page MainActivity opened at
        // start.
        assertEquals(StartTest.PORTAL, roundTrip(main(), false));
    }
}
