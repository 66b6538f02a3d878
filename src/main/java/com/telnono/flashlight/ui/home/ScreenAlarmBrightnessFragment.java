/*
 * Runs alarm mode while its view exists. onCreateView starts a tick every 250 ms that cycles the
 * screen colour and blinks the flash, and it loads one or two sounds that each start looping once
 * loaded. onDestroyView stops the tick, releases the sounds, stops the service light and clears
 * MainActivity.isAlarm.
 */
package com.telnono.flashlight.ui.home;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.light.Light;

/** Alarm mode: the screen flashes its colours, the flash blinks and the alarm (and the dog) sounds in a loop. */
public class ScreenAlarmBrightnessFragment extends BaseBrightnessFragment {
	/**
	 * Whites sit between red and blue, so the screen runs red, white, blue, white, one colour per
	 * tick.
	 */
	private static final int[] COLORS = { Color.RED, Color.WHITE, Color.BLUE, Color.WHITE };
	private final Handler handler = new Handler();
	private SoundPool soundPool;
	private View screen;
	private int step;

	private final Runnable flash = new Runnable() {
		@Override
		public void run() {
			screen.setBackgroundColor(COLORS[step % COLORS.length]);
			// The flash is on at even steps and off at odd ones: 250 ms on, 250 ms off, so it
			// blinks twice per colour cycle.
			Light.switchForServiceLight(getActivity().getApplicationContext(), step % 2 == 0);
			step++;
			handler.postDelayed(this, 250);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_screen_alarm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		screen = super.onCreateView(inflater, container, savedInstanceState);
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// Loop -1 repeats each sample until the pool is released. With alarmdog set, both
				// samples play together within the pool's two streams.
				pool.play(sampleId, 1f, 1f, 1, -1, 1f);
			}
		});
		soundPool.load(getActivity(), R.raw.alarm, 1);
		if (ObjectFactory.getInstance().getConstantUtil().alarmdog) {
			soundPool.load(getActivity(), R.raw.dog, 1);
		}
		handler.post(flash);
		return screen;
	}

	@Override
	public void onDestroyView() {
		// The tick is removed first so that a pending run cannot turn the flash back on after
		// stopForServiceLight.
		handler.removeCallbacks(flash);
		soundPool.release();
		Light.stopForServiceLight(getActivity().getApplicationContext());
		MainActivity.isAlarm = false;
		super.onDestroyView();
	}
}
