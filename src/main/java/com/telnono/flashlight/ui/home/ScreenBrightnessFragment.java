package com.telnono.flashlight.ui.home;

import com.telnono.flashlight.R;

/** Light type 0: the screen as a white light. */
public class ScreenBrightnessFragment extends BaseBrightnessFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_screen_brightness;
	}
}
