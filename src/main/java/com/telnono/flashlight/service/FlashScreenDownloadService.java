/*
 * Turns the flash-screen ad passed in the start intent into a download. Its app name, package,
 * download URL and image are copied into a Recommend and queued through TorchApplication, then the
 * service stops itself.
 */
package com.telnono.flashlight.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.TorchApplication;

/**
 * Queues the download of the app that the flash screen (extra "flashScreen") advertises.
 */
public class FlashScreenDownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FlashScreenModel flashScreen = (FlashScreenModel) intent.getSerializableExtra("flashScreen");
		Recommend r = new Recommend();
		r.appname = flashScreen.appName;
		r.applink = flashScreen.applink;
		r.appdown = flashScreen.appdown;
		r.icon = flashScreen.pic;
		TorchApplication.startDownload(r);
		// stopSelf(startId) ends the service only if no later start has arrived in the meantime,
		// and START_NOT_STICKY keeps the system from restarting it on its own after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
