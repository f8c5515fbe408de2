/*
 * Schedules local notifications with AlarmManager and keeps a record of each pending one in
 * SharedPreferences. post takes an id from a static counter, builds the notification, wraps it in
 * a one-shot broadcast PendingIntent for an RTC wakeup alarm, and stores its fields under keys
 * suffixed by that id. When the alarm fires, AlarmReceiver deletes the record, sets up a
 * notification channel on Android O and later, and shows the notification under the same id.
 * cancel rebuilds a matching PendingIntent to cancel the alarm and deletes the record, and
 * queryScheduledNotifications rebuilds instances from the stored records. The "list" key holds the
 * pending ids, each followed by ":".
 */
package com.g5e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class KDNativeNotification {
	/**
	 * Created lazily by the first alarm delivered in the process and reused for all later ones, so
	 * its id and sound come from that first notification.
	 */
	protected static NotificationChannel CHANNEL;

	protected static final String DATABASE_KEY = "notifications";
	protected static final String DATABASE_TOKEN_SEPARATOR = ":";
	protected static final String DATABASE_TOKEN_LIST = "list";
	protected static final String DATABASE_TOKEN_TIME = "time";
	protected static final String DATABASE_TOKEN_TEXT = "text";
	protected static final String DATABASE_TOKEN_TITLE = "title";
	protected static final String DATABASE_TOKEN_IMAGE = "image";

	/**
	 * The starting id is wall-clock milliseconds modulo 864,000,000 (ten days), which fits in an
	 * int; post takes the current value and increments it.
	 */
	protected static int m_GlobalID = (int) (System.currentTimeMillis() % (24 * 60 * 60 * 1000L * 10));

	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// init passes a null intent, so that call returns here without doing anything.
				if (intent == null || !intent.hasExtra("id") || !intent.hasExtra("notification"))
					return;

				int id = intent.getIntExtra("id", 0);
				// The record is removed before showing, so a fired notification no longer appears
				// in queryScheduledNotifications.
				deleteDatabaseRecord(context, id);

				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = intent.getParcelableExtra("notification");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (CHANNEL == null) {
						if (notification.sound != null) {
							CHANNEL = new NotificationChannel(notification.sound.getLastPathSegment(),	// the sound resource name doubles as channel id
								notification.extras.getString(Notification.EXTRA_TITLE), NotificationManager.IMPORTANCE_DEFAULT);
							CHANNEL.setSound(notification.sound, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());
						} else
							CHANNEL = new NotificationChannel("default", notification.extras.getString(Notification.EXTRA_TITLE), NotificationManager.IMPORTANCE_DEFAULT);

						nm.createNotificationChannel(CHANNEL);
					}

					// On O and later the notification must name a channel, so it is rebuilt from
					// the parceled copy with the channel id added.
					Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
					builder.setChannelId(CHANNEL.getId());
					notification = builder.build();
				}

				nm.notify(id, notification);

			} catch (Throwable t) {
				// Any failure is only logged, so a malformed alarm shows nothing and does not
				// crash the receiver.
				t.printStackTrace();
			}
		}
	}

	public static void init(Context context) {
		// With a null intent onReceive returns at its first check, so this call only loads the
		// class and sets up its static fields.
		new AlarmReceiver().onReceive(context, null);
	}


	public static Object[] queryScheduledNotifications(Context context) {
		Vector<KDNativeNotification> notifications = new Vector<KDNativeNotification>();

		SharedPreferences database = context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);

		StringTokenizer tokenizer = new StringTokenizer(database.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();

			// The time argument is ignored by the constructor, and the context must be an Activity
			// because the constructor casts it.
			KDNativeNotification notification = new KDNativeNotification(context, 0);

			notification.m_ID = Integer.parseInt(id);
			// Each stored field falls back to the constructor's default when its key is missing.
			notification.m_Time = database.getLong(DATABASE_TOKEN_TIME + id, notification.m_Time);
			notification.m_Text = database.getString(DATABASE_TOKEN_TEXT + id, notification.m_Text);
			notification.m_Title = database.getString(DATABASE_TOKEN_TITLE + id, notification.m_Title);
			notification.m_Image = database.getString(DATABASE_TOKEN_IMAGE + id, notification.m_Image);

			notifications.add(notification);
		}

		return notifications.toArray();
	}

	protected Context m_Context;
	protected int m_ID;
	protected long m_Time;
	protected String m_Text;
	protected String m_Title;
	protected String m_Image;

	/**
	 * m_Time starts at the current time whatever time is passed, and m_ID -1 marks an instance
	 * that has not been posted.
	 */
	public KDNativeNotification(Context context, long time) {
		m_Context = context;
		m_Time = System.currentTimeMillis();
		m_Text = "";
		m_Title = ((Activity) m_Context).getTitle().toString();
		m_ID = -1;
	}

	public void destroy() {
	}

	public long getTime() {
		return m_Time;
	}

	public void setTime(long time) {
		m_Time = time;
	}

	public String getText() {
		return m_Text;
	}

	public void setText(String text) {
		m_Text = text;
	}

	public String getTitle() {
		return m_Title;
	}

	public void setTitle(String title) {
		m_Title = title;
	}

	public String getImage() {
		return m_Image;
	}

	public void setImage(String image) {
		m_Image = image;
	}

	public void post() {
		// The id must be set before composeIntent, which uses it for the intent data and the
		// request code.
		m_ID = m_GlobalID++;

		AlarmManager am = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time m_Time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, m_Time, composeIntent(true));

		insertDatabaseRecord();
	}

	public void cancel() {
		// An instance that was never posted or restored from the database has nothing to cancel.
		if (m_ID < 0)
			return;

		AlarmManager am = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);
		// Intent matching ignores extras, so this intent without the notification still matches
		// the alarm's, because the data and request code are the same.
		am.cancel(composeIntent(false));

		deleteDatabaseRecord(m_Context, m_ID);
	}

	/* package */ Notification composeNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(m_Context);

		// Every default flag is set. A custom sound below clears DEFAULT_SOUND again.
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		builder.setSmallIcon(m_Context.getApplicationInfo().icon);
		builder.setWhen(m_Time);
		builder.setTicker(m_Text);
		builder.setContentText(m_Text);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(m_Text));
		builder.setContentTitle(m_Title);
		// Using m_ID as the request code gives each notification its own content intent; tapping
		// it launches the activity's current intent.
		builder.setContentIntent(PendingIntent.getActivity(m_Context, m_ID, ((Activity) m_Context).getIntent(),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// getIdentifier returns 0 when the resource is missing, in which case the app icon set
		// above stays the small icon.
		int id = m_Context.getResources().getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());
		if (id != 0)
			builder.setSmallIcon(id);

		if (m_Image != null) {
			try {
				// The image is an asset path; if it cannot be opened or decoded the notification
				// goes out without a large icon.
				InputStream in = m_Context.getAssets().open(m_Image);
				try {
					builder.setLargeIcon(BitmapFactory.decodeStream(in));
				} finally {
					in.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		id = m_Context.getResources().getIdentifier("color/app_accent", null, m_Context.getPackageName());
		if (id != 0) {
			builder.setColor(ContextCompat.getColor(m_Context, id));
		}

		id = m_Context.getResources().getIdentifier("raw/sound_notification", null, m_Context.getPackageName());
		if (id != 0) {
			builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);	// must reset old default value here unfortunately
			// the sound resource name is later used as channel id, so a new sound gets a new channel
			builder.setSound(new Uri.Builder ()
				.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(m_Context.getResources().getResourcePackageName(id))
				.appendPath(m_Context.getResources().getResourceTypeName(id))
				.appendPath(m_Context.getResources().getResourceEntryName(id)).build());
		}
		
		return builder.build();
	}

	/* package */ PendingIntent composeIntent(boolean execution) {
		Intent intent = new Intent(m_Context, AlarmReceiver.class);
		// The "notify:<id>" data makes intents for different ids distinct, since extras are not
		// part of intent matching.
		intent.setData(Uri.fromParts("notify", String.valueOf(m_ID), null));

		if (execution) {
			intent.putExtra("id", m_ID);
			intent.putExtra("notification", composeNotification());
		}

		// FLAG_ONE_SHOT lets the broadcast be sent only once.
		return PendingIntent.getBroadcast(m_Context, m_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	/* package */ void insertDatabaseRecord() {
		SharedPreferences database = m_Context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = database.edit();

		// Appends the id and a separator, so "" becomes "7:" and then "7:8:"; an id already in the
		// list is not checked for.
		editor.putString(DATABASE_TOKEN_LIST, database.getString(DATABASE_TOKEN_LIST, "") + m_ID + DATABASE_TOKEN_SEPARATOR);
		editor.putLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
		editor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
		editor.putString(DATABASE_TOKEN_TITLE + m_ID, m_Title);
		editor.putString(DATABASE_TOKEN_IMAGE + m_ID, m_Image);
		editor.commit();
	}

	/* package */ static void deleteDatabaseRecord(Context context, int id) {
		SharedPreferences database = context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = database.edit();

		// A leading separator lets the token match whole ids only, so deleting 5 from "15:5:" leaves "15:".
		String list = DATABASE_TOKEN_SEPARATOR + database.getString(DATABASE_TOKEN_LIST, "");

		String token = DATABASE_TOKEN_SEPARATOR + id + DATABASE_TOKEN_SEPARATOR;
		int offset;
		// Each match drops the token but keeps its last separator: in ":15:5:" the token ":5:"
		// sits at offset 3, leaving ":15" + ":" = ":15:"; the loop repeats until no copy of the id
		// is left.
		while ((offset = list.indexOf(token)) >= 0)
			list = list.substring(0, offset) + list.substring(offset + token.length() - 1);

		// substring(1) strips the leading separator added above, so ":15:" is stored as "15:".
		editor.putString(DATABASE_TOKEN_LIST, list.substring(1));
		editor.remove(DATABASE_TOKEN_TIME + id);
		editor.remove(DATABASE_TOKEN_TEXT + id);
		editor.remove(DATABASE_TOKEN_TITLE + id);
		editor.remove(DATABASE_TOKEN_IMAGE + id);
		editor.commit();
	}
}
