/*
 * Turns incoming Firebase data messages into one status-bar notification that opens MainActivity.
 * For each data message it first raises a persisted badge counter and broadcasts it along with the
 * launcher class found by getLauncherClassName. It then reads the EnablePush, PushTime and
 * PushMode preference files to decide whether to notify and with what sound or vibration. The code
 * before the first underscore of the ticker field is passed to MainActivity as the bcode extra.
 * The builder field is rebuilt on every message, so no state carries between calls except what is
 * kept in preferences.
 */
package com.taldazo.alumni.andokdcapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    NotificationCompat.Builder notificationBuilder;

    /**
     * Only a message with a data payload raises a notification; a notification-only payload is
     * just logged. A message carrying both goes through sendNotification and also logs the body.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Displaying data in log
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        //Calling method to generate notification
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void sendNotification(RemoteMessage messageBody) {
        /**********BADGE 설정************/
        SharedPreferences badgeShared = getSharedPreferences("Badge",MODE_PRIVATE);
        // The counter starts from 0 when nothing is stored and grows by one per data message;
        // nothing here resets it. commit() writes synchronously, so the broadcast below carries
        // the value already saved.
        int badgeCount = badgeShared.getInt("BadgeCount",0);
        badgeCount++;
        SharedPreferences.Editor editor = badgeShared.edit();
        editor.putInt("BadgeCount",badgeCount);
        editor.commit();
        Log.i("badgeCount",String.valueOf(badgeCount));
        // The badge broadcast carries the count, this app's package and its launcher activity
        // class. It goes out before the push flag and quiet-hour checks, so the count rises even
        // when no notification is shown.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", badgeCount);
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        badgeIntent.putExtra("badge_count_class_name", getLauncherClassName());
        sendBroadcast(badgeIntent);
        Log.i("badgeCount",getPackageName());
        Log.i("badgeCount",getLauncherClassName());


        Log.i("Notification data", messageBody.getData()+"");
        // Each of these is null when its key is missing from the data map; title is read, but the
        // notification uses msg as its title.
        String ticker = messageBody.getData().get("ticker");
        String message = messageBody.getData().get("msg");
        String title = messageBody.getData().get("title");

        Intent intent = new Intent(this, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        /*********************푸시수신****************/

        if (ticker != null) {
            // bcode is the ticker up to its first underscore, or the whole ticker when it has
            // none: "abc_42" gives "abc", while "abc" stays "abc".
            int tindex = ticker.indexOf("_");
            String bcode = ticker.substring(0, tindex < 0 ? ticker.length() : tindex);
            intent.putExtra("bcode",bcode);
        }

        /*********************푸시수신****************/


        String contentTitle = "제목이 없는 글입니다.";
        // When msg is absent, the fixed fallback text above remains the title.
        if (message != null) {
            contentTitle = message;
        }

        //push on/off flag
        SharedPreferences sp = getSharedPreferences("EnablePush",MODE_PRIVATE);
        // An unset flag counts as on; any other stored value skips the notification entirely.
        String flag = sp.getString("flag","on");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(flag.equals("on")){

            //push on off time
            SharedPreferences timeShared = getSharedPreferences("PushTime",MODE_PRIVATE);
            String startTime = timeShared.getString("startTime","");
            String endTime = timeShared.getString("endTime","");
            // Quiet hours apply when either time is stored. Each stored time is split on a colon
            // and parsed as hour and minute.
            if(!startTime.equals("")||!endTime.equals("")){
                String startSplitTime[] = startTime.split(":");
                String endSplitTime[] = endTime.split(":");
                int startHour = Integer.parseInt(startSplitTime[0]);
                int startMinute = Integer.parseInt(startSplitTime[1]);
                int endHour = Integer.parseInt(endSplitTime[0]);
                int endMinute = Integer.parseInt(endSplitTime[1]);

                long now = System.currentTimeMillis();
                Date mDate = new Date(now);
                // The current time is reduced to local hour and minute, dropping seconds, so it is
                // compared with the stored times at minute resolution.
                SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");
                String nowTime = simpleDate.format(mDate);

                String splitTime[] = nowTime.split(":");
                int nowHour = Integer.parseInt(splitTime[0]);
                int nowMinute = Integer.parseInt(splitTime[1]);

                Log.i("현재 시간",nowHour+"시 "+nowMinute+"분 입니다");
                Log.i("설정 시간",startHour+"시 "+startMinute+"분 부터"+endHour+"시 "+endMinute+"분 입니다");
                // All three values come from Time.valueOf on the same base date, so comparing them
                // compares only the time of day.
                long  curSumTime = Time.valueOf(nowHour+":"+nowMinute+":00").getTime();
                long  startSumTime = Time.valueOf(startHour+":"+startMinute+":00").getTime();
                long  endSumTime = Time.valueOf(endHour+":"+endMinute+":00").getTime();
                Log.i("getTime",String.valueOf(curSumTime));
                Log.i("getTime",String.valueOf(startSumTime));
                Log.i("getTime",String.valueOf(endSumTime));

                // Both bounds are inclusive. With 09:00 to 18:00, 12:30 is blocked. With 22:00 to
                // 07:00 the start is later, so 23:30 and 06:00 are blocked and 12:00 passes. Equal
                // start and end block only that one minute.
                if(startSumTime<=endSumTime ? curSumTime>=startSumTime&&curSumTime<=endSumTime : curSumTime>=startSumTime||curSumTime<=endSumTime) {//푸시 막아야하는 시간 (시작이 끝보다 늦으면 자정을 넘김)
                    Log.i("PUSH OFF TIME","CALL");
                    return;
                }
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification's intent replaces
            // the extras of the previous pending intent. FLAG_ONE_SHOT lets that pending intent
            // fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Android O and later require a channel. Both channels are registered on every
            // message; re-registering an existing channel updates its name and description but
            // keeps the importance the user chose. The builder starts on the default-importance
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("andokdcapp", "andokdcapp", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationChannel mChannel2 = new NotificationChannel("andokdcapp2","andokdcapp2",NotificationManager.IMPORTANCE_LOW);
                mChannel.setLightColor(Color.RED);
                mChannel2.setLightColor(Color.YELLOW);
                mChannel2.setDescription("보충 설명");
                mChannel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);
                notificationManager.createNotificationChannel(mChannel2);
                notificationBuilder = new NotificationCompat.Builder(this,mChannel.getId());
            }else{
                notificationBuilder = new NotificationCompat.Builder(this);
            }


            //push mode sound and vibe
            SharedPreferences modeShared = getSharedPreferences("PushMode",MODE_PRIVATE);
            String soundMode = modeShared.getString("sound","off");//default off
            String vibeMode = modeShared.getString("vibe","off");
            Log.i("MODE",soundMode+"/"+vibeMode);


            // The four on/off pairs choose sound and vibration, and any other stored value falls
            // to the last branch, which acts like both on. Only the all-off case moves the
            // notification to the low-importance second channel. On O and later, the channel's own
            // settings govern sound and vibration rather than these builder calls.
            if(soundMode.equals("on")&&vibeMode.equals("on")){
                notificationBuilder.setAutoCancel(true).setSmallIcon(R.drawable.pushicon).setDefaults(Notification.DEFAULT_VIBRATE).setContentTitle(contentTitle).setContentIntent(pendingIntent).setSound(defaultSoundUri);
            }else if(soundMode.equals("on")&&vibeMode.equals("off")) {
                notificationBuilder.setAutoCancel(true).setSmallIcon(R.drawable.pushicon).setContentTitle(contentTitle).setContentIntent(pendingIntent).setSound(defaultSoundUri);
            }else if(soundMode.equals("off")&&vibeMode.equals("on")){
                notificationBuilder.setAutoCancel(true).setSmallIcon(R.drawable.pushicon).setDefaults(Notification.DEFAULT_VIBRATE).setContentTitle(contentTitle).setContentIntent(pendingIntent);
            }
            else if(soundMode.equals("off")&&vibeMode.equals("off")){
                notificationBuilder.setAutoCancel(true).setSmallIcon(R.drawable.pushicon).setContentTitle(contentTitle).setChannelId("andokdcapp2").setContentIntent(pendingIntent);
            }
            else{
                notificationBuilder.setAutoCancel(true).setSmallIcon(R.drawable.pushicon).setDefaults(Notification.DEFAULT_VIBRATE).setContentTitle(contentTitle).setContentIntent(pendingIntent).setSound(defaultSoundUri);
            }
            // Because the id is always 0, each notification replaces the one shown before it
            // instead of stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Resolves MAIN/LAUNCHER activities and returns the name of the first one whose package
     * matches this app's, compared ignoring case. Returns null when none matches.
     */
    private String getLauncherClassName() {

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");

        List<ResolveInfo> resolveInfos = getApplicationContext()
                .getPackageManager().queryIntentActivities(intent,
                        0);
        String className = null;
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;//패키지명.
            if (packageName
                    .equalsIgnoreCase(getPackageName())) {
                className = resolveInfo.activityInfo.name;
                break;
            }
        }

        return className;
    }


}
