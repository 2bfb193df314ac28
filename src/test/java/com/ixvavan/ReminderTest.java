/*
 * Calls ReminderReceiver directly with a stored last meditation time and reminder setting, then
 * counts the notifications posted. A second test checks that a boot broadcast schedules the daily
 * alarm.
 */
package com.ixvavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private int remind(long daysSinceMeditation, String reminderEvery) {
		// The extra 1000 ms puts the last meditation just past the whole number of days, so 2 days
		// against setting 2 counts as old enough.
		prefs.edit().putLong("last_meditation_timestame", System.currentTimeMillis() - daysSinceMeditation * 86400000L - 1000)
				.putString("reminder_every", reminderEvery).commit();
		new ReminderReceiver().onReceive(app, new Intent());
		return shadowOf(notifications).size();
	}

	@Test
	public void remindsOnlyWhenLastMeditationIsOlderThanSetting() {
		// Counts add up across calls on one manager. 1 day under setting 2 and 30 days under
		// setting 0 post nothing; then 2 days under setting 2 posts the first notification.
		assertEquals(0, remind(1, "2"));
		assertEquals(0, remind(30, "0"));
		assertEquals(1, remind(2, "2"));
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Meditation reminder", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(GreetActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootSchedulesDailyReminder() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		MeditationTest.assertReminderAlarmSet(app);
	}
}
