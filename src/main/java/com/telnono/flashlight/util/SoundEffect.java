package com.telnono.flashlight.util;

import com.telnono.flashlight.R;

/** The click effects SoundControl plays: an id each, RAW[id] its sound. */
public class SoundEffect {
	public static final int SOUND_CLICK_ON_OPEN = 0;
	public static final int SOUND_CLICK_ON_CLOSE = 1;
	public static final int[] RAW = { R.raw.openflashlighton, R.raw.closeflashlightoff };
}
