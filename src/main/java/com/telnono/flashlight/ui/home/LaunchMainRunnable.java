/*
 * Starts MainActivity from the held splash activity, then finishes the splash so Back cannot
 * return to it.
 */
package com.telnono.flashlight.ui.home;

import android.content.Intent;

class LaunchMainRunnable implements Runnable {

    final SplashScreenActivity activity;

    LaunchMainRunnable(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
