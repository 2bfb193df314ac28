/*
 * Runs one timed meditation screen: onCreate loads the sound mode from default preferences into
 * the shared BuddhistMeditationTrainer singleton, starts the duration, screen lock and ticker, and
 * wires the airplane-mode and sound-mode icons. The activity reads and writes its state through
 * that singleton. A meditation ends through end(), either after the completion dialog from
 * openDialog (directly, or via share() and onActivityResult) or early from the back-key dialog;
 * end() cancels the timer, releases the lock, reverts airplane mode and ends the process.
 */
package com.ixvavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class BuddhistMeditationTrainerActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.front);
		
		//configure settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so parseInt throws NumberFormatException on
		// non-numeric text; the default "2" means sound at the end only.
		String playGongStr= prefs.getString("play_meditation_sound", "2");
		int playGong = Integer.parseInt(playGongStr);
		// Set before anything reads getPlayGong, since the mute icon below and openDialog both
		// depend on it.
		BuddhistMeditationTrainer.getInstance().setPlayGong(playGong);
		
		BuddhistMeditationTrainer.getInstance().calcDuration();
		BuddhistMeditationTrainer.getInstance().startScreenLock();
		BuddhistMeditationTrainer.getInstance().getSelectedSound();
		BuddhistMeditationTrainer.getInstance().setMainActivity(this);
		
		
		TextView quoteText = (TextView) this.findViewById(R.id.textView1);
		quoteText.setText(BuddhistMeditationTrainer.getInstance().getQuote()); 
			
		ImageView image = (ImageView) this.findViewById(R.id.imageView1);
		image.setImageDrawable(BuddhistMeditationTrainer.getInstance().getImg());
		
		ProgressBar bar = (ProgressBar) this.findViewById(R.id.progressBar1);
		TextView timerText = (TextView) this.findViewById(R.id.textView2);
		
		 // Started after calcDuration above; the ticker is handed the progress bar and timer text
		 // so it can update them.
		 BuddhistMeditationTrainer.getInstance().startTicker(bar,timerText);
		 BuddhistMeditationTrainer.getInstance().setInMode();
		
		 ImageView planeImage = (ImageView) this.findViewById(R.id.plane);
		 // The icon is inverted relative to the mode: nonplane is shown while airplane mode is on,
		 // plane while it is off.
		 if(BuddhistMeditationTrainer.getInstance().isPlainMode())
		 {
			 planeImage.setImageResource(R.drawable.nonplane);
		 }
		 else
		 {
			 planeImage.setImageResource(R.drawable.plane);
		 }
		 
		 planeImage.setOnClickListener(new View.OnClickListener()
		 {
				@Override
				public void onClick(View arg0) {
					// Flips the singleton's mode and persists it, then picks the icon and toast
					// from the re-read state rather than from newPlanMode.
					boolean newPlanMode;
					if(BuddhistMeditationTrainer.getInstance().isPlainMode())
					{
						newPlanMode = false;
					}
					else
					{
						newPlanMode = true;
					}
					BuddhistMeditationTrainer.getInstance().setAirplainMode(newPlanMode);
					BuddhistMeditationTrainer.getInstance().savePlainMode(newPlanMode);
					ImageView planeImage = (ImageView) findViewById(R.id.plane);
					if(BuddhistMeditationTrainer.getInstance().isPlainMode())
					{
						planeImage.setImageResource(R.drawable.nonplane);  //set icon to image
						 Toast.makeText(BuddhistMeditationTrainerActivity.this, "Flight mode on - You will not receive calls/emails during meditation.", Toast.LENGTH_LONG).show();
					}
					else
					{
						planeImage.setImageResource(R.drawable.plane); 
						 Toast.makeText(BuddhistMeditationTrainerActivity.this, "Flight mode off - You might receive calls/emails during meditation.", Toast.LENGTH_LONG).show();
					}
				}
		});
		 
		 ImageView muteImage = (ImageView) this.findViewById(R.id.mute);
		 // Read once for the initial icon only; the click handler rereads the mode each time.
		 final int  playMode = BuddhistMeditationTrainer.getInstance().getPlayGong();
		 // 1 = muted, 2 = sound at the end only, otherwise unmuted
		 if(playMode==1)
		 {
			 muteImage.setImageResource(R.drawable.muteonicon);
		 }
		 else  if(playMode==2)
		 {
			 muteImage.setImageResource(R.drawable.endsoundicon);
		 }
		 else
		 {
			 muteImage.setImageResource(R.drawable.muteofficon);
		 }
		 
		 muteImage.setOnClickListener(new View.OnClickListener()
		 {
				@Override
				public void onClick(View arg0) {
					// Cycles 1 to 2 to 3 and back to 1: a value below 3 steps up by one (2 becomes
					// 3, unmuted; 0 becomes 1), while 3 or anything larger wraps to 1 (muted).
					int  playMode = BuddhistMeditationTrainer.getInstance().getPlayGong();
					//there are three modes
					if(playMode < 3)
						playMode++;
					else
						playMode = 1;
					
					// Updates the in-memory mode and saves it so the choice outlives this screen.
					BuddhistMeditationTrainer.getInstance().setPlayGong(playMode);
					BuddhistMeditationTrainer.getInstance().savePlayGongState(playMode);
					ImageView muteImage = (ImageView) findViewById(R.id.mute);
					
					if(playMode==1)
					{
						muteImage.setImageResource(R.drawable.muteonicon);
						Toast.makeText(BuddhistMeditationTrainerActivity.this, "Meditation sounds muted.", Toast.LENGTH_LONG).show();
					}
					else if(playMode==2)
					{
						muteImage.setImageResource(R.drawable.endsoundicon);
						Toast.makeText(BuddhistMeditationTrainerActivity.this, "Meditation sound at the end of the meditation.", Toast.LENGTH_LONG).show();
					}
					else
					{
						muteImage.setImageResource(R.drawable.muteofficon); 
						Toast.makeText(BuddhistMeditationTrainerActivity.this, "Meditation sounds unmuted.", Toast.LENGTH_LONG).show();
					}
				}
		});
		 
		// The ended flag is set by openDialog and cleared by end(), so an activity recreated in
		// between shows the completion dialog again.
		if(BuddhistMeditationTrainer.getInstance().isMeditationEnded())
		{
			openDialog();
		}
		 
		 
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	       // isFinishing is false when the activity is destroyed only to be recreated, such as on
	       // rotation, so the lock and airplane mode survive that and are undone only on a real
	       // exit.
	       if (this.isFinishing()) {
	       		BuddhistMeditationTrainer.getInstance().revertPlainMode();
	       		BuddhistMeditationTrainer.getInstance().releaseScreenLock();
	       }
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) before time is up is intercepted; repeats, or
		// any press after time is up, fall through to the default handling, which finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !BuddhistMeditationTrainer.getInstance().isTimeUp()) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("We hope you meditated well - Do you really want to leave before the end of the meditation? (will take effect after restart)")
		       .setCancelable(false)
		       .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   // Leaving early passes false, so end() skips crediting the meditation.
		        	   end(false);
		           }
		       })
		       .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) 
		           {
		                // Cancel only closes the dialog; the timer keeps running.
		                dialog.cancel();
		           }
		       });
		
				AlertDialog alert = builder.create();
				alert.show();    
				// Consumed, so the screen stays open behind the dialog.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void share()
	{
		// The screen lock is released before handing over to the chooser; request code 1 is not
		// checked when the result comes back.
		BuddhistMeditationTrainer.getInstance().creditSharing();
		BuddhistMeditationTrainer.getInstance().releaseScreenLock();
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Words of wisdom.");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, BuddhistMeditationTrainer.getInstance().getQuote() +"\n  https://market.android.com/details?id=com.ixvavan");
    	startActivityForResult(Intent.createChooser(shareIntent, "Share the wizdom"), 1);
		
	}
	
	//returning from the share chooser ends the meditation
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Runs for any request and result code, including a cancelled chooser, and always ends
	    // with credit.
	    end(true);
	}
	
	public void end(boolean happyEnding)
	{
		// Only a completed meditation earns credit; the cleanup below runs in both cases.
		if(happyEnding)
		 BuddhistMeditationTrainer.getInstance().creditMeditation();
		 
 		BuddhistMeditationTrainer.getInstance().releaseScreenLock();
 		BuddhistMeditationTrainer.getInstance().revertPlainMode();
 		BuddhistMeditationTrainer.getInstance().getTimer().cancel();
 		// Clearing the ended flag keeps a later onCreate in the same process from reopening the
 		// completion dialog.
 		BuddhistMeditationTrainer.getInstance().setMeditationEnded(false);
 		finish();   
 		// System.exit ends the whole process right after finish(), so the singleton's in-memory
 		// state is dropped.
 		System.exit(-1);
	}
	
	
	 public void openDialog() 
	 {
		// Setting the flag first lets onCreate reshow this dialog if the activity is recreated
		// before the user chooses.
		BuddhistMeditationTrainer.getInstance().setMeditationEnded(true);
		// Mode 2 is sound at the end only, so only that mode plays the gong here.
		if(BuddhistMeditationTrainer.getInstance().getPlayGong()==2)
			BuddhistMeditationTrainer.getInstance().playGong();
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must choose Exit or Share; both paths end the meditation
			// with credit.
			builder.setMessage("We hope you meditated well - Share these words of wisdom?")
		       .setCancelable(false)
		       .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) 
		           {
		           		end(true); 
		           }
		       })
		       .setPositiveButton("Share", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) 
		           {
		           		// share() opens the chooser, and the meditation ends with credit when it
		           		// returns through onActivityResult.
		           		share();
		           		dialog.cancel();
		           }
		       });
		
				AlertDialog alert = builder.create();
				alert.show();		       
	        
	    	 
	 }
	 

}
