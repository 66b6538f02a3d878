/*
 * Base for screens that use the shared title bar. It wires the back button to finish after each
 * content change, and it offers setters for the bar's background, back icon, title text and title
 * colour.
 */
package com.telnono.flashlight.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnono.flashlight.R;

/** A screen with the title bar (layout title): its back button finishes the screen. */
public abstract class ShareTitleActivity extends BaseActivity {

	@Override
	public void onContentChanged() {
		View back = findViewById(R.id.back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		super.onContentChanged();
	}

	/**
	 * These setters assume the layout holds the title views.
	 */
	public void setTitleBackground(int resId) {
		findViewById(R.id.title).setBackgroundResource(resId);
	}

	public void setTitleBackBtn(int resId) {
		((ImageView) findViewById(R.id.back)).setImageResource(resId);
	}

	public void setTitleName(String name) {
		((TextView) findViewById(R.id.title_name)).setText(name);
	}

	public void setTitleName(int resId) {
		((TextView) findViewById(R.id.title_name)).setText(resId);
	}

	public void setTitleNameColor(int color) {
		((TextView) findViewById(R.id.title_name)).setTextColor(color);
	}
}
