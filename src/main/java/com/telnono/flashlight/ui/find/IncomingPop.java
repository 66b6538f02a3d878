package com.telnono.flashlight.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnono.flashlight.R;

/**
 * The "add numbers" sheet of the black and white lists. Each source opens IncomingAddActivity
 * with "num" (0 call log, 1 messages, 2 contacts, 3 by hand) and the list's "state".
 */
public class IncomingPop {
	private static final int[] SOURCES = { R.id.addfrom_call, R.id.addfrom_message,
			R.id.addfrom_contact, R.id.addfrom_manual };

	public static PopupWindow getPopupWindow(final Activity activity, String title, int width,
			int height, final int state) {
		View view = LayoutInflater.from(activity).inflate(R.layout.pop, null);
		((TextView) view.findViewById(R.id.pop_title)).setText(title);
		final PopupWindow popup = new PopupWindow(view, width, height);
		for (int i = 0; i < SOURCES.length; i++) {
			final int num = i;
			view.findViewById(SOURCES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, IncomingAddActivity.class);
					intent.putExtra("num", num);
					intent.putExtra("state", state);
					activity.startActivity(intent);
					popup.dismiss();
				}
			});
		}
		return popup;
	}
}
