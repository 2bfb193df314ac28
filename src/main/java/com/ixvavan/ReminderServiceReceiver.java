/*
 * Schedules a repeating wake-up alarm that broadcasts to ReminderReceiver once a day, with the
 * first broadcast one day after this receiver runs; the incoming intent is unused.
 */
package com.ixvavan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent bootintent) {

		long MilliPerDay = AlarmManager.INTERVAL_DAY;
		
	    Intent intent = new Intent(context, ReminderReceiver.class);
	    // The same request code and target always yield a matching PendingIntent, and setRepeating
	    // replaces any alarm already set for it, so repeated broadcasts reschedule rather than add
	    // alarms.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234324243, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MilliPerDay, MilliPerDay, pendingIntent);
	}

}
