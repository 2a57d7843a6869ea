/*
 * A splash screen that uses a main-thread Handler to open MainActivity after a delay and then
 * finishes itself. The posted Runnable is removed on back press and on destroy.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class WelcomeActivity extends BaseActivity {
    protected Handler mHandler = new Handler();
    protected Runnable mPostRunable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPostRunable = new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class); 
                startActivity(intent); 
                finish();
            }
            
        };
        // The 2000 ms delay runs on the main looper, so the launch happens on the UI thread.
        mHandler.postDelayed(mPostRunable, 2000);
    }

    @Override
    public void onDestroy()
    {
        // A splash destroyed before the delay ends opens nothing; its new instance does.
        mHandler.removeCallbacks(mPostRunable);
        getWindow().setBackgroundDrawable(null);
        super.onDestroy();
    }
    
    @Override
	public void onBackPressed() {
    	// Removing the pending launch first means pressing back during the splash leaves the app
    	// without opening MainActivity.
    	mHandler.removeCallbacks(mPostRunable);
		super.onBackPressed();
	}
}
