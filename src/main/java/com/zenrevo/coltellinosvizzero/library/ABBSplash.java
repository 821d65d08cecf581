package com.zenrevo.coltellinosvizzero.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * ABBSplash represents the first activity to be shown after application is started
 *
 */
public class ABBSplash extends Activity {
	/**
	 * The thread that waits before leaving the splash; touches lock on it but do not wake it.
	 */
	private Thread mSplashThread;
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.abbsplash);
	  final LinearLayout llSplash = (LinearLayout) findViewById(R.id.llABBSplash);
	  llSplash.setBackgroundColor(Color.WHITE);
	  Logger.LogMessage("ABBSplash","onCreate");
	  this.overridePendingTransition(R.anim.appear, R.anim.disappear);
	  /*
		 * Start a thread to hide the splash after 2.5 seconds 
		 */
		final ABBSplash splash = this;
		mSplashThread =  new Thread(){
			public void run(){
				try{
					synchronized(this){
						// Waits on the thread's own monitor, so a notify on mSplashThread would
						// end the delay early; nothing here calls notify, so the full 2.5 seconds
						// always passes unless interrupted.
						wait(Common.ABB_SPLASH_TIME); //schermata visibile per 2,5 secondi
					}
				}
				catch(InterruptedException ex){
					//do nothing
				}
				Logger.LogMessage("ABBSplash", "start NavController.class");
				Intent intent = new Intent();
				// Uses the captured activity, because inside the anonymous Thread "this" is the
				// thread, not the activity.
				intent.setClass(splash,NavController.class);
				
				startActivity(intent);
				finish();
			}
		};
		mSplashThread.start();
	}	
	
	/**
	 * called if there is any interaction with the user while the activity is being shown
	 * 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt){
		if(evt.getAction() == MotionEvent.ACTION_DOWN){
			// Only logs under the thread's lock; the splash is not shortened by touching.
			synchronized(mSplashThread){
				Logger.LogMessage("ABBSplash", "onTouchEvent == MotionEvent.ACTION_DOWN");
			}
		}
		// Consumes every touch event so nothing beneath the splash reacts.
		return true;
	}
}
