package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.Server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests and the start: the stub on 127.0.0.1, the app's screens as the app joins them. */
public class AppTestSupport {
    static Server stub;

    /** starts the portal and store stand-in once and points the app at it, unless the command line did */
    static Server stub() throws IOException {
        if (stub == null) {
            stub = new Server(0, Paths.get("stubs"), Files.createTempDirectory("stub"));
            if (System.getProperty("alumni.server") != null) return stub;
            System.setProperty("alumni.server", stub.url());
            System.setProperty("alumni.market", stub.url() + "/store/apps/details?id=");
        }
        return stub;
    }

    static final String[] ALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void deny(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    }

    /** SplashActivity from intent, past its delay, then the MainActivity it opens */
    static ActivityController<MainActivity> launch(Intent intent) throws IOException {
        stub();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** MainActivity from a launcher start, with every permission granted */
    static MainActivity main() throws IOException {
        grant(ALL_PERMISSIONS);
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** runs the main looper until condition holds (work of background threads included) */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
