/*
 * Singleton ContextWrapper that posts the app's notifications. On API 26 and above, the
 * constructor registers seven high-importance channels that share one vibration pattern and the
 * default sound. showNotificationWithIntents reserves the next persisted notification id, turns
 * its intents into a back-stack PendingIntent and passes that to showNotification.
 * showNotification then builds a channel-based notification, or a compat one without a channel,
 * and posts it under the current id. The two pieces of shared state are lastNotifyTime, which
 * throttles sound, and notificationId, which is saved in SharedPreferences.
 */
package com.quavofen.nextenergy.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quavofen.nextenergy.R;

@SuppressLint("NewApi")
public class NotificationHelper extends ContextWrapper {

	/**
	 * A channelId given to showNotification must be one of these seven for the channel path to
	 * find a registered channel.
	 */
	private static final String MOTION_CHANNEL_ID = "motion_channel";
	private static final String THERMO_CHANNEL_ID = "thermo_channel";
	private static final String SMART_METER_CHANNEL_ID = "smart_meter_channel";
	private static final String OMRON_ENV_CHANNEL_ID = "omron_env_channel";
	private static final String BEEP_CHANNEL_ID = "beep_channel";
	private static final String PWDBOARD_CHANNEL_ID = "pwdboard_channel";
	private static final String COMMON_CHANNEL_ID = "common_channel";
	
	private NotificationManager mNotificationManager;

	private long lastNotifyTime = 0;
	/**
	 * -1 marks that the counter has not been loaded yet; the first nextNotificationId call reads
	 * the saved value from prefs.
	 */
	private int notificationId = -1;

	private SharedPreferences prefs;
	private String prefsName = "notifycation_helper";

  public static NotificationHelper instance;

	private NotificationHelper(Context context) {
		super(context);

		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			createChannel(defaultSound, MOTION_CHANNEL_ID);
			createChannel(defaultSound, THERMO_CHANNEL_ID);
			createChannel(defaultSound, SMART_METER_CHANNEL_ID);
			createChannel(defaultSound, OMRON_ENV_CHANNEL_ID);
			createChannel(defaultSound, BEEP_CHANNEL_ID);
			createChannel(defaultSound, PWDBOARD_CHANNEL_ID);
			createChannel(defaultSound, COMMON_CHANNEL_ID);
		}
	}

	/**
	 * An id not listed in the switch leaves channel null, so nothing is registered for it.
	 */
	private void createChannel(Uri defaultSound, String channelId) {
		NotificationChannel channel = null;
		switch (channelId) {
			case MOTION_CHANNEL_ID:
				channel = new NotificationChannel(MOTION_CHANNEL_ID,
					getString(R.string.motion_pixi), NotificationManager.IMPORTANCE_HIGH);
				break;
			case THERMO_CHANNEL_ID:
				channel = new NotificationChannel(THERMO_CHANNEL_ID,
					getString(R.string.thermo_pixi), NotificationManager.IMPORTANCE_HIGH);
				break;
			case SMART_METER_CHANNEL_ID:
				channel = new NotificationChannel(SMART_METER_CHANNEL_ID,
					getString(R.string.title_smart_meter), NotificationManager.IMPORTANCE_HIGH);
				break;
			case OMRON_ENV_CHANNEL_ID:
				channel = new NotificationChannel(OMRON_ENV_CHANNEL_ID,
					getString(R.string.str_accessory_omron), NotificationManager.IMPORTANCE_HIGH);
				break;
			case BEEP_CHANNEL_ID:
				channel = new NotificationChannel(BEEP_CHANNEL_ID,
					getString(R.string.accessory_beep), NotificationManager.IMPORTANCE_HIGH);
				break;
			case PWDBOARD_CHANNEL_ID:
				channel = new NotificationChannel(PWDBOARD_CHANNEL_ID,
					getString(R.string.str_general_distribution_board), NotificationManager.IMPORTANCE_HIGH);
				break;
			case COMMON_CHANNEL_ID:
				channel = new NotificationChannel(COMMON_CHANNEL_ID,
					getString(R.string.common), NotificationManager.IMPORTANCE_HIGH);
				break;
		}
		if (channel != null) {
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(true);
			// Android reads this array as alternating wait and vibrate durations in milliseconds,
			// beginning with a 100 ms wait.
			long[] vibratePattern = { 100, 200, 300, 400, 500, 400, 300, 200, 400 };
			channel.setVibrationPattern(vibratePattern);

			AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
			channel.setSound(defaultSound, audioAttributes);

			NotificationManager manager = getNotificationManager();
			manager.createNotificationChannel(channel);
		}
	}
	
	private NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	/**
	 * The counter is loaded once and then stepped, and each new value is saved so ids keep rising
	 * across restarts. For example, a saved value of 5 gives 6. When the next value would be
	 * Integer.MAX_VALUE it wraps to 0 instead.
	 */
	private final int nextNotificationId() {
		if (notificationId < 0) {
			notificationId = prefs.getInt("message_id", 0);
		}

		if ((notificationId + 1) == Integer.MAX_VALUE) {
			notificationId = 0;
		} else {
			++notificationId;
		}

		prefs.edit().putInt("message_id", notificationId).apply();

		return notificationId;
	}

	/**
	 * Not synchronized. The context given on the first call is the one wrapped for the life of the
	 * process.
	 */
	public static NotificationHelper getInstance(Context context) {
    if (instance == null) {
      instance = new NotificationHelper(context);
    }
    return instance;
  }

	private Bitmap loadLargeIcon() {
		Resources res = this.getResources();
		return BitmapFactory.decodeResource(res, R.drawable.ic_app);
	}

	/**
	 * Intents are stacked in array order, and the last one is the screen that opens. Using the
	 * notification id as the request code keeps each PendingIntent separate, while
	 * FLAG_UPDATE_CURRENT refreshes the extras if an id is reused.
	 */
	public void showNotificationWithIntents(String title, String message, Intent[] intents, String channelId) {
		notificationId = nextNotificationId();

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		for (int i = 0; i < intents.length; i++) {
			stackBuilder.addNextIntent(intents[i]);
		}

    PendingIntent pendingIntent;
		pendingIntent = stackBuilder.getPendingIntent(
				notificationId,
				PendingIntent.FLAG_UPDATE_CURRENT
		);

		showNotification(title, message, pendingIntent, channelId);
	}

	public void showNotification(String title, String message, PendingIntent intent, String channelId) {
		long now = System.currentTimeMillis();
		// only play the sound if the previous notification was at least a second ago
		boolean playSound = now - lastNotifyTime >= 1000;
		lastNotifyTime = now;

		String ticker = title + " " + message;
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    Notification notification;
		// A null channelId falls back to the compat builder even on API 26 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
			Notification.Builder builder = new Notification.Builder(
				getApplicationContext(), channelId)
				.setAutoCancel(true).setContentTitle(title).setContentText(message)
				.setContentIntent(intent).setTicker(ticker).setWhen(now)
				.setCategory(Notification.CATEGORY_ALARM)
				.setSmallIcon(getSmallIconRes()).setLargeIcon(loadLargeIcon());

			if (playSound) {
				builder.setSound(defaultSound);
			} else {
				// A silent notification is put into a group named after its channel;
				// GROUP_ALERT_SUMMARY stops the children in that group from alerting.
				builder.setGroup(channelId).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
			}

			notification = builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext())
				.setAutoCancel(true).setContentTitle(title).setContentText(message)
				.setContentIntent(intent).setTicker(ticker).setWhen(now)
				.setCategory(Notification.CATEGORY_ALARM)
				.setSmallIcon(getSmallIconRes()).setLargeIcon(loadLargeIcon());

			if (playSound) {
				builder.setSound(defaultSound);
			}

			notification = builder.build();
		}

    // This posts under the id most recently reserved. A direct call to showNotification that skips
    // showNotificationWithIntents therefore replaces the last notification with that id.
    getNotificationManager().notify(notificationId, notification);
  }

  private int getSmallIconRes() {
    return R.drawable.ic_notification;
  }
}
