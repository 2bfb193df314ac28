/*
 * Holds the app-wide state of the meditation trainer in the single Application object, which
 * activities reach through getInstance. Progress is a level and a sub-level kept in the private
 * MeditationPref store. Credits raise them, and the level then sets the session length, the range
 * of quotes and the range of images. Values from the settings screen are read from the default
 * shared preferences instead, so the two stores hold different keys. A session runs through
 * startTicker: it counts down, may play the selected sound every ten seconds, and at the end
 * restores the airplane setting recorded at startup and asks the main activity to open its dialog.
 */
package com.ixvavan;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Random;

public class BuddhistMeditationTrainer extends Application {

	/**
	 * Quotes are drawn by pickRendomQuote, which uses only a leading part of this array; that part
	 * grows with the level.
	 */
	String[] quotes  = new String[] {
			"Focue on nothing", 
			"A jug fills drop by drop.",
			"The mind is the source of happiness and unhappiness.",
			"You only lose what you cling to",
			"Pay no attention to the faults of others, things done or left undone by others.",
			"Happiness never decreases by being shared.",
			"Health is the greatest gift, contentment the greatest wealth, faithfulness the best relationship.",
			"It is better to travel well than to arrive.",
			"Empty your mind, be formless, shapeless - like water.",
			"Do not dwell in the past, do not dream of the future, concentrate the mind on the present moment.",
			"Better than a thousand hollow words, is one word that brings peace.",
			"You will not be punished for your anger, you will be punished by your anger.",
			"The only real failure in life is not to be true to the best one knows.",
			"Work out your own salvation. Do not depend on others.",
			"What we think, we become.",
			"Meditation brings wisdom; lack of mediation leaves ignorance.",
			"Peace comes from within. Do not seek it without.",
			"There has to be evil so that good can prove its purity above it.",
			"Three things cannot be long hidden: the sun, the moon, and the truth.",
			"The mind is everything. What you think you become.",
			"The way is not in the sky. The way is in the heart.",
			"Move and the way will open.",
			"Holding on to anger is like grasping a hot coal with the intent of throwing it at someone else; you are the one getting burned.",
			"I never see what has been done; I only see what remains to be done.",
			"Light dispels darkness. Wisdom dispels ignorance.",
			"Flattering words are but honey-coated poison.",
			"As you sow so you reap.",
			"Until death there is nothing enough.",
			"Without recognition of death, how can there be any knowledge of it.",
			"The simplicity of the good man is hard to follow. The simplicity of the evil man is easy to follow",
			"Physical charms attract the eyes, goodness attracts the mind.",
			"Failure teaches us how to succeed.",
			"Poverty with dignity is better than wealth based on shame.",
			"Without a beginning, there is nothing to worry about the end.",
			"Don't escape when you have a problem because there always is a way to solve it.",
			"Ignorance is the real evil.",
			"Better is to speak unpleasant truth than to tell lies.",
			"Peace is the highest bliss.",
			"Do try to do good but not to be great, otherwise you will be in danger.",
			"Everyone may be a fool but nobody is a fool forever.",
			"Crying with the wise is better than laughing with the fool.",
			"Anxiety shortens life.",
			"Time and tide wait for no man.",
			"Selfishness is the father of all evil.",
			"Constant dripping wears away the stone.",
			"Good to forgive, the best to forget.",
			"Selfishness is the real enemy of peace",
			"Today is better than two tomorrows.",
			"Words have the power to both destroy and heal. When words are both true and kind, they can change our world.",
			"The greatest achievement is selflessness.",
			"The greatest worth is self-mastery.",
			"The greatest quality is seeking to serve others.",
			"The greatest precept is continual awareness.",
			"The greatest medicine is the emptiness of everything.",
			"The greatest action is not conforming with the worlds ways.",
			"The greatest magic is transmuting the passions.",
			"The greatest generosity is non-attachment.",
			"The greatest goodness is a peaceful mind.",
			"The greatest patience is humility.",
			"The greatest effort is not concerned with results.",
			"The greatest meditation is a mind that lets go.",
			"The greatest wisdom is seeing through appearances.",
			"When one does what Buddhas do, one is a Buddha.",
			"Meditation is the tongue of the soul and the language of our spirit",
			"When one does what Bodhisattvas do, one is a Bodhisattva.",
			"When one does what Arhats do, one is an Arhat.",
			"When one does what ghosts do, one is a ghost.",
			"These are all natural phenomena.",
			"There are no shortcuts in cultivation.",
			"Conquer the angry man by love.",
			"Conquer the ill-natured man by goodness.",
			"You are never alone or helpless. The force that guides the stars guides you too.",
			"Conquer the miser with generosity.",
			"Conquer the liar with truth.",
			"In meditation you are not unconscious, you are conscious",
			"Fill your mind with compassion.",
			"An angry person catches nothing",
			"The secret of happiness lies in the mind's release from worldly ties.",
			"Love is the only cause of happiness.",
			"He is able who thinks he is able.",
			"All that we are is the result of what we have thought.",
			"Hatred does not cease by hatred, but only by love; this is the eternal rule.",
			"Ye must leave righteous ways behind, not to speak of unrighteous ways.",
			"Even death is not to be feared by one who has lived wisely.",
			"Do not overrate what you have received, nor envy others.",
			"It is a man's own mind, not his enemy or foe, that lures him to evil ways.",
			"Just as a candle cannot burn without fire, men cannot live without a spiritual life.",
			"A man is not considered a good man because he is a good talker.",
			"He who envies others does not obtain peace of mind.",
			"All that we are arises with our thoughts.",
			"Those whose minds are shaped by selfless thoughts give joy when they speak or act.",
			"Those who are free of resentful thoughts surely find peace",
			"There are only two mistakes one can make along the road; not going all the way, and not starting.",
			"In the beginner's mind there are many possibilities, but in the expert's there are few",
			"You should rather be grateful for the weeds you have in your mind, because eventually they will enrich your practice.",
			"Even under the heavy snow we can see snowdrops and some new growth.",
			"We should find perfect existence through imperfect existence",
			"When the mind is extinguished, the same energy that was involved in the mind becomes your meditation",
			"Know well what leads you forward and what hold you back, and choose the path that leads to wisdom",
			"Meditation is the dissolution of thoughts in Pure consciousness without objectification.",
			"knowing without thinking, merging finitude in infinity.",
			"Thus meditating you will no longer strive to build yourself up, forgetting self, remember only that you are seeking the Truth."
	};

	String quote = null;
	Drawable img = null;
	/**
	 * Set in onCreate; static callers and the countdown's own code reach the application through
	 * it.
	 */
	public static BuddhistMeditationTrainer instance = null;
	/**
	 * Stays null until the first startTicker call and is never cleared here, so each later call
	 * only rebinds the views.
	 */
	CountDownTimer timer = null;
	boolean firstTime = false;
	
	ProgressBar mbar;
	TextView mtimerText;
	
	/**
	 * Seconds left in the running session; it drops by one per tick and drives the progress bar.
	 */
	int progress = 100;
	PowerManager.WakeLock wl = null;
	String PREF = "MeditationPref";
	
	/**
	 * Guards setInMode so the saved airplane choice is applied at most once per process.
	 */
	private boolean modeset = false;
	private int level = 1;
	private int subLevel = 10;
	/**
	 * Airplane setting recorded at startup (1 on, 0 off) and written back by revertPlainMode; it
	 * stays 0 if the setting cannot be read.
	 */
	private int initialMode;
	
	
	private int durationInMin = 3;
	
	/**
	 * Only the value 3 makes the countdown play the selected sound every ten seconds.
	 */
	private int _playGong = 2;
	

	private boolean timeisup = false;
	private BuddhistMeditationTrainerActivity mainActivity;
	
	boolean meditationEnded = false;
	
	GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before anything here changes airplane mode, so initialMode holds the setting as it
		// was when the process started.
		readPlainState();
		
		instance = this;

		// Level and sub-level must be loaded before the picks below, since the quote range, the
		// image range and the duration all depend on the level.
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		level = settings.getInt("lvl", level);
		subLevel = settings.getInt("slvl", subLevel);
		
		pickRendomQuote();
		pickRandomImage();	
		calcDuration();
		
		// Sounds are not loaded here; getSelectedSound adds each one the first time it is chosen.
		sounds = new SoundManager();
		sounds.initSounds(this.getBaseContext());
		

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-0000000-0", 20, this);
	}
	
	public void reportAnalytics(String report){
		tracker.trackPageView(report);
	}
	
	public void startScreenLock(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A lock is created and acquired unless one is held; while it is held, later calls do nothing.
		if(wl == null || !wl.isHeld()){
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK , "bmt");
			wl.acquire();		
		}
	}
	
	public void releaseScreenLock(){
		// Any exception is swallowed, including the case where no lock was ever created and wl is
		// still null.
		try{
			wl.release();
		} catch (Exception e){
			//ignore
		}
	}
	
	
	public void calcDuration(){
		
		// 3 minutes at level 1, then equal steps towards the target duration at level 10
		if(level == 1){
			durationInMin = 3;
		}else {
			// The target is stored by the settings screen as a string and parsed, so a non-numeric
			// value would throw NumberFormatException.
			String maxdurationstr = PreferenceManager.getDefaultSharedPreferences(this).getString("target_duration","15");
			int maxduration =Integer.parseInt(maxdurationstr);
			// Integer division keeps the step in whole minutes: with target 30 the step is
			// (30-3)/9 = 3, so level 4 gives 3 + 3*3 = 12; with the default 15 the step is 1, and
			// level 10 gives 12.
			durationInMin = 3 + ((level-1) * ((maxduration - 3)/9));
		}
	}


	
	public int getLevel() {
		return level;
	}
	
	
	public boolean isMeditationEnded() {
		return meditationEnded;
	}
	public void setMeditationEnded(boolean meditationEnded) {
		this.meditationEnded = meditationEnded;
	}
	
	public CountDownTimer getTimer() {
		return timer;
	}

	public void setLevel(int level) {
		this.level = level;
	}


	public int getSubLevel() {
		return subLevel;
	}
	
	
	
	public void setSubLevel(int subLevel) {
		this.subLevel = subLevel;
	}

	/**
	 * Applies the saved airplane choice only when it is on; this method never turns airplane mode
	 * off.
	 */
	public void setInMode (){
		
		if(modeset == false){
			plainMode = getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("plainMode", false);
			if(plainMode){
				setAirplainMode(plainMode);
			}
			modeset = true;
		}
		
		
	}
	
	private void readPlainState(){
		
		Context context = BuddhistMeditationTrainer.this.getApplicationContext();
		
		try {
			initialMode = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	private SoundManager sounds;

	int getSelectedSound(){
	
		
		// The choice is parsed from the string the settings screen stores; the default is 4.
		String soundIdstr = PreferenceManager.getDefaultSharedPreferences(this).getString("meditation_sound","4");
		int soundId =Integer.parseInt(soundIdstr);
		
		// Each id from 1 to 4 maps to one raw resource and is added to the SoundManager on first
		// use; any other id is returned without loading anything.
		if(!sounds.soundLoaded(soundId)){
			if(soundId == 1){
				sounds.addSound(1, R.raw.gong_burmese);	
			} else if(soundId == 2){
				sounds.addSound(2, R.raw.gong_chinese);
			} else if (soundId == 3){
				sounds.addSound(3, R.raw.tinshaclear);
			} else if(soundId == 4){
				sounds.addSound(4, R.raw.zenbell);
			}

		}
	
		return soundId;
	}
	
	/**
	 * Synchronized so two callers cannot both see a null timer and start two countdowns. Each call
	 * rebinds the bar and the text view, so a recreated activity can attach its new views to a
	 * countdown that is already running.
	 */
	public synchronized void startTicker(ProgressBar bar, TextView timerText){
		
		mbar  = bar;
		mtimerText=timerText;
		
	
		// Total time in milliseconds: the default 3 minutes gives 180000, and the bar's maximum
		// becomes 180 seconds.
		int totalTime = getDurationInMin() * 60 *1000;
		
		mbar.setMax(totalTime/1000);

		if(timer == null ){
			getInstance().reportAnalytics("/startMeditation");
		
			// Reset only when a new countdown starts, so rebinding the views does not restart the
			// progress.
			progress = totalTime/1000;
	
			timer = new CountDownTimer(totalTime, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
		
					progress--;
					
					// With 180 seconds, progress passes 179, 178 and so on, and the sound plays at
					// 170, 160 and so on, but only while the gong mode is 3.
					if(progress%10 == 0){
						if(_playGong == 3){
							sounds.playSound(getSelectedSound());
						}
							
					}
					
					if(mbar != null){
						mbar.setProgress(progress);
					}
					
					if(mtimerText != null){
						// Seconds are zero-padded to two digits: 125000 ms left gives 125/60 = 2
						// minutes and 125 % 60 = 5, shown as 2:05.
						long sec =(millisUntilFinished / 1000) % 60;
						String secStr = "0";
						if(sec>9){
							secStr = String.valueOf(sec);
						} else {
							secStr += String.valueOf(sec);
						}
						mtimerText.setText("Time remaining: " + (millisUntilFinished / 1000) / 60  +":"+ secStr);
					}
					
				
				}
	
				@Override
				public void onFinish() {
					
					
					// The flag and the airplane setting are restored before the dialog opens;
					// mainActivity must have been set through setMainActivity by this point.
					setTimeIsUp(true);
					revertPlainMode();
					mainActivity.openDialog();
					reportAnalytics("/endMeditation/"+getLevel());
				}
			}.start();
		}
	
	}
	
	public void setTimeIsUp(boolean up){
		timeisup = up;
	}
	
	public boolean isTimeUp(){
		return timeisup ;
	}

	/**
	 * Writes the system airplane setting, then broadcasts the airplane-mode action with a boolean
	 * state extra that announces the change.
	 */
	public void setAirplainMode( Boolean on){
		Context context = BuddhistMeditationTrainer.this.getApplicationContext();
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
				on ? 1 : 0);
		// Post an intent to reload
		Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
		intent.putExtra("state", on);
		sendBroadcast(intent);
	}
	
	/**
	 * Writes back the value recorded by readPlainState and broadcasts the matching state; a
	 * failure to broadcast is ignored.
	 */
	public void revertPlainMode(){
		Context context = BuddhistMeditationTrainer.this.getApplicationContext();
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
				initialMode);
		// Post an intent to reload
		Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
		if(initialMode == 1){
			intent.putExtra("state", true);
			
		} else {
			intent.putExtra("state", false);
		}
				
			
		try{
			sendBroadcast(intent);
		} catch (Exception e){
		}
		
		
	}
	
	
	
	public void pickRendomQuote (){
		Random rand = new Random();
		// Integer division sets the range: an array of 100 quotes at level 3 gives a limit of 30,
		// and nextInt(30) + 1 picks an index from 1 to 30.
		int currentLimit = (quotes.length/10) * level; 
		int randn = rand.nextInt(currentLimit) + 1;
		quote = quotes[randn];
	}
	
	public void pickRandomImage(){
		Random rand = new Random();
		// Images are drawable resources named b1, b2 and so on, looked up by name at run time;
		// level 2 allows b1 to b6.
		int currentLimit = getLevel() * 3; 
		int randn = rand.nextInt(currentLimit) + 1;

		int imageResource = 	getResources().getIdentifier("drawable/b" + randn, null, getPackageName());
		img=getResources().getDrawable(imageResource);
	
	
	}
	
	public static BuddhistMeditationTrainer getInstance(){ 
		return instance;
	}
	
	
	public static void setInstance(BuddhistMeditationTrainer instance) {
		BuddhistMeditationTrainer.instance = instance;
	}
	
	public String getQuote() {
		return quote;
	}
	
	public void setQuote(String quote) {
		this.quote = quote;
	}
	
	public Drawable getImg() {
		return img;
	}
	
	boolean plainMode;
	
	public boolean isPlainMode(){
		return plainMode;
	}
	/**
	 * Stores the choice in the private store that setInMode reads back; the system setting is not
	 * changed here.
	 */
	public void savePlainMode(boolean plainMode){
		this.plainMode = plainMode;
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("plainMode", plainMode);
		editor.commit();
	}

	
	public void setImg(Drawable img) {
		this.img = img;
	}


	public void setMainActivity(BuddhistMeditationTrainerActivity buddhistMeditationTrainerActivity) {
		mainActivity=buddhistMeditationTrainerActivity;
		
	}


	public void creditMeditation() {
		credit(10);
		
	}


	/**
	 * Odd levels earn double: at level 1 a meditation credit of 10 becomes 20, so sub-level 10
	 * goes to 30. Reaching 100 moves up one level and restarts the sub-level at 0, with any excess
	 * dropped. At level 10 the sub-level keeps growing in memory but is no longer written.
	 */
	private void credit(int amount) {

		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if((level%2) == 1){
			amount = amount*2;
		}
		
		subLevel = subLevel + amount;
		
		if(subLevel < 100){
			editor.putInt("slvl", subLevel);
		} else {
			if(level < 10){
				level ++;
				subLevel = 0;
				
				// The rating-prompt flag is raised on the step from level 1 to level 2.
				if(level == 2){
					
					setPromptRating(true);		
					
					
				}
				
				
				editor.putInt("slvl", subLevel);
				editor.putInt("lvl", level);
			}
		}
		
		editor.commit();
		// Each credit also records the time and reschedules the reminder.
		setReminder();
	}


	/**
	 * A reminder_every value of 0 or less schedules nothing, and it leaves any alarm set earlier
	 * in place.
	 */
	public void setReminder() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String nextReminderStr = settings.getString("reminder_every","2");
		int nextReminder =Integer.parseInt(nextReminderStr);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("last_meditation_timestame", System.currentTimeMillis());
		editor.commit();
		if(nextReminder > 0){
			long MilliPerDay = AlarmManager.INTERVAL_DAY;
			Intent intent = new Intent(this, ReminderReceiver.class); 
			// A fixed request code with flags 0 returns the same PendingIntent each time, so
			// AlarmManager replaces the earlier alarm instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243, intent, 0);
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MilliPerDay, MilliPerDay, pendingIntent); //at the same time tomorrow
		} 
	}


	/**
	 * Returns true when the stored flag was never set, and that call writes false. A true result
	 * stays cached in the field, so it is returned again for the rest of the process.
	 */
	public boolean isFirstTime() {
		if(this.firstTime){
			return this.firstTime;
		} else {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		this.firstTime = settings.getBoolean("firsttime", true);
		editor.putBoolean("firsttime", false);
		editor.commit();
		return this.firstTime;
		}
	}

	public int getDurationInMin() {
		return durationInMin;
	}


	public void creditSharing() {
		credit(5);
		reportAnalytics("/sharedMeditation/"+level);
		
	}


	public void resetKarma() {
		// Restores the same defaults that onCreate uses when nothing is stored.
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// The values in memory are reset too, so a later credit does not write the old ones back.
		level = 1;
		subLevel = 10;
		editor.putInt("slvl", subLevel);
		editor.putInt("lvl", level);
		
		editor.commit();
	
	}


	public void setPlayGong(int playGong) {
		
		_playGong = playGong;
		
		if(playGong!=3){
			// Any mode other than 3 also stops whatever sound is playing.
			sounds.stopPlay();
		}
		
	}


	public void savePlayGongState(int playMode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as a string under play_meditation_sound in the default store; the in-memory mode
		// set by setPlayGong is not changed here.
		editor.putString("play_meditation_sound", String.valueOf(playMode));
		editor.commit();
	}


	public int getPlayGong() {
		return _playGong;
	}


	public void playGong() {
		// Plays the current selection once, loading it first if it is new.
		sounds.playSound(getSelectedSound());
		
	}


	public void setPromptRating(boolean b) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("PromptRating", b);
		editor.commit();
	}


	public boolean isPromptRating() {
		// Defaults to false when the flag was never set.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PromptRating", false);
	}
}
