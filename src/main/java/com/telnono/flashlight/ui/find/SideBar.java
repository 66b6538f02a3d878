package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnono.flashlight.R;

/**
 * The A-Z and # index beside a list. A touch or drag picks the letter under the finger and tells
 * the listener; setCurrent marks the letter of the list's first visible entry.
 */
public class SideBar extends View {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private OnTouchingLetterChangedListener mListener;
	private int current = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/** Any character outside A-Z and # marks none. */
	public void setCurrent(char c) {
		int index = LETTERS.indexOf(c);
		if (index != current) {
			current = index;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = (float) getHeight() / LETTERS.length();
		paint.setTextSize(Math.min(h, getWidth()) * 0.8f);
		for (int i = 0; i < LETTERS.length(); i++) {
			paint.setColor(i == current ? getResources().getColor(R.color.incoming_call_blue) : Color.GRAY);
			paint.setFakeBoldText(i == current);
			canvas.drawText(LETTERS, i, i + 1, getWidth() / 2f, h * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() * LETTERS.length() / getHeight());
		if (event.getAction() != MotionEvent.ACTION_UP && index >= 0 && index < LETTERS.length()) {
			setCurrent(LETTERS.charAt(index));
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS.substring(index, index + 1));
			}
		}
		return true;
	}
}
