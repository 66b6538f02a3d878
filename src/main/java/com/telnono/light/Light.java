package com.telnono.light;

import android.content.Context;
import android.hardware.Camera;

/**
 * The camera flash as a light (torch and off flash modes). The camera stays open while the light is
 * switched, so flashing is quick, and is released by stopForServiceLight.
 */
public class Light {
	/** Whether the torch is on now. */
	public static boolean isOpenFlashlight;
	private static Camera camera;

	public static void turnOnForServiceLight(Context context) {
		set(true);
	}

	public static void turnOffForServiceLight(Context context) {
		set(false);
	}

	/** One step of a flashing: the caller alternates on, and repeats on to keep a light on. */
	public static void switchForServiceLight(Context context, boolean on) {
		set(on);
	}

	/** Off, and the camera released for other apps. */
	public static synchronized void stopForServiceLight(Context context) {
		set(false);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private static synchronized void set(boolean on) {
		try {
			if (camera == null) {
				if (!on) {
					isOpenFlashlight = false;
					return;
				}
				camera = Camera.open();
				camera.startPreview();
			}
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			isOpenFlashlight = on;
		} catch (RuntimeException e) {
			// no camera, or another app holds it
			isOpenFlashlight = false;
		}
	}
}
