/*
 * Drives the main light switch and its timer dial. A tap on the switch, or the countdown reaching
 * zero, toggles isOpen through switchState. switchState redraws the switch and hands the stored
 * light type to the listener from setChangeFlashlightType, so that listener must be set before
 * either can happen. Dragging round the view turns the pointer, and lifting the finger sets the
 * minutes; setMinutes then reschedules a one-minute countdown that turns the pointer back 6
 * degrees each minute. Closing the light clears the timer.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;

/**
 * The main switch on a timer dial. A tap on the switch opens or closes the light; dragging round
 * the dial sets the minutes (6 degrees each, up to 59) after which an open light closes itself.
 */
public class TimeCloseView extends FrameLayout {
	private static final long MINUTE = 60 * 1000;

	private ImageView scaleBg;
	private ImageView rotating;
	private ImageView switchBg;
	private ImageView flashlightSwitch;

	private boolean isOpen;
	private int minutes;
	private ChangeFlashTypeSeekBar.IChangeLightType changeLightType;
	private final Handler handler = new Handler();

	/**
	 * Fires once a minute while minutes is above zero. At zero it closes the light only if it is
	 * still open; a closed light just leaves the pointer at 0.
	 */
	private final Runnable countdown = new Runnable() {
		@Override
		public void run() {
			minutes--;
			rotating.setRotation(minutes * 6);
			if (minutes > 0) {
				handler.postDelayed(this, MINUTE);
			} else if (isOpen) {
				switchState();
			}
		}
	};

	public TimeCloseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.time_close_view, this);
		scaleBg = (ImageView) findViewById(R.id.scale_bg);
		rotating = (ImageView) findViewById(R.id.rotating);
		switchBg = (ImageView) findViewById(R.id.flashlight_switch_bg);
		flashlightSwitch = (ImageView) findViewById(R.id.flashlight_switch);
		flashlightSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchState();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		showImage();
	}

	public boolean isOpenFlashlightState() {
		return isOpen;
	}

	/** Shows the switch open or closed, with the click when it changes and sound is on; closing also stops the timer. */
	public void viewCloseState(boolean open) {
		if (open != isOpen && ObjectFactory.getInstance().getConstantUtil().systemvoice) {
			SoundControl.playOnce(open ? SoundEffect.SOUND_CLICK_ON_OPEN : SoundEffect.SOUND_CLICK_ON_CLOSE);
		}
		isOpen = open;
		if (!open) {
			// Closing always clears the timer, so no timer outlives the light. With the light
			// closed, showImage also clears a timer set by the dial.
			setMinutes(0);
		}
		flashlightSwitch.setImageBitmap(BitmapUtil.getThemeBitmap(getContext(),
				open ? R.drawable.ic_flashlight_switch_open : R.drawable.ic_flashlight_switch_close));
	}

	public void setChangeFlashlightType(ChangeFlashTypeSeekBar.IChangeLightType changeLightType) {
		this.changeLightType = changeLightType;
	}

	public void showImage() {
		scaleBg.setImageBitmap(BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_scale_bg));
		rotating.setImageBitmap(BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating));
		switchBg.setImageBitmap(BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_flashlight_switch));
		viewCloseState(isOpen);
	}

	public void loadThemeImage() {
		for (int id : new int[] { R.drawable.ic_scale_bg, R.drawable.ic_rotating, R.drawable.ic_flashlight_switch,
				R.drawable.ic_flashlight_switch_open, R.drawable.ic_flashlight_switch_close }) {
			// Only fills the memory cache, so later getThemeBitmap calls skip decoding.
			BitmapUtil.getThemeBitmap(getContext(), id);
		}
	}

	private void switchState() {
		viewCloseState(!isOpen);
		changeLightType.ligthTypeChange(ObjectFactory.getInstance().getConstantUtil().flashlightType);
	}

	private void setMinutes(int m) {
		minutes = m;
		rotating.setRotation(m * 6);
		handler.removeCallbacks(countdown);
		if (m > 0) {
			handler.postDelayed(countdown, MINUTE);
		}
	}

	/** The dial: the pointer follows the finger round the centre; letting go sets the timer. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Angle of the touch from the centre, clockwise from straight up, as atan2(dx right, dy
		// up). A point right of centre gives 90 and one below gives 180; the next line folds the
		// negative left half into 180 to 360.
		double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
		angle = (angle + 360) % 360;
		rotating.setPivotX(rotating.getWidth() / 2f);
		rotating.setPivotY(getHeight() / 2f - rotating.getTop());
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			rotating.setRotation((float) angle);
			break;
		case MotionEvent.ACTION_UP:
			// Each 6 degrees is one minute, rounded: 93 degrees gives 16. 357 rounds to 60, which
			// % 60 folds to 0, and that clears the timer.
			setMinutes((int) Math.round(angle / 6) % 60);
			break;
		}
		return true;
	}
}
