/*
 * Posts a meditation reminder notification once enough days have passed since the last meditation,
 * then records a reminder page view in analytics. Both the interval and the last timestamp come
 * from default shared preferences, and tapping the notification opens GreetActivity.
 */
package com.ixvavan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ReminderReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent bootintent) {

		

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);  
		// With no stored timestamp the default is the current time, so the elapsed check below is
		// false and no reminder is posted.
		long lastMeditationTimeStamp = settings.getLong("last_meditation_timestame", System.currentTimeMillis());
		long MilliPerDay = AlarmManager.INTERVAL_DAY;
		String nextReminderStr = settings.getString("reminder_every", "2");
		// "reminder_every" is a day count stored as a string; parseInt throws on non-numeric text.
		int nextReminder = Integer.parseInt(nextReminderStr);
		
		// Zero or less disables reminders; the int count is promoted to long before multiplying,
		// so a setting of 2 fires once more than 172,800,000 ms have passed since the last
		// meditation.
		if(nextReminder > 0 && System.currentTimeMillis() > (nextReminder*MilliPerDay  + lastMeditationTimeStamp)   )
		{
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon, "Meditation Reminder", System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL; 
			Intent intent = new Intent(context, GreetActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

			notification.setLatestEventInfo(context, "Meditation reminder",
				"Please remember to meditate today.", contentIntent);

			// The fixed id 0 means each new reminder replaces the previous one rather than
			// stacking, and FLAG_AUTO_CANCEL removes it when tapped.
			mNotificationManager.notify(0, notification);
			
			//go google analytics
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	 		tracker.startNewSession("UA-XXXXXXX-X", context);
	 		
	 		tracker.trackPageView("/reminder");
	 		tracker.dispatch();
		}
    }  
}
