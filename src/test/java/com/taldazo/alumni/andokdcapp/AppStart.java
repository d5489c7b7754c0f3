package com.taldazo.alumni.andokdcapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the host: mvn -q test -Dtest=AppStart [-Dlink=URI | -Dtext=TEXT | -Dshortcut=URL].
 * Its name matches none of surefire's includes, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("link") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        } else if (System.getProperty("text") != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));
        } else if (System.getProperty("shortcut") != null) {
            intent = new Intent(Intent.ACTION_VIEW).putExtra("contentURL", System.getProperty("shortcut"));
        }
        ActivityController<MainActivity> controller = AppTestSupport.launch(intent);
        MainActivity main = controller.get();

        // the user allows what the app asks for, and comes back to it
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            AppTestSupport.grant(request.requestedPermissions);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            controller.pause().resume();
        }
        // the update check runs in the background
        for (int i = 0; i < 30 && main.getSharedPreferences("AppVersion", 0).getString("market", "").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + AppTestSupport.lastUrl(main));
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }
}
