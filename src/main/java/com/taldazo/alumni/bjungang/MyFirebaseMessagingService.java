/*
 * Handles incoming Firebase Cloud Messaging messages: any message with a data payload raises a
 * stored badge counter, broadcasts the new count to the launcher and may show a notification that
 * opens MainActivity. onMessageReceived passes the message to sendNotification. That method reads
 * the "Badge", "EnablePush", "PushTime" and "PushMode" SharedPreferences to decide whether to
 * notify and with which sound and vibration. getLauncherClassName supplies the launcher activity
 * name for the badge broadcast. Every notification is posted with id 1, so each new one replaces
 * the one before.
 */
package com.taldazo.alumni.bjungang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldazo.alumni.andokdcapp.MainActivity;
import com.taldazo.alumni.andokdcapp.R;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

	private static final String TAG = "MyFirebaseMsgService";

	/**
	 * Replaced with a new builder on each sendNotification call just before it is used, so nothing
	 * carries over between messages.
	 */
	NotificationCompat.Builder notificationBuilder = null;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if( remoteMessage.getData().size() > 0 )
		{
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			// Create the pending intent and add it to the notification
			sendNotification(remoteMessage);
		}

		// Check if message contains a notification payload.
		if( remoteMessage.getNotification() != null )
		{
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM
	 * message.
	 */
	private void sendNotification(RemoteMessage messageBody)
	{
		int badgeCount = 0;

		SharedPreferences badgeSharedPreferences = getSharedPreferences("Badge", MODE_PRIVATE);
		// The count persists across messages and starts at 0 when the key is missing.
		badgeCount = badgeSharedPreferences.getInt( "BadgeCount", 0 );

		badgeCount ++;

		SharedPreferences.Editor editor = badgeSharedPreferences.edit();
		editor.putInt( "BadgeCount", badgeCount );
		// commit() writes synchronously, so the next message reads the increased value; the badge
		// grows even when push is disabled or falls in quiet hours, because those checks come
		// later.
		editor.commit();

		Log.i("badgeCount", String.valueOf(badgeCount));

		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", badgeCount);
		badgeIntent.putExtra("badge_count_package_name", getPackageName());
		// getLauncherClassName can return null when no launcher activity of this package is found.
		badgeIntent.putExtra("badge_count_class_name", getLauncherClassName());
		sendBroadcast(badgeIntent);

		Log.i("badgeCount", getPackageName());
		Log.i("badgeCount", getLauncherClassName());


		// Intent
		Log.i("Notification data", messageBody.getData() +"");
		// Without "ticker" the tap opens the start page; without "_" the whole ticker is the code.
		String ticker = messageBody.getData().get("ticker");
		String msg = messageBody.getData().get("msg");
		String title = messageBody.getData().get("title");

		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top instead of stacking a
		// second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String bcode = null;
		if( ticker != null )
		{
			int tindex = ticker.indexOf ("_");
			// Example: ticker "B12_7" gives tindex 3 and bcode "B12"; ticker "B12" has no "_", so
			// tindex is -1 and bcode is "B12".
			bcode = ticker.substring (0, tindex < 0 ? ticker.length () : tindex);

			Log.i("sendNotification bcode", bcode);
			intent.putExtra("bcode", bcode);
		}

		// MessageBody
		if( msg == null )
			msg = "제목이 없는 글입니다.";

		SharedPreferences prefs = getSharedPreferences ("EnablePush", MODE_PRIVATE);
		// A missing flag counts as "on"; any other stored value skips the notification entirely.
		String flag = prefs.getString ("flag", "on");

		if( flag.equals ("on") )
		{
			////////////// 시간 셋팅 ////////////////////////////////
			// 푸시가 오지 않게 할 시간을 설정한다.
			SharedPreferences pushPrefs = getSharedPreferences ("PushTime", MODE_PRIVATE);
			String startTime = pushPrefs.getString ("startTime", "");
			String endTime = pushPrefs.getString ("endTime", "");

			// Quiet hours are checked only if at least one time is stored, and compared only when
			// both contain ":", read as hour and minute.
			if( !startTime.equals ("") || !endTime.equals ("") )
			{
				if( startTime.contains (":") && endTime.contains (":") )
				{
					String[] startSplitTime = startTime.split (":");
					String[] endSplitTime = endTime.split (":");

					int off_startTime_hour = Integer.parseInt (startSplitTime[0]);
					int off_startTime_minute = Integer.parseInt (startSplitTime[1]);
					int off_endTime_hour = Integer.parseInt (endSplitTime[0]);
					int off_endTime_minute = Integer.parseInt (endSplitTime[1]);

					// 현재 시간 구하기
					long mNow = System.currentTimeMillis ();
					Date mReDate = new Date (mNow);
					SimpleDateFormat mFormat = new SimpleDateFormat ("HH:mm");
					// Formats the current local time as 24-hour "HH:mm" so it can be split the
					// same way as the stored times.
					String nowTime = mFormat.format (mReDate);

					String[] splitTime = nowTime.split (":");

					int nowTimeHour = Integer.parseInt (splitTime[0]);
					int nowTimeMinute = Integer.parseInt (splitTime[1]);

					Log.i ("현재 시간", nowTimeHour + "시 " + nowTimeMinute + "분 입니다");
					Log.i ("설정 시간", off_startTime_hour + "시 " + off_startTime_minute + "분 부터" +
							off_endTime_hour + "시 " + off_endTime_minute + "분 입니다");

					// 비교하기 위해서 sum한다.
					long curSumTime = Time.valueOf (nowTimeHour + ":" + nowTimeMinute + ":00").getTime ();
					long startSumTime = Time.valueOf (off_startTime_hour + ":" + off_startTime_minute + ":00").getTime ();
					// Time.valueOf parses "h:m:s" and getTime gives milliseconds for that time of
					// day on a fixed date, so the three values compare as times of day. Example:
					// start 22:00, end 07:00, now 23:30: start is after end, so the wrap-around
					// test applies and 23:30 >= 22:00 suppresses the push. Both ends are
					// inclusive.
					long endSumTime = Time.valueOf (off_endTime_hour + ":" + off_endTime_minute + ":00").getTime ();

					// A start later than the end spans midnight.
					if( startSumTime <= endSumTime ? curSumTime >= startSumTime && curSumTime <= endSumTime
							: curSumTime >= startSumTime || curSumTime <= endSumTime )
					{
						Log.i ("PUSH OFF TIME", "CALL");
						// Leaves without notifying, although the badge count was already raised
						// and broadcast.
						return;
					}
				}
			}
			////////////////////////////////////////////////////////////


			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			SharedPreferences modePrefs = getSharedPreferences("PushMode", MODE_PRIVATE);
			String soundState = modePrefs.getString("sound", "on");
			// Sound defaults to on and vibration to off when unset.
			String vibeState = modePrefs.getString("vibe", "off");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannelImp = new NotificationChannel("impChannel", "알람 소리 키는 설정", NotificationManager.IMPORTANCE_HIGH);
				// The vibration state is part of the ID, giving "defChannel_on", "defChannel_off",
				// "lowChannel_on" or "lowChannel_off"; the sound setting picks default or low
				// importance.
				NotificationChannel notificationChannelDef = new NotificationChannel("defChannel_" + vibeState, "중요도 기본 설정", NotificationManager.IMPORTANCE_DEFAULT);
				NotificationChannel notificationChannelLow = new NotificationChannel("lowChannel_" + vibeState, "중요도 낮음 설정", NotificationManager.IMPORTANCE_LOW);


				NotificationChannel selectedChannel = null;
				if (soundState.equals("on")) {
					selectedChannel = notificationChannelDef;
				} else {
					selectedChannel = notificationChannelLow;
				}

				if (vibeState.equals("on")) {
					selectedChannel.enableVibration(true);
					// Android reads this as alternating off/on durations in milliseconds, starting
					// with the delay before the first vibration.
					long[] createVibration =
							{100, 200, 300, 400, 500, 400, 300, 200, 400};
					selectedChannel.setVibrationPattern(createVibration);
				} else {
					selectedChannel.enableVibration(false);
				}

				Log.e("selected channel", String.valueOf(selectedChannel));
				// Once a channel ID exists, the system keeps its original importance and
				// vibration, so each sound/vibration combination has a channel ID of its own.
				notificationManager.createNotificationChannel(selectedChannel);
				// The builder is tied to the chosen channel, whose importance and vibration
				// settings govern the sound and vibration on Android O and later.
				notificationBuilder = new NotificationCompat.Builder(this, selectedChannel.getId());
				notificationBuilder.setAutoCancel(true)
						.setSmallIcon(R.drawable.pushicon)
						.setContentTitle(msg)
						.setContentIntent(contentIntent);
			} else {
				// Before Android O there are no channels, so sound and vibration are set on each
				// notification; the final else covers stored values other than "on"/"off" and uses
				// both.
				notificationBuilder = new NotificationCompat.Builder(this);
				Log.i("MODE", soundState + "/" + vibeState);
				if (soundState.equals("on") && vibeState.equals("on")) {
					notificationBuilder.setAutoCancel(true)
							.setSmallIcon(R.drawable.pushicon)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentTitle(msg)
							.setContentIntent(contentIntent)
							.setSound(defaultSoundUri);
				}
				else if (soundState.equals("on") && vibeState.equals("off")) {
					notificationBuilder.setAutoCancel(true)
							.setSmallIcon(R.drawable.pushicon)
							.setContentTitle(msg)
							.setContentIntent(contentIntent)
							.setSound(defaultSoundUri);
				}
				else if (soundState.equals("off") && vibeState.equals("on")) {
					notificationBuilder.setAutoCancel(true)
							.setSmallIcon(R.drawable.pushicon)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentTitle(msg)
							.setContentIntent(contentIntent);
				}
				else if (soundState.equals("off") && vibeState.equals("off")) {
					notificationBuilder.setAutoCancel(true)
							.setSmallIcon(R.drawable.pushicon)
							.setContentTitle(msg)
							.setContentIntent(contentIntent);
				}
				else {
					notificationBuilder.setAutoCancel(true)
							.setSmallIcon(R.drawable.pushicon)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentTitle(msg)
							.setContentIntent(contentIntent)
							.setSound(defaultSoundUri);
				}
			}

			// The fixed id 1 makes each notification replace the previous one from this service.
			notificationManager.notify(1, notificationBuilder.build());
		}
	}

	/**
	 * Queries every activity that handles MAIN with the LAUNCHER category and returns the name of
	 * the first whose package matches this app's package, ignoring case; returns null if none
	 * matches.
	 */
	private String getLauncherClassName()
	{

		PackageManager pm = getApplicationContext().getPackageManager();

		//create the intent with default category to get the launcher activity
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		//find all applications able to handle our intent
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

		for( ResolveInfo resolveInfo : resolveInfos )
		{
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if( pkgName.equalsIgnoreCase(getPackageName()) )
			{
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

}
