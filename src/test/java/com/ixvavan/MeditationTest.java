/*
 * Robolectric tests of the meditation session start BuddhistMeditationTrainerActivity and advance
 * the main looper's clock so its countdown runs. They check the countdown text, the wake lock, the
 * flight mode switch, the sound modes, the end dialog, the karma credit and the daily reminder
 * alarm. Reflection reaches the SoundPool inside the trainer so that played sounds can be counted.
 * runToExit lets the paths that call System.exit(-1) run inside the test JVM.
 */
package com.ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeditationTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the activity with no intent extras and takes it through create, start and resume, so
	 * its timer and wake lock are already started.
	 */
	static ActivityController<BuddhistMeditationTrainerActivity> session() {
		return Robolectric.buildActivity(BuddhistMeditationTrainerActivity.class).setup();
	}

	static void idle(int seconds) {
		// Moves the paused main looper's clock forward and runs every delayed post due in that
		// span; this is how the session's countdown advances here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static int icon(BuddhistMeditationTrainerActivity activity, int id) {
		// Returns the resource id that the ImageView's drawable was made from, so icon swaps can
		// be compared against R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static SoundPool soundPool() throws Exception {
		// Reads the trainer's private sounds field and then the SoundManager's mSoundPool, so
		// renaming either field breaks these tests at run time.
		Field sounds = BuddhistMeditationTrainer.class.getDeclaredField("sounds");
		sounds.setAccessible(true);
		Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return (SoundPool) pool.get(sounds.get(BuddhistMeditationTrainer.getInstance()));
	}

	/** Runs what ends the process, stopping its System.exit(-1) from ending the test JVM. */
	static void runToExit(Runnable run) {
		// Every permission is allowed except process exit, which becomes a SecurityException
		// carrying the status. The finally block puts the earlier manager back for the tests that
		// follow.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			run.run();
			// fail throws an AssertionError, which the catch below does not take, so a run that
			// returns without exiting fails the test.
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit -1", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
	}

	static void assertReminderAlarmSet(Context context) {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 86400000 ms is 24 hours, so the reminder repeats daily.
		assertEquals(86400000L, alarm.getIntervalMs());
		assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	int airplaneMode() {
		// The -1 default is returned while the setting has never been written.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
	}

	SharedPreferences levels() {
		return app.getSharedPreferences("MeditationPref", Context.MODE_PRIVATE);
	}

	@Test
	public void meditateButtonOpensSessionThatCountsDown() {
		GreetActivity greet = Robolectric.setupActivity(GreetActivity.class);
		greet.findViewById(R.id.imageButton1).performClick();
		// The click swaps the button background to but1 and starts the session through an action
		// string that the manifest must map to the session activity.
		assertEquals(R.drawable.but1, shadowOf(greet.findViewById(R.id.imageButton1).getBackground()).getCreatedFromResId());
		Intent intent = shadowOf(greet).getNextStartedActivity();
		assertEquals("com.ixvavan.BuddhistMeditationTrainerActivity", intent.getAction());
		assertEquals(BuddhistMeditationTrainerActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		BuddhistMeditationTrainerActivity activity = Robolectric.buildActivity(BuddhistMeditationTrainerActivity.class, intent).setup().get();
		assertEquals(BuddhistMeditationTrainer.getInstance().getQuote(), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		idle(5);
		// A 3 min session is 180 s. After 5 s the text shows 2:5x, and only that prefix is
		// checked, so small timing drift still passes.
		assertTrue(((TextView) activity.findViewById(R.id.textView2)).getText().toString().startsWith("Time remaining: 2:5"));
		assertEquals(180, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getMax());
		assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress() < 180);
	}

	@Test
	public void planeIconTogglesFlightMode() {
		BuddhistMeditationTrainerActivity activity = session().get();
		assertEquals(R.drawable.plane, icon(activity, R.id.plane));
		activity.findViewById(R.id.plane).performClick();
		assertEquals(1, airplaneMode());
		// The choice is also kept under the key plainMode, spelled as the code writes it; the next
		// test relies on that key.
		assertTrue(levels().getBoolean("plainMode", false));
		assertEquals(R.drawable.nonplane, icon(activity, R.id.plane));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Flight mode on"));
		activity.findViewById(R.id.plane).performClick();
		assertEquals(0, airplaneMode());
		assertEquals(R.drawable.plane, icon(activity, R.id.plane));
	}

	@Test
	public void savedFlightModeIsAppliedAtStartAndRevertedAtEnd() {
		levels().edit().putBoolean("plainMode", true).commit();
		ActivityController<BuddhistMeditationTrainerActivity> controller = session();
		assertEquals(1, airplaneMode());
		assertEquals(R.drawable.nonplane, icon(controller.get(), R.id.plane));
		controller.get().finish();
		// Finishing and running the lifecycle to destroy switches flight mode back off. A fresh
		// session then takes the wake lock again.
		controller.pause().stop().destroy();
		assertEquals(0, airplaneMode());
		session();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void muteIconCyclesModesAndModeThreeRingsEveryTenTicks() throws Exception {
		BuddhistMeditationTrainerActivity activity = session().get();
		SoundPool pool = soundPool();
		assertEquals(R.drawable.endsoundicon, icon(activity, R.id.mute));
		// The mute icon cycles play_meditation_sound from 2 to 3, then to a third mode shown by
		// muteonicon, then back to 2.
		activity.findViewById(R.id.mute).performClick();
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("play_meditation_sound", null));
		assertEquals(R.drawable.muteofficon, icon(activity, R.id.mute));
		assertEquals("Meditation sounds unmuted.", ShadowToast.getTextOfLatestToast());
		idle(5);
		// In mode 3 the bell has not rung after 5 s but has rung once by 10 s.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.zenbell));
		idle(5);
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.zenbell).size());
		activity.findViewById(R.id.mute).performClick();
		assertEquals(R.drawable.muteonicon, icon(activity, R.id.mute));
		idle(20);
		// In the next mode, 20 more seconds add no bell, so the count stays at 1.
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.zenbell).size());
		activity.findViewById(R.id.mute).performClick();
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("play_meditation_sound", null));
		assertEquals(R.drawable.endsoundicon, icon(activity, R.id.mute));
	}

	@Test
	public void timerEndAsksToShareAndExitCreditsTheMeditation() throws Exception {
		BuddhistMeditationTrainerActivity activity = session().get();
		SoundPool pool = soundPool();
		// At 181 s the 180 s end has passed, so the end dialog is shown and the bell has rung
		// once.
		idle(181);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.zenbell).size());
		long before = System.currentTimeMillis();
		runToExit(() -> GreetActivityTest.click(DialogInterface.BUTTON_NEGATIVE));
		// Leaving by the negative button credits 20 karma (10 to 30) and stamps the time under
		// last_meditation_timestame, spelled as the code reads it. It also sets the daily reminder
		// and releases the wake lock.
		assertEquals(30, levels().getInt("slvl", 0));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("last_meditation_timestame", 0) >= before);
		assertReminderAlarmSet(app);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareOpensChooserAndItsReturnEndsTheSession() {
		BuddhistMeditationTrainerActivity activity = session().get();
		idle(181);
		GreetActivityTest.click(DialogInterface.BUTTON_POSITIVE);
		// Choosing share already raises karma from 10 to 20 before the chooser returns.
		assertEquals(20, levels().getInt("slvl", 0));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith(BuddhistMeditationTrainer.getInstance().getQuote()));
		assertTrue(text.endsWith("https://market.android.com/details?id=com.ixvavan"));
		runToExit(() -> shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null));
		// The chooser's return ends the session and adds 20 more, taking karma from 20 to 40.
		assertEquals(40, levels().getInt("slvl", 0));
	}

	@Test
	public void backBeforeTheEndAsksAndExitGivesNoCredit() {
		BuddhistMeditationTrainerActivity activity = session().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back before the end only opens a dialog. Its positive button resumes the countdown, as
		// the changed text after 5 s shows.
		assertFalse(activity.isFinishing());
		GreetActivityTest.click(DialogInterface.BUTTON_POSITIVE);
		String shown = ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
		idle(5);
		assertFalse(shown.equals(((TextView) activity.findViewById(R.id.textView2)).getText().toString()));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		runToExit(() -> GreetActivityTest.click(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(activity.isFinishing());
		// Leaving by the negative button before the end gives no credit: karma stays at 10 and
		// slvl is never written.
		assertEquals(10, BuddhistMeditationTrainer.getInstance().getSubLevel());
		assertFalse(levels().contains("slvl"));
	}
}
