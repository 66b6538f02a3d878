package com.telnono.flashlight.ui.home;

import com.telnono.light.Light;

/** Light type 2: the white screen beside the flash MainActivity turned on; both go together. */
public class ScreenBrightnessFlashlightFragment extends BaseBrightnessFragment {
	@Override
	public void onDestroyView() {
		Light.turnOffForServiceLight(getActivity().getApplicationContext());
		super.onDestroyView();
	}
}
