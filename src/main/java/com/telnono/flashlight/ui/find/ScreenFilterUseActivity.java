/*
 * Shows the how-to screen for the eye-protection filter under the shared title bar.
 */
package com.telnono.flashlight.ui.find;

import android.os.Bundle;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

/**
 * How-to screen of the eye-protection filter.
 */
public class ScreenFilterUseActivity extends ShareTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenfilter_use);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		// Styles the title bar like the find screens, with the how-to title.
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.screenfilter_how2use);
		setTitleNameColor(getResources().getColor(R.color.find_title));
	}

	@Override
	protected void clearMemory() {
	}
}
