/*
 * Splash screen that waits one second, then hands off to MainActivity by posting
 * LaunchMainRunnable on a Handler.
 */
package com.telnono.flashlight.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreenActivity extends Activity {

    /**
     * Created while the activity is constructed, so the posted runnable runs on that thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.postDelayed(new LaunchMainRunnable(this), 1000);
    }

    // The back key is ignored on the splash screen
    @Override
    public void onBackPressed() {

    }
}
