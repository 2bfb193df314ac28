/*
 * Robolectric tests of the start screen build GreetActivity and drive it by clicks, menu items and
 * dialog buttons. They check the views, the "MeditationPref" values and the
 * BuddhistMeditationTrainer singleton. Level and karma are read both from that singleton and from
 * what it writes to the preferences, so a change to either store shows up here.
 */
package com.ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GreetActivityTest {

	/**
	 * Each test gets a fresh activity, since JUnit makes a new instance of the class for every
	 * test method.
	 */
	private final GreetActivity activity = Robolectric.setupActivity(GreetActivity.class);

	/**
	 * MeditationTest shares this helper. It presses a button of the most recently shown dialog,
	 * then runs the main looper so the listener's posted work finishes before the asserts.
	 */
	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startScreenShowsLevelKarmaAndSessionLength() {
		assertEquals("You are at level 1 of 10", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
		ProgressBar karma = activity.findViewById(R.id.progressBar2);
		// Karma runs from 0 to 100 and starts at 10 at level 1; the later tests step it by 20 per
		// credited meditation.
		assertEquals(100, karma.getMax());
		assertEquals(10, karma.getProgress());
		assertTrue(((TextView) activity.findViewById(R.id.textView5)).getText().toString().contains("meditate for 3 min"));
		GoogleAnalyticsTracker.getInstance().dispatch();
		// Dispatch moves the queued page views into the log, where the entry page view for level 1
		// ends in /entry/1.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(log -> log.msg.endsWith("/entry/1")));
	}

	@Test
	public void longPressOnKarmaBarResetsOnlyWhenAsked() {
		SharedPreferences prefs = activity.getSharedPreferences("MeditationPref", Context.MODE_PRIVATE);
		prefs.edit().putInt("lvl", 3).putInt("slvl", 50).commit();
		BuddhistMeditationTrainer.getInstance().setLevel(3);
		BuddhistMeditationTrainer.getInstance().setSubLevel(50);
		activity.findViewById(R.id.progressBar2).performLongClick();
		// The positive button keeps the stored level 3 and karma 50; only the negative one below
		// resets them to 1 and 10.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, prefs.getInt("lvl", 0));
		assertEquals(50, prefs.getInt("slvl", 0));
		activity.findViewById(R.id.progressBar2).performLongClick();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, prefs.getInt("lvl", 0));
		assertEquals(10, prefs.getInt("slvl", 0));
		// A credit after the reset adds 20 karma, so 10 becomes 30 and the level stays 1.
		BuddhistMeditationTrainer.getInstance().creditMeditation();
		assertEquals(1, prefs.getInt("lvl", 0));
		assertEquals(30, prefs.getInt("slvl", 0));
	}

	@Test
	public void menuOpensSettingsAndQuits() {
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(BMTPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.quit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void chosenSettingsChangeSessionLengthAndSound() {
		BMTPreferencesActivity settings = Robolectric.setupActivity(BMTPreferencesActivity.class);
		assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
		((ListPreference) settings.findPreference("target_duration")).setValue("30");
		((ListPreference) settings.findPreference("meditation_sound")).setValue("1");
		BuddhistMeditationTrainer.getInstance().setLevel(2);
		// With a 30 min target, level 2 gives a 6 min session, against 3 min at level 1 in the
		// first test.
		assertTrue(((TextView) Robolectric.setupActivity(GreetActivity.class).findViewById(R.id.textView5)).getText().toString().contains("meditate for 6 min"));
		assertEquals(1, BuddhistMeditationTrainer.getInstance().getSelectedSound());
	}

	@Test
	public void reachingLevelTwoPromptsForRatingOnce() {
		BuddhistMeditationTrainer trainer = BuddhistMeditationTrainer.getInstance();
		// Karma 90 plus the 20 of one credit passes the bar of 100, so the level rises to 2, is
		// stored, and sets the rating prompt.
		trainer.setSubLevel(90);
		trainer.creditMeditation();
		assertEquals(2, trainer.getLevel());
		assertEquals(2, activity.getSharedPreferences("MeditationPref", Context.MODE_PRIVATE).getInt("lvl", 0));
		assertTrue(trainer.isPromptRating());
		ShadowAlertDialog.reset();
		GreetActivity greet = Robolectric.setupActivity(GreetActivity.class);
		// Showing the prompt clears the flag, which keeps it to a single appearance.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		assertFalse(trainer.isPromptRating());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.ixvavan", shadowOf(greet).getNextStartedActivity().getDataString());
		// The flag is set again by hand to bring up a new prompt, so its negative button can be
		// tested; that button closes the prompt.
		trainer.setPromptRating(true);
		Robolectric.setupActivity(GreetActivity.class);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
