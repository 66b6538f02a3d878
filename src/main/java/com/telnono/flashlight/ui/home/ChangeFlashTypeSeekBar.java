package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;

/**
 * The light type switch: 0 screen, 1 flash, 2 screen and flash, one stop each at 0, 50 and 100,
 * kept in step with the radio group below it. A choice is stored and handed to the listener.
 */
public class ChangeFlashTypeSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener,
		RadioGroup.OnCheckedChangeListener {

	public interface IChangeLightType {
		void ligthTypeChange(int flag);
	}

	private static final int[] RADIO_IDS = { R.id.rb_screen, R.id.rb_flashlight, R.id.rb_screen_flashlight };
	private static final int STOP = 50;

	private IChangeLightType changeLightType;
	private RadioGroup radioGroup;

	public ChangeFlashTypeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		showImage();
	}

	public void showImage() {
		setProgressDrawable(BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.seekbar_progress));
		setThumb(BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.seekbar_thumb));
	}

	public void setParam(IChangeLightType changeLightType, RadioGroup radioGroup) {
		this.changeLightType = changeLightType;
		this.radioGroup = radioGroup;
		int type = ObjectFactory.getInstance().getConstantUtil().flashlightType;
		setProgress(type * STOP);
		radioGroup.check(RADIO_IDS[type]);
		radioGroup.setOnCheckedChangeListener(this);
		setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/** Snaps to the nearest stop; checking its radio button does the rest. */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int type = Math.round(getProgress() / (float) STOP);
		setProgress(type * STOP);
		radioGroup.check(RADIO_IDS[type]);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int type = 0;
		while (RADIO_IDS[type] != checkedId) {
			type++;
		}
		TorchConstant constant = ObjectFactory.getInstance().getConstantUtil();
		// The group reports a change more than once (the old button as well); only a new type counts.
		if (type == constant.flashlightType) {
			return;
		}
		setProgress(type * STOP);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			button.setTextColor(button.isChecked() ? constant.textLight : constant.textNormal);
		}
		constant.flashlightType = type;
		getContext().getSharedPreferences(BaseActivity.SP_TYPE_FLASHLIGHT, Context.MODE_PRIVATE).edit()
				.putInt(BaseActivity.SP_KEY_LIGHT_TYPE, type).commit();
		changeLightType.ligthTypeChange(type);
	}
}
