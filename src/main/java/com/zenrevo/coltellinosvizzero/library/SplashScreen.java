/*
 * Shows the splash layout on a white background, then after 4000 ms opens NavController. It
 * finishes itself afterwards, so Back from the wizard never returns to the splash.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.LinearLayout;

public class SplashScreen extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.splash);

        // get the layout
        LinearLayout ll = (LinearLayout) findViewById(R.id.llSplash);
        
        ll.setBackgroundColor(Color.WHITE);
        
        // log
        Logger.LogMessage("SplashScreen", "onCreate");
        
        
        // delay the splash
        // The handler is created on the UI thread, so showGo also runs there, once, 4000 ms after
        // onCreate, unless the splash is destroyed first.
        handler.postDelayed(showGo, Common.DEFAULT_SPLASH_TIME);
        
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(showGo);
        super.onDestroy();
    }

    private Handler handler = new Handler();
    
    private Runnable showGo = new Runnable() {
    	
    	public void run() {
    		
    		Intent intent = new Intent();
            intent.setClass(SplashScreen.this, NavController.class);
            startActivity(intent);

            // finish SplashScreen
            SplashScreen.this.finish();
    	}
    };
}
