/*
 * Runs the eye-protection filter screen: a translucent tinted layer, whose view LayerService
 * exposes, dims the display, and this activity sets its strength, its timed on/off window and its
 * notification toggle. Choices are stored in the private "ScreenFilter" preferences and passed to
 * LayerService by restarting it with one reused intent whose INTENT_MODE extra names the wanted
 * mode. Broadcasts on four "com.screenfilter" actions come back to mReceiver, which redraws the
 * toggles. While the slider is dragged with the filter off, a "com.screenfilter.layer" broadcast
 * shows a preview layer and the window brightness may be lowered, both undone when the drag ends.
 */
package com.telnono.flashlight.ui.find;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.util.ShortcutUtil;
import com.telnono.flashlight.util.Utils;

import java.util.Calendar;

public class ScreenFilterActivity extends ShareTitleActivity implements
		View.OnClickListener {

	/**
	 * Shortcut label used both to test whether the one-tap shortcut to ScreenFilterOnkeyActivity
	 * exists and to create it, so changing it leaves an existing shortcut undetected.
	 */
	public static final String SHORTCUT_NAME2 = "一键护眼";
	/**
	 * These keys name preference entries; SP_FITLTER_LAYER, SP_FITLTER_SWITCH, SP_FITLTER_NOTIFY
	 * and SP_FITLTER_SERVICE also serve as intent extra names on the layer broadcast and on the
	 * received broadcasts.
	 */
	public static final String SP_FITLTER_LAYER = "FilterLayer";
	public static final String SP_FITLTER_ENABLE = "FilterEnable";
	public static final String SP_FITLTER_MODEL = "FilterModel";
	public static final String SP_FITLTER_BRIGHTNESS = "FilterBrightness";
	public static final String SP_FITLTER_SWITCH = "FilterSwitch";
	public static final String SP_FITLTER_SERVICE = "FilterService";
	public static final String SP_FITLTER_NOTIFY = "FilterNotify";
	public static final String SHORTCUT_NAME = "桌面护眼精灵";
	private Dialog mDialog;
	private Calendar mCalendar;
	/**
	 * Created once in initData and reused for every startService call; each putExtra of
	 * INTENT_MODE replaces the previous mode, so the last value set before startService is the one
	 * sent.
	 */
	private Intent mServiceIntent;
	private Intent mLayerIntent;
	private SharedPreferences mSharedPreferences;
	private ImageView mToggleNotify, mIvUpdate, mToggleSwitch;

	private LinearLayout mLayoutFeedback, mLayoutMi;
	private LinearLayout mLayoutHow2Use, mLayoutShortcut;
	private LinearLayout mLayoutWidget;
	private TextView mTvPreview;
	private SeekBar mSeekBar;
	private TextView mTvOpenTime, mTvCloseTime, mTvPercent, mTvMiFloat;
	private LinearLayout mLayoutOpenTime, mLayoutCloseTime;
	private LinearLayout mLayoutTimePicker;
	private ImageView mIvGuide;
	private ImageView mIvGuideWidget;
	private ImageView mIvGuideMi;
	/**
	 * Current page, 1 to 3, of the non-MIUI guide; onClick advances it and the popup's help item
	 * resets it to 1.
	 */
	private int guideId = 1;
	private String open_time, close_time;
	private Button mBtnShare;
	private Share mShare;
	private PopupWindow mPopup;
	/**
	 * System brightness mode and level read once in initData; the slider preview puts the window
	 * back to these after lowering it.
	 */
	private int scrennMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	private int scrennBrightness = 0;
	/**
	 * screenModeChange is set by screenSet so onStopTrackingTouch knows to restore; progressChange
	 * is true only during a drag that began with the filter disabled.
	 */
	private boolean screenModeChange = false;
	private boolean progressChange = false;
	private boolean isMiUi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenfilter);
		// Listens for the four actions mReceiver handles; the registration lasts until onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.screenfilter.service");
		filter.addAction("com.screenfilter.switch");
		filter.addAction("com.screenfilter.notify");
		filter.addAction("com.screenfilter.quick");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void initView() {
		mIvUpdate = (ImageView) findViewById(R.id.iv_right_update);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar_filter_setting);
		mTvPercent = (TextView) findViewById(R.id.tv_percent);
		mTvPreview = (TextView) findViewById(R.id.tv_preview);
		mToggleSwitch = (ImageView) findViewById(R.id.btn_switch);
		mLayoutTimePicker = (LinearLayout) findViewById(R.id.layout_time_picker);
		mLayoutOpenTime = (LinearLayout) findViewById(R.id.layout_open_time);
		mTvOpenTime = (TextView) findViewById(R.id.tv_open_time);
		mLayoutCloseTime = (LinearLayout) findViewById(R.id.layout_close_time);
		mTvCloseTime = (TextView) findViewById(R.id.tv_close_time);
		mLayoutMi = (LinearLayout) findViewById(R.id.layout_mi);
		mTvMiFloat = (TextView) findViewById(R.id.tv_mi_float);
		mToggleNotify = (ImageView) findViewById(R.id.btn_notification);
		mLayoutShortcut = (LinearLayout) findViewById(R.id.layout_shortcut);
		mLayoutWidget = (LinearLayout) findViewById(R.id.layout_widget);
		mLayoutHow2Use = (LinearLayout) findViewById(R.id.layout_how2use);
		mLayoutFeedback = (LinearLayout) findViewById(R.id.layout_feedback);
		mBtnShare = (Button) findViewById(R.id.btn_share);
		mIvGuideMi = (ImageView) findViewById(R.id.iv_guide_mi);
		mIvGuide = (ImageView) findViewById(R.id.iv_guide);
		mIvGuideWidget = (ImageView) findViewById(R.id.iv_guide_widget);
	}

	@Override
	protected void initListener() {
		// R.id.right is the title-bar overflow button; every view here shares the onClick switch
		// keyed on view id.
		findViewById(R.id.right).setOnClickListener(this);
		mToggleSwitch.setOnClickListener(this);
		mLayoutOpenTime.setOnClickListener(this);
		mLayoutCloseTime.setOnClickListener(this);
		mLayoutMi.setOnClickListener(this);
		mToggleNotify.setOnClickListener(this);
		mLayoutShortcut.setOnClickListener(this);
		mLayoutWidget.setOnClickListener(this);
		mLayoutHow2Use.setOnClickListener(this);
		mLayoutFeedback.setOnClickListener(this);
		mBtnShare.setOnClickListener(this);
		mIvGuideMi.setOnClickListener(this);
		mIvGuide.setOnClickListener(this);
		mIvGuideWidget.setOnClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When the drag ends with the filter off, the preview text is hidden and the layer
				// is told to go away with layer 0; an enabled filter keeps its layer.
				if (!mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
					mTvPreview.setVisibility(View.INVISIBLE);
					mLayerIntent.putExtra(SP_FITLTER_LAYER, 0);
					sendBroadcast(mLayerIntent);
				}
				// Restores the brightness mode and window level captured in initData, only when
				// screenSet lowered them during this drag.
				if (screenModeChange) {
					setScreenMode(scrennMode);
					saveScreenBrightness2(scrennBrightness);
					screenModeChange = false;
				}
				progressChange = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Only a drag started with the filter off shows the preview layer (layer 1) and
				// enables the brightness preview in onProgressChanged.
				if (!mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
					mTvPreview.setVisibility(View.VISIBLE);
					mLayerIntent.putExtra(SP_FITLTER_LAYER, 1);
					sendBroadcast(mLayerIntent);
					progressChange = true;
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs for every progress change, including setProgress in initData, so
				// mSharedPreferences must already be assigned; the tint and stored percent update
				// even when nobody is dragging.
				setLayer(progress);
				mTvPercent.setText(new StringBuilder().append(progress)
						.append("%").toString());
				mSharedPreferences.edit().putInt("FilterPercent", progress)
						.commit();
				if (progressChange) {
					if (progress >= 60) {
						// From 60% up, the window brightness is also changed, so the preview shows
						// the dimming. For example, 70 passes 10, and saveScreenBrightness3 writes
						// 10 + 20 = 30 of 255 as the window brightness, the level the filter sets.
						screenSet(80 - progress);
					} else {
						// Below 60 the preview gives back the original mode and window brightness,
						// so dragging back down undoes screenSet.
						setScreenMode(scrennMode);
						saveScreenBrightness2(scrennBrightness);
					}
				}
			}
		});
	}

	@Override
	protected void initData() {
		// Captured before any preview alters them; a missing setting falls back to automatic mode
		// and brightness 0 in the getters.
		scrennMode = getScreenMode();
		scrennBrightness = getScreenBrightness();
		mSharedPreferences = getSharedPreferences("ScreenFilter",
				Context.MODE_PRIVATE);
		// Share gets the message text and link for its dialog and is also consulted in
		// onActivityResult.
		mShare = new Share(
				this,
				"别以为带上隐形眼镜，就不知道你是近视眼！保护眼睛，用随手电筒，就是这么任性！ "
						+ "下载链接：http://www.baidu.com/suishou.html",
				"http://www.baidu.com/suishou.html");

		// Stored times are "H:mm" strings with an unpadded hour, the form showTimePickerDialog
		// writes; the defaults are 20:00 and 6:00.
		open_time = mSharedPreferences.getString("open_time", "20:00");
		mTvOpenTime.setText(open_time);
		close_time = mSharedPreferences.getString("close_time", "6:00");
		mTvCloseTime.setText(close_time);

		// The stored percent defaults to 30; this setProgress also reaches onProgressChanged,
		// which writes the value straight back.
		mSeekBar.setProgress(mSharedPreferences.getInt("FilterPercent", 30));
		mTvPercent.setText(new StringBuilder().append(mSeekBar.getProgress())
				.append("%").toString());

		// MIUI is inferred when model plus manufacturer contains "MI" or "mi"; the result shows
		// the permission row and picks the MIUI guide image.
		String phoneMi = Utils.getModel(this) + Build.MANUFACTURER;
		if (phoneMi.contains("MI") || phoneMi.contains("mi")) {
			isMiUi = true;
			mLayoutMi.setVisibility(View.VISIBLE);
			mTvMiFloat.setVisibility(View.VISIBLE);
		} else {
			isMiUi = false;
			mLayoutMi.setVisibility(View.GONE);
			mTvMiFloat.setVisibility(View.GONE);
		}

		if (mSharedPreferences.getBoolean(SP_FITLTER_NOTIFY, false)) {
			mToggleNotify.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			mToggleNotify.setImageResource(R.drawable.ic_togglebtn_no);
		}

		// Switch 初始化
		if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
			mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_yes);
			mLayoutTimePicker.setVisibility(View.VISIBLE);
		} else {
			mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
			mLayoutTimePicker.setVisibility(View.GONE);
		}

		mServiceIntent = new Intent(ScreenFilterActivity.this,
				LayerService.class);
		// Broadcast that shows (1) or hides (0) the preview layer through its SP_FITLTER_LAYER
		// extra.
		mLayerIntent = new Intent("com.screenfilter.layer");

		// The first-run guide keeps appearing until a guide tap saves ScreenFilter_Guide.
		if (!mSharedPreferences.getBoolean("ScreenFilter_Guide", false)) {
			if (isMiUi) {
				mIvGuideMi.setVisibility(View.VISIBLE);
			} else {
				mIvGuide.setVisibility(View.VISIBLE);
			}
		} else {
			mIvGuideMi.setVisibility(View.GONE);
			mIvGuide.setVisibility(View.GONE);
		}

		// 更新消息状态
		if (mSharedPreferences.getBoolean("ScreenFilter_Overflow_Clicked",
				false)) {
			mIvUpdate.setVisibility(View.GONE);
		} else {
			mIvUpdate.setVisibility(View.VISIBLE);
		}

		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.screenfilter);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		findViewById(R.id.right).setBackgroundResource(
				R.drawable.button_overflow_bg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 恢复之前的状态
		if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
			// Switch on picks switch-with-filter-on or switch-with-filter-off; switch off with the
			// filter enabled means quick mode; with neither, the intent keeps whatever mode it
			// carried last.
			if (mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_ON);
			} else {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
			}
		} else {
			if (mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_ON);
			}
		}

		// Notification mode is written last, so it replaces any mode chosen above before the
		// service starts.
		if (mSharedPreferences.getBoolean(SP_FITLTER_NOTIFY, false)) {
			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_NOTIFY_ON);
		}
		startService(mServiceIntent);

		Utils.collapseStatusBar(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The service is stopped only when switch, notification and filter are all off, so
		// anything still active keeps it running after the activity leaves the foreground.
		if (!mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)
				&& !mSharedPreferences.getBoolean(SP_FITLTER_NOTIFY, false)
				&& !mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
			stopService(new Intent(this, LayerService.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void clearMemory() {
	}

	private void setLayer(int progress) {
		// The layer view is checked for null, so the tint is applied only when LayerService has a
		// view to tint.
		View v = LayerService.getLayerView();
		if (v != null)
			v.setBackgroundColor(getFilterColor(progress));
	}

	/**
	 * Interpolates linearly over progress 0 to 80: alpha 0 to 180, red 200 to 10, green 180 to 10,
	 * blue 60 to 0, each truncated to int. For 40 the factor is 0.5, giving alpha 90, red 105,
	 * green 95, blue 30; 0 gives a fully transparent color.
	 */
	public static int getFilterColor(int progress) {
		int A = (int) (progress / 80.0 * (180 - 0.0) + 0.0);
		int R = (int) (progress / 80.0 * (10 - 200) + 200);
		int G = (int) (progress / 80.0 * (10 - 180) + 180);
		int B = (int) (progress / 80.0 * (0 - 60) + 60);
		return Color.argb(A, R, G, B);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action; each flag defaults to 0 when its extra is missing, which
			// matches a case only if a LayerService constant equals 0.
			if (intent.getAction().equals(
					"com.screenfilter.switch")) {
				int flag = intent.getIntExtra(SP_FITLTER_SWITCH, 0);
				switch (flag) {
				case LayerService.SWITCH_CLOSE:
					mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
					mLayoutTimePicker.setVisibility(View.GONE);
					break;
				case LayerService.SWITCH_OPEN:
					mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_yes);
					mLayoutTimePicker.setVisibility(View.VISIBLE);
					break;
				}
			} else if (intent.getAction().equals(
					"com.screenfilter.notify")) {
				int flag = intent.getIntExtra(SP_FITLTER_NOTIFY, 0);
				switch (flag) {
				case LayerService.NOTIFY_CLOSE:
					mToggleNotify.setImageResource(R.drawable.ic_togglebtn_no);
					break;
				case LayerService.NOTIFY_OPEN:
					mToggleNotify
							.setImageResource(R.drawable.ic_togglebtn_yes);
					break;
				}
			} else if (intent.getAction().equals(
					"com.screenfilter.service")) {
				int flag = intent.getIntExtra(SP_FITLTER_SERVICE, 0);
				switch (flag) {
				// A reported service stop turns the timed switch off by sending MODE_SWITCH_OFF,
				// which starts the service again with that mode.
				case LayerService.SERVICE_STOP:
					mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_OFF);
					startService(mServiceIntent);
					break;
				}
			} else if (intent.getAction().equals(
					"com.screenfilter.quick")) {
				// Quick mode clears the timed switch, so only its toggle and time rows are reset
				// here.
				mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
				mLayoutTimePicker.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Opens a 24-hour picker seeded from the TextView's current time, then writes the picked time
	 * back to that TextView and to the preference matching its id.
	 */
	public void showTimePickerDialog(final TextView textView) {
		mCalendar = Utils.parseCalendar(String.valueOf(textView.getText()));
		mDialog = new TimePickerDialog(ScreenFilterActivity.this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only minutes are padded: 6 h 5 min becomes "6:05" and 20 h 30 min
						// "20:30", the same form as the defaults.
						String minStr = "";
						if (minute < 10) {
							minStr += "0";
							minStr += minute;
						} else {
							minStr += minute;
						}
						textView.setText(hourOfDay + ":" + minStr);

						// The view id decides which preference key gets the new text; a TextView
						// with another id changes only its text.
						switch (textView.getId()) {
						case R.id.tv_open_time:
							mSharedPreferences
									.edit()
									.putString("open_time",
											mTvOpenTime.getText().toString())
									.commit();
							break;
						case R.id.tv_close_time:
							mSharedPreferences
									.edit()
									.putString("close_time",
											mTvCloseTime.getText().toString())
									.commit();
							break;
						}

						// With the timed switch on, a hint naming the start time appears when
						// LayerService.isFilterEnable returns false for the stored times.
						if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH,
								false)) {
							if (!LayerService
									.isFilterEnable(
											mSharedPreferences
													.getString("open_time",
															"20:00"),
											mSharedPreferences.getString(
													"close_time", "6:00")))
								Toast.makeText(ScreenFilterActivity.this,
										"护眼精灵将会在"
												+ mTvOpenTime.getText()
														.toString() + "自动启用",
										Toast.LENGTH_SHORT).show();
						}
					}

				}, mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE), true);
		mDialog.show();
	}

	/**
	 * Builds the overflow popup once and reuses it on later taps.
	 */
	private void showPopupWindow() {
		if (mPopup == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.popup_screenfilter, null);
			LinearLayout help = (LinearLayout) view
					.findViewById(R.id.layout_help);
			mPopup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			// 设置PopupWindow可获得焦点
			mPopup.setFocusable(true);
			// Outside touch plus a background drawable lets a tap outside dismiss the popup.
			mPopup.setOutsideTouchable(true);
			mPopup.setBackgroundDrawable(new BitmapDrawable());
			help.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopup.dismiss();
					// The help item reshows the MIUI guide, or restarts the other guide from its
					// first image.
					if (isMiUi) {
						mIvGuideMi.setVisibility(View.VISIBLE);
					} else {
						guideId = 1;
						mIvGuide.setImageResource(R.drawable.guide_screenfilter_1);
						mIvGuide.setVisibility(View.VISIBLE);
					}

				}
			});
		}
		// Anchored below the title with an x offset of the full screen width, pushing it to the
		// right edge, and lifted by 10/800 of the screen height, e.g. 16 px for a 1280 px height.
		mPopup.showAsDropDown(findViewById(R.id.title),
				getResources().getDisplayMetrics().widthPixels,
				-(Utils.getScreenHeight(getResources()) * 10 / 800));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the share's SSO handler when one exists; the MIUI settings launches
		// also use request code 0 and arrive here.
		if (mShare.getSsoHandler() != null) {
			mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode,
					data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			// The first tap on the overflow button saves ScreenFilter_Overflow_Clicked, so the
			// update dot stays hidden from then on.
			mSharedPreferences.edit()
					.putBoolean("ScreenFilter_Overflow_Clicked", true).commit();
			mIvUpdate.setVisibility(View.GONE);
			showPopupWindow();
			break;
		case R.id.layout_open_time:
			showTimePickerDialog(mTvOpenTime);
			break;
		case R.id.layout_close_time:
			showTimePickerDialog(mTvCloseTime);
			break;
		case R.id.btn_share:
			mShare.showDialog();
			break;
		case R.id.iv_guide:
			// Each tap advances the three guide images; after the third the guide is hidden,
			// marked seen and reset to step 1.
			switch (guideId) {
			case 1:
				mIvGuide.setImageResource(R.drawable.guide_screenfilter_2);
				guideId = 2;
				break;
			case 2:
				mIvGuide.setImageResource(R.drawable.guide_screenfilter_3);
				guideId = 3;
				break;
			case 3:
				mIvGuide.setVisibility(View.GONE);
				mSharedPreferences.edit()
						.putBoolean("ScreenFilter_Guide", true).commit();
				guideId = 1;
				break;
			}
			break;
		case R.id.btn_switch:
			// The toggle image is not changed here; it follows the switch broadcast handled by
			// mReceiver.
			if (!mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
				openAuto();
			} else {
				closeAuto();
			}
			break;
		case R.id.layout_mi:
			// Tries the MIUI permission screen first, then a second component;
			// startActivityForResult throws when a component is missing, which moves on to the
			// next attempt and finally a toast.
			try {
				Intent intent = new Intent("/");
				ComponentName cm = new ComponentName(
						"com.miui.securitycenter",
						"com.miui.permcenter.MainAcitivty");
				intent.setComponent(cm);
				intent.setAction("android.intent.action.VIEW");
				startActivityForResult(intent, 0);
			} catch (Exception e) {
				try {
					Intent intent = new Intent("/");
					ComponentName cm = new ComponentName(
							"com.android.settings",
							"com.miui.securitycenter.Main");
					intent.setComponent(cm);
					intent.setAction("android.intent.action.VIEW");
					startActivityForResult(intent, 0);
				} catch (Exception e1) {
					Toast.makeText(ScreenFilterActivity.this,
							"抱歉，亲 没有识别到你的版本哦~麻烦手动设置下吧", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case R.id.btn_notification:
			// Only a mode is sent to the service; the toggle image updates from the notify
			// broadcast.
			if (!mSharedPreferences.getBoolean(SP_FITLTER_NOTIFY, false)) {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_NOTIFY_ON);
				startService(mServiceIntent);
			} else {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_NOTIFY_OFF);
				startService(mServiceIntent);
			}
			break;
		case R.id.layout_shortcut:
			// The created flag is saved before the check, even when the shortcut already exists.
			mSharedPreferences.edit()
					.putBoolean("ScreenFilter__Onkey_Shortcut_Created", true)
					.commit();
			if (!ShortcutUtil.hasShortcut(ScreenFilterActivity.this,
					SHORTCUT_NAME2)) {
				ShortcutUtil.addShortcut(ScreenFilterActivity.this,
						ScreenFilterOnkeyActivity.class, SHORTCUT_NAME2,
						R.drawable.shortcut_onkeyeye);
				Toast.makeText(
						ScreenFilterActivity.this,
						String.format(
								getString(R.string.format_add_shortcut),
								SHORTCUT_NAME2), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ScreenFilterActivity.this,
						"快捷方式“" + SHORTCUT_NAME2 + "”已存在",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_widget:
			// Shows the widget guide overlay, which a tap on it hides again.
			mIvGuideWidget.setVisibility(View.VISIBLE);
			break;
		case R.id.layout_how2use:
			startActivity(new Intent(this, ScreenFilterUseActivity.class));
			break;
		case R.id.layout_feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.iv_guide_mi:
			mIvGuideMi.setVisibility(View.GONE);
			mSharedPreferences.edit().putBoolean("ScreenFilter_Guide", true)
					.commit();
			break;
		case R.id.iv_guide_widget:
			mIvGuideWidget.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Starts the timed switch: when isFilterEnable returns true for the shown times the service
	 * gets switch-on-filter-on, otherwise switch-on-filter-off plus a hint; the shown times are
	 * then saved.
	 */
	private void openAuto() {
		if (LayerService.isFilterEnable(mTvOpenTime.getText().toString(),
				mTvCloseTime.getText().toString())) {

			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_ON);
		} else {
			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
			Toast.makeText(ScreenFilterActivity.this,
					"护眼精灵将会在" + mTvOpenTime.getText().toString() + "自动启用",
					Toast.LENGTH_SHORT).show();
		}
		startService(mServiceIntent);

		mSharedPreferences.edit()
				.putString("open_time", mTvOpenTime.getText().toString())
				.commit();
		mSharedPreferences.edit()
				.putString("close_time", mTvCloseTime.getText().toString())
				.commit();
	}

	/**
	 * Sends MODE_SWITCH_OFF and confirms with a toast; the toggle image waits for the switch
	 * broadcast.
	 */
	private void closeAuto() {
		mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_OFF);
		startService(mServiceIntent);
		Toast.makeText(ScreenFilterActivity.this, "护眼精灵已关闭",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switches the system to manual brightness, lowers this window and flags the change for
	 * onStopTrackingTouch. Over progress 60 to 80 the argument falls from 20 to 0, so the window
	 * goes from 40/255 to 20/255.
	 */
	private void screenSet(int progress) {
		setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		saveScreenBrightness3(progress);
		screenModeChange = true;

	}

	/**
	 * Returns the system brightness mode, or automatic when the setting is missing.
	 */
	private int getScreenMode() {
		int screenMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		try {
			screenMode = Settings.System.getInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			Log.i("ScreenFilter", "调节亮度模式失败");
		}
		return screenMode;
	}

	/**
	 * Returns the system brightness, normally 0..255, or 0 when missing; that 0 would later be
	 * restored as window brightness 0.
	 */
	private int getScreenBrightness() {
		int screenBrightness = 0;
		try {
			screenBrightness = Settings.System.getInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			Log.i("ScreenFilter", "调节亮度值失败");
		}
		return screenBrightness;
	}

	/**
	 * Writes the system-wide mode; failures such as a missing write-settings permission are only
	 * logged.
	 */
	private void setScreenMode(int mode) {
		try {
			Settings.System.putInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (Exception e) {
			Log.i("ScreenFilter", "设置亮度模式失败");
		}
	}

	/**
	 * Sets the brightness of this window only, from a system brightness value (0..255). The system
	 * brightness setting is left alone.
	 */
	private void saveScreenBrightness2(int brightness) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// For example, a brightness of 128 gives about 0.50.
		params.screenBrightness = brightness / 255f;
		window.setAttributes(params);
	}

	private void saveScreenBrightness3(int progress) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// The 20 offset keeps the window above zero: an argument of 0 still gives 20/255, about
		// 0.08.
		params.screenBrightness = (progress + 20) / 255f;
		window.setAttributes(params);
	}
}
