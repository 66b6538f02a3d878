/*
 * Shows a layout over its activity with the window at full brightness. onCreateView saves the
 * window's brightness and sets it to 1. onDestroyView puts the saved value back and calls the
 * activity. A tap anywhere pops the back stack, which removes the fragment when it was added
 * there.
 */
package com.telnono.flashlight.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.telnono.flashlight.R;

/**
 * A full-screen light over the home screen: the window at full brightness while it shows; a tap
 * pops it. Its activity is told when its view goes.
 */
public class BaseBrightnessFragment extends Fragment {

	public interface OnFragmentDestoryView {
		void fragmentDestoryView();
	}

	private float oldBrightness;

	/**
	 * Subclasses can swap in another layout and keep the brightness handling.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_screen_base;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// A value of -1 means no override, so restoring it hands brightness back to the system
		// setting.
		oldBrightness = lp.screenBrightness;
		lp.screenBrightness = 1f;
		getActivity().getWindow().setAttributes(lp);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The saved value is restored before the activity is told. The host must implement
		// OnFragmentDestoryView, or the cast throws ClassCastException.
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.screenBrightness = oldBrightness;
		getActivity().getWindow().setAttributes(lp);
		((OnFragmentDestoryView) getActivity()).fragmentDestoryView();
	}
}
