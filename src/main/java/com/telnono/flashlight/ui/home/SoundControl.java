/*
 * Keeps one SoundPool for the whole process, with every SoundEffect.RAW clip loaded into it.
 * initInstance must run once before playOnce, which plays a clip by its index in RAW.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.telnono.flashlight.util.SoundEffect;

/** Plays the SoundEffect clicks from one SoundPool, loaded once. */
public class SoundControl {
	private static SoundControl instance;
	private final SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	private final int[] sounds = new int[SoundEffect.RAW.length];

	private SoundControl(Context context) {
		for (int i = 0; i < sounds.length; i++) {
			// sounds[i] holds the pool's sample id for RAW[i], so the effect constants index this
			// array.
			sounds[i] = pool.load(context, SoundEffect.RAW[i], 1);
		}
	}

	public static synchronized void initInstance(Context context) {
		if (instance == null) {
			instance = new SoundControl(context.getApplicationContext());
		}
	}

	public static void playOnce(int effect) {
		instance.pool.play(instance.sounds[effect], 1f, 1f, 1, 0, 1f);
	}
}
