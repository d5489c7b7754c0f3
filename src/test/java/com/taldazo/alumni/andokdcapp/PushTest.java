package com.taldazo.alumni.andokdcapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.taldazo.alumni.bjungang.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    MyFirebaseMessagingService service;
    NotificationManager notifications;
    WebAppInterface plugin;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        plugin = new WebAppInterface(service);
    }

    int receive() {
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.example").addData("ticker", "a42_x").addData("msg", "hello").build());
        return shadowOf(notifications).getAllNotifications().size();
    }

    int badge() {
        return service.getSharedPreferences("Badge", 0).getInt("BadgeCount", -1);
    }

    @Test
    public void tappedMessageOpensItsPageAndClearsTheBadge() throws Exception {
        assertEquals(1, receive());
        assertEquals(1, badge());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("hello", shadowOf(notification).getContentTitle());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

        grant(ALL_PERMISSIONS);
        stub();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals(StartTest.PORTAL + "&go=ask&sno=42", lastUrl(main));
        assertEquals(0, badge());
    }

    @Test
    public void pushOffAndQuietHoursHoldItBack() {
        plugin.setPushOnOff("off");
        assertEquals(0, receive());
        assertEquals(1, badge());
        plugin.setPushOnOff("on");
        plugin.setPushTimeOn("0:00", "23:59");
        assertEquals(0, receive());
        plugin.setPushTimeOff();
        assertEquals(1, receive());
    }

    @Test
    public void laterVibrationSettingReachesTheChannel() {
        plugin.setPushTypeVibe("off");
        receive();
        plugin.setPushTypeVibe("on");
        receive();
        Notification latest = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(notifications.getNotificationChannel(latest.getChannelId()).shouldVibrate());
    }
}
