/*
 * Tests push handling in two messaging services: the one in the other package that setUp
 * registers, and the app package's own. A data message with "msg" and an optional "ticker" posts a
 * notification and raises a badge counter. Tapping the notification opens MainActivity on a page
 * chosen from the ticker. Bridge settings made through a WebAppInterface on the service's context
 * control whether anything is posted and on which channel: push on/off, quiet hours, vibration and
 * sound.
 */
package com.taldazo.alumni.andokdcapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldazo.alumni.bjungang.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * All three fields are built again before each test by setUp.
     */
    MyFirebaseMessagingService service;
    NotificationManager notifications;
    WebAppInterface plugin;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The bridge uses the service as its context, so its settings go where the services read
        // them.
        plugin = new WebAppInterface(service);
    }

    int receive() {
        return receive(service, "a42_x");
    }

    /**
     * Returns the count of every notification posted so far, not only this one. A null ticker
     * sends the message without that key.
     */
    int receive(FirebaseMessagingService to, String ticker) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("1@fcm.example").addData("msg", "hello");
        to.onMessageReceived((ticker == null ? message : message.addData("ticker", ticker)).build());
        return shadowOf(notifications).getAllNotifications().size();
    }

    /** both services: the registered one and the app package's own */
    FirebaseMessagingService[] services() {
        return new FirebaseMessagingService[]{service, Robolectric.setupService(com.taldazo.alumni.andokdcapp.MyFirebaseMessagingService.class)};
    }

    Intent tapped(int id) {
        // The PendingIntent's saved intent is the one a tap would start.
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    int badge() {
        // -1 marks a counter that was never written.
        return service.getSharedPreferences("Badge", 0).getInt("BadgeCount", -1);
    }

    @Test
    public void tappedMessageOpensItsPageAndClearsTheBadge() throws Exception {
        assertEquals(1, receive());
        assertEquals(1, badge());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("hello", shadowOf(notification).getContentTitle());

        grant(ALL_PERMISSIONS);
        stub();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapped(1)).setup();
        // The ticker "a42_x" opens the page with go=ask&sno=42, and opening the app resets the
        // badge to 0.
        assertEquals(StartTest.PORTAL + "&go=ask&sno=42", lastUrl(main.get()));
        assertEquals(0, badge());

        receive(service, "n_x");
        // The "n_x" message replaces notification 1. Delivered through onNewIntent, it loads
        // go=okNotice.
        main.pause().newIntent(tapped(1)).resume();
        assertEquals(StartTest.PORTAL + "&go=okNotice", lastUrl(main.get()));
    }

    @Test
    public void eachNotificationOpensItsOwnCode() {
        for (FirebaseMessagingService to : services()) {
            receive(to, "a42_x");
            receive(to, "n_x");
        }
        // The registered service posts under id 1 and the app's own service under id 0. A later
        // message from the same service replaces the earlier one, so both now carry bcode "n" from
        // ticker "n_x". The ticker "m7" gives "m7" unchanged.
        assertEquals("n", tapped(1).getStringExtra("bcode"));
        assertEquals("n", tapped(0).getStringExtra("bcode"));
        receive(service, "m7");
        assertEquals("m7", tapped(1).getStringExtra("bcode"));
        // Because each service replaces its own notification, the total stays at two.
        for (FirebaseMessagingService to : services()) assertEquals(2, receive(to, null));
    }

    @Test
    public void quietHoursAcrossMidnightHoldItBack() {
        // Example: at hour 15 the window is 15:00–1:00, and at hour 9 it is 23:00–10:00. Either
        // window crosses midnight and contains the current hour.
        int hour = Integer.parseInt(new SimpleDateFormat("H").format(new Date()));
        plugin.setPushTimeOn(hour >= 12 ? hour + ":00" : "23:00", hour >= 12 ? "1:00" : (hour + 1) + ":00");
        for (FirebaseMessagingService to : services()) assertEquals(0, receive(to, "a42_x"));
    }

    @Test
    public void pushOffAndQuietHoursHoldItBack() {
        // With push off nothing is posted, but the badge still counts the message.
        plugin.setPushOnOff("off");
        assertEquals(0, receive());
        assertEquals(1, badge());
        plugin.setPushOnOff("on");
        // This window covers the whole day except its last minute. setPushTimeOff then removes it,
        // so the next message is posted.
        plugin.setPushTimeOn("0:00", "23:59");
        assertEquals(0, receive());
        plugin.setPushTimeOff();
        assertEquals(1, receive());
    }

    @Test
    public void laterVibrationSettingReachesTheChannel() {
        // The second message replaces the first, so index 0 is the latest notification. Its
        // channel vibrates even though the first was made with vibration off.
        plugin.setPushTypeVibe("off");
        receive();
        plugin.setPushTypeVibe("on");
        receive();
        Notification latest = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(notifications.getNotificationChannel(latest.getChannelId()).shouldVibrate());
    }

    @Test
    public void soundOffChannelIsQuiet() {
        // No sound setting is made before the first message, and the own service's channel is
        // below IMPORTANCE_DEFAULT. After setPushTypeSound("on") the replacing notification's
        // channel is at default importance.
        FirebaseMessagingService own = services()[1];
        receive(own, "a42_x");
        String channel = shadowOf(notifications).getNotification(0).getChannelId();
        assertTrue(notifications.getNotificationChannel(channel).getImportance() < NotificationManager.IMPORTANCE_DEFAULT);
        plugin.setPushTypeSound("on");
        receive(own, "a42_x");
        channel = shadowOf(notifications).getNotification(0).getChannelId();
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel(channel).getImportance());
    }
}
