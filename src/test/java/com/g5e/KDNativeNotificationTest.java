/*
 * Posts two notifications before each test, through the same setTime, setTitle, setText and post
 * steps, then checks what Robolectric's AlarmManager and NotificationManager shadows hold. The
 * tests check that each post schedules one alarm at its time, and that queryScheduledNotifications
 * lists the notifications in posting order. Cancelling or firing one alarm removes only that
 * notification's record.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KDNativeNotificationTest {

	Activity activity;
	ShadowAlarmManager alarms;
	KDNativeNotification first, second;

	@Before
	public void postTwo() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The times are epoch milliseconds far in the future and 60,000 ms apart, so both alarms
		// stay pending and their order is known.
		first = post(4_000_000_000_000L, "Harvest", "Your crops are ready");
		second = post(4_000_000_060_000L, "Energy", "Energy is full");
	}

	KDNativeNotification post(long time, String title, String text) {
		KDNativeNotification notification = new KDNativeNotification(activity, 0);
		notification.setTime(time);
		notification.setTitle(title);
		notification.setText(text);
		notification.post();
		return notification;
	}

	String scheduled() {
		StringBuilder list = new StringBuilder();
		// The query returns plain Objects, so each one is cast back to KDNativeNotification.
		for (Object item : KDNativeNotification.queryScheduledNotifications(activity)) {
			KDNativeNotification notification = (KDNativeNotification) item;
			list.append(notification.getTime()).append(' ').append(notification.getTitle()).append(": ").append(notification.getText()).append('\n');
		}
		return list.toString();
	}

	@Test
	public void postSchedulesAlarmsAndListsThem() {
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// Each alarm triggers at exactly the time given to setTime.
		assertEquals(4_000_000_000_000L, scheduled.get(0).getTriggerAtMs());
		assertEquals(4_000_000_060_000L, scheduled.get(1).getTriggerAtMs());
		assertEquals("4000000000000 Harvest: Your crops are ready\n4000000060000 Energy: Energy is full\n", scheduled());
	}

	@Test
	public void cancelRemovesTheAlarmAndTheRecord() {
		first.cancel();

		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(4_000_000_060_000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
		assertEquals("4000000060000 Energy: Energy is full\n", scheduled());
	}

	@Test
	public void firedAlarmShowsTheNotification() throws Exception {
		// Fires the second alarm's PendingIntent. Idling the main looper then delivers the
		// broadcast, so the notification is shown before the asserts.
		alarms.getScheduledAlarms().get(1).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Energy", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Energy is full", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The shown notification must carry a channel id.
		assertNotNull(shown.get(0).getChannelId());
		// Showing a notification drops its record, and the other notification stays scheduled.
		assertEquals("4000000000000 Harvest: Your crops are ready\n", scheduled());
	}
}
