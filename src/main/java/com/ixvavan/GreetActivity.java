/*
 * Home screen that shows the user's level, karma progress and meditation duration, all read from
 * the BuddhistMeditationTrainer singleton, and launches the meditation screen from its image
 * button. onCreate styles the progress bar and reports the level to analytics, while onResume and
 * onRestart refresh the bar and duration each time the screen comes back. Long-pressing the bar
 * offers a karma reset, the options menu opens preferences or finishes, and askForRating shows a
 * rating dialog whenever the singleton's flag is set.
 */
package com.ixvavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GreetActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.first);
        
    	
    	ProgressBar pg = (ProgressBar) this.findViewById(R.id.progressBar2);
    	
    	//event listener on progress bar to reset progress
    	
    	ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
    	String MyColor = "#EFEACC";
    	pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
    	 
    	// Wrapping in a ClipDrawable anchored LEFT and clipped horizontally makes the fill grow
    	// from the left edge in proportion to the bar's progress.
    	ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    	 
    	//this will apply the progressbar styles
    	 pg.setProgressDrawable(progress);
    	 //this will apply the background styles, remove this line to make background transparent
    	 pg.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.progress_horizontal));
    	 
    	//level
    	int lvl = BuddhistMeditationTrainer.getInstance().getLevel();
    	TextView tv = (TextView) this.findViewById(R.id.textView3);
    	tv.setText("You are at level " + lvl + " of 10");
    	
    	
    	// For example, level 3 is reported as "/entry/3".
    	final String levelStat =  "/entry/" + lvl;
    	BuddhistMeditationTrainer.getInstance().reportAnalytics(levelStat);
    	
    	
    	//mendication duration
    	TextView tv1 = (TextView) this.findViewById(R.id.textView5);
    	tv1.setText("Click on the icon to meditate for "+  BuddhistMeditationTrainer.getInstance().getDurationInMin() + " min on  words of wisdom. Do it at least once a day! ");
    	
    	//set karma point
    	int sublevel = BuddhistMeditationTrainer.getInstance().getSubLevel();
    	// The sublevel is used directly as progress, so it is measured against the bar's max, 100
    	// unless the layout sets another.
    	pg.setProgress(sublevel);
    	pg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(arg0.getContext());
				builder.setMessage("This is your Karma Bar - Do you want to reset your Karma?")
			       .setCancelable(false)
			       .setNegativeButton("Reset", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			        	   // The reset goes through the singleton only; the bar is redrawn from
			        	   // getSubLevel on the next onResume.
			        	   BuddhistMeditationTrainer.getInstance().resetKarma();
			           }
			       })
			       .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
			    
			// Returning false leaves the long click unconsumed, so the view's default long-click
			// handling can still run after the dialog is shown.
			return false;
			}
	    });
        
        ImageButton b = (ImageButton)findViewById(R.id.imageButton1);
        b.setOnClickListener(new View.OnClickListener()
        {
        	 @Override
        	 public void onClick(View arg0){
        			ImageButton img = (ImageButton) findViewById(R.id.imageButton1);
            		// Swaps the button's background before launching, so the changed image stays
            		// on this screen behind the meditation.
            		img.setBackgroundResource(R.drawable.but1);
        		 	// An implicit intent: its action string must match an intent filter in the
        		 	// manifest, or startActivity throws ActivityNotFoundException.
        		 	startActivity(new Intent("com.ixvavan.BuddhistMeditationTrainerActivity"));
        	}
        });
        askForRating();
        
    }
    
    
    @Override
    protected void onResume()
    {
    	// Mirrors the refresh in onCreate, recalculating the duration so the text follows any
    	// change since the screen was last shown; onResume follows both onCreate and onRestart, so
    	// in those cases the refresh and askForRating run twice.
    	super.onResume();
    	
    	ProgressBar pg = (ProgressBar) this.findViewById(R.id.progressBar2);
    	//set karma point
    	int sublevel = BuddhistMeditationTrainer.getInstance().getSubLevel();
    	pg.setProgress(sublevel);
    	BuddhistMeditationTrainer.getInstance().calcDuration();
    	TextView tv1 = (TextView) this.findViewById(R.id.textView5);
    	tv1.setText("Click on the icon to meditate for "+  BuddhistMeditationTrainer.getInstance().getDurationInMin() + " min on  words of wisdom. Do it at least once a day! ");
    	askForRating();
    }
    
    
    @Override
    protected void onRestart()
    {
    	// Always followed by onResume, which repeats this same refresh.
    	super.onRestart();
    	
    	ProgressBar pg = (ProgressBar) this.findViewById(R.id.progressBar2);
    	//set karma point
    	int sublevel = BuddhistMeditationTrainer.getInstance().getSubLevel();
    	pg.setProgress(sublevel);
    	BuddhistMeditationTrainer.getInstance().calcDuration();
    	TextView tv1 = (TextView) this.findViewById(R.id.textView5);
    	tv1.setText("Click on the icon to meditate for "+  BuddhistMeditationTrainer.getInstance().getDurationInMin() + " min on  words of wisdom. Do it at least once a day! ");
    	askForRating();
    }
    
    /**
     * Shows the dialog only when the singleton's flag is set, and passes false to setPromptRating
     * right after showing it without waiting for a button.
     */
    protected void askForRating()
    {
    	//review
    	if(BuddhistMeditationTrainer.getInstance().isPromptRating())
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
		 	String mes ="Congratulations! You are now at level 2 with more images and words of wisdom. Please take a moment to give this application 5 stars in the market so others could benefit as well." ;
		    builder.setMessage(mes)
                 .setCancelable(false)
                 .setNegativeButton("Pass", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int id) 
                     {
                     		dialog.cancel();
                     }
                 })
                 .setPositiveButton("Rate it!", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int id) 
                     {
                     		final String APP_PNAME = "com.ixvavan";// Package Name
                            // The market URI opens the store listing for this package; if no app
                            // handles that scheme, startActivity throws ActivityNotFoundException.
                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(
                                   "market://details?id="+APP_PNAME));
                           startActivity(intent);
                     		dialog.cancel();
                     }
                 });
		       
		 	AlertDialog alert = builder.create();
		 	alert.show();
		 	BuddhistMeditationTrainer.getInstance().setPromptRating(false);
    	}
    	
    	
    }
   
    @Override
   	protected void onPause() {
   		super.onPause();
   	}
    
    
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.settings:
	            Intent i = new Intent(this, BMTPreferencesActivity.class );
				startActivity(i);
	            break;
	        case R.id.quit:
	        		// Quit finishes only this activity.
	        		finish();
	            break;
	    }
	    // Returning true for every item, including unrecognized ones, marks the selection as
	    // handled.
	    return true;
	}
    
    
}
