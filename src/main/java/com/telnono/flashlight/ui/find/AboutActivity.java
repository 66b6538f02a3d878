/*
 * Shows the app's version under the shared title bar, which initView styles like the find screens.
 */
package com.telnono.flashlight.ui.find;

import android.os.Bundle;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.util.Utils;

/**
 * About the app: its version.
 */
public class AboutActivity extends ShareTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initView() {
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.about);
		setTitleNameColor(getResources().getColor(R.color.find_title));
	}

	@Override
	protected void initListener() {
	}

	/**
	 * The about_version string resource formats the version from Utils.getVersion into the
	 * aboutversion text view.
	 */
	@Override
	protected void initData() {
		((TextView) findViewById(R.id.aboutversion)).setText(getString(R.string.about_version, Utils.getVersion(this)));
	}

	@Override
	protected void clearMemory() {
	}
}

