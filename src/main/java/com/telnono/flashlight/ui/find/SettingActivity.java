/*
 * Settings screen for the flashlight app. Most toggles flip a field on the shared ConstantUtil
 * object, swap the toggle icon, show a toast and save the new value to the "setting" preferences.
 * The notification toggle instead asks LayerService to change state, and the broadcast receiver
 * updates the icon when the service reports back. Two views are inflated outside the layout: a
 * shake-sensitivity panel and a help image. Each is attached to the WindowManager as a full-screen
 * overlay and removed by a tap or the back key. initData must have run before any handler, since
 * it creates the preferences, the service intent and the receiver registration.
 */
package com.telnono.flashlight.ui.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.UpdateManager;
import com.telnono.flashlight.util.Utils;

/**
 * <p>
 * 设置界面
 */
public class SettingActivity extends ShareTitleActivity implements
		View.OnClickListener {

	private RelativeLayout relative_check_update, relative_about,
			relative_feedback;
	private RelativeLayout relative_shade, relative_shake_switch,
			relative_usehelp, relative_give_me_score, relative_extend;

	/** 狗叫警报 **/
	private ImageView image_dog;
	private ImageView image_screen;
	private ImageView image_systemvoice;
	private ImageView image_auto_open;
	private ImageView image_time;

	/** 控制类 **/
	private WindowManager mwindowManager;
	/** 摇晃开关 **/
	private ImageView image_shake_switch;
	/** 摇晃视图 **/
	private View setview;
	/** 摇晃的灵敏度 **/
	private SeekBar myseekbar;
	/** 是否显示摇晃 **/
	private boolean showshake = false;

	/**
	 * Application object whose shake service is started or stopped as the sensitivity moves above
	 * zero or back to zero.
	 */
	private TorchApplication torapp;
	/**
	 * Share dialog helper; its SSO handler also receives activity results in onActivityResult.
	 */
	private Share mShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
	}

	@Override
	protected void initView() {
		// Adds and removes the shake panel and help overlays as separate windows.
		mwindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		image_dog = (ImageView) findViewById(R.id.image_dog);
		image_notification = (ImageView) findViewById(R.id.image_notification);
		image_extend = (ImageView) findViewById(R.id.image_extend);

		// Inflated with no parent, so it is not part of the screen until added to the
		// WindowManager. The seek bar lives inside it, so the bar can be set up and given a
		// listener before the panel is ever shown.
		setview = LayoutInflater.from(SettingActivity.this).inflate(
				R.layout.setview, null);
		myseekbar = (SeekBar) setview.findViewById(R.id.shakesensitivity);
		image_shake_switch = (ImageView) findViewById(R.id.image_shake_switch);
		image_screen = (ImageView) findViewById(R.id.image_screen);
		image_systemvoice = (ImageView) findViewById(R.id.image_systemvoice);
		image_time = (ImageView) findViewById(R.id.image_time);

		image_auto_open = (ImageView) findViewById(R.id.image_auto_open);
		relative_extend = (RelativeLayout) findViewById(R.id.relative_extend);

		relative_shade = (RelativeLayout) findViewById(R.id.relative_shade);
		relative_shake_switch = (RelativeLayout) findViewById(R.id.relative_shake_switch);
		relative_check_update = (RelativeLayout) findViewById(R.id.relative_update);

		relative_usehelp = (RelativeLayout) findViewById(R.id.relative_usehelp);
		relative_give_me_score = (RelativeLayout) findViewById(R.id.relative_give_me_score);
		// Help overlay, kept detached like setview. Tapping its image removes it again.
		userhelpview = LayoutInflater.from(SettingActivity.this).inflate(
				R.layout.userhelp, null);

		relative_about = (RelativeLayout) findViewById(R.id.relative_about);
		relative_feedback = (RelativeLayout) findViewById(R.id.relative_feedback);
		imageViewuserhelp = (ImageView) userhelpview
				.findViewById(R.id.imageViewuserhelp);

		relative_shake_switch.getTop();
	}

	/**
	 * Holds the "setting" preferences. It is assigned in initData and used by every toggle and by
	 * the seek bar release handler.
	 */
	private SharedPreferences share_pre_fer_set;

	@Override
	protected void initListener() {
		image_dog.setOnClickListener(this);
		image_notification.setOnClickListener(this);
		image_extend.setOnClickListener(this);
		image_systemvoice.setOnClickListener(this);
		image_auto_open.setOnClickListener(this);
		relative_shake_switch.setOnClickListener(this);
		relative_check_update.setOnClickListener(this);
		relative_usehelp.setOnClickListener(this);
		relative_give_me_score.setOnClickListener(this);
		imageViewuserhelp.setOnClickListener(this);
		image_screen.setOnClickListener(this);
		relative_shade.setOnClickListener(this);
		relative_about.setOnClickListener(this);
		relative_feedback.setOnClickListener(this);
		image_time.setOnClickListener(this);
		// Each step of the drag updates the shared sensitivity at once. The value is saved and the
		// service state is changed only when the finger is lifted.
		myseekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// commit() writes synchronously, so the stored "adjust_sensitivity"
						// matches the value the service checks below.
						share_pre_fer_set
								.edit()
								.putInt(
										"adjust_sensitivity",
										ObjectFactory
												.getInstance()
												.getConstantUtil().shakesensitivity)
								.commit();
						// A sensitivity of 0 means shake is off. seekbartomask records whether the
						// service is running, so the toast and the start or stop happen only on a
						// change. Example: dragging from 0 to 30 starts the service once. Moving
						// from 30 to 50 does nothing. Returning to 0 stops it.
						if (ObjectFactory.getInstance().getConstantUtil().shakesensitivity > 0) {
							if (!seekbartomask) {
								Toast.makeText(SettingActivity.this, "已开启摇晃开关",
										Toast.LENGTH_SHORT).show();
								seekbartomask = true;
								torapp.initService();
							}
						} else {
							if (seekbartomask) {
								Toast.makeText(SettingActivity.this, "已关闭摇晃开关",
										Toast.LENGTH_SHORT).show();
								seekbartomask = false;
								torapp.stopService();
							}

						}

						ShakeDetector shakedete = new ShakeDetector(
								getApplicationContext());
						shakedete
								.setShakeThreshold(ObjectFactory
										.getInstance().getConstantUtil().shakesensitivity);

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// fromUser is not checked, so a programmatic setProgress also overwrites
						// the shared value.
						ObjectFactory.getInstance().getConstantUtil().shakesensitivity = progress;

					}
				});

	}

	@Override
	protected void initData() {
		// "ScreenFilter" preferences hold FilterNotify, which is read here, and FilterExtend,
		// which this screen both reads and writes.
		mSharedPreferences = getSharedPreferences("ScreenFilter",
				Context.MODE_PRIVATE);
		mServiceIntent = new Intent(this, LayerService.class);

		// Registered here and unregistered in clearMemory, so the two calls must stay paired.
		registerReceiver(mReceiver, new IntentFilter("com.screenfilter.notify"));

		mShare = new Share(
				this,
				"有钱，任性？No!安装随手电筒，能护眼、来电闪、拒骚扰、保专注，比有钱更任性！下载链接：http://www.baidu.com/suishou.html (分享自@示例科技)",
				getResources().getString(R.string.share_main_target));
		torapp = (TorchApplication) getApplication();
		// Limits the sensitivity to 0..100.
		myseekbar.setMax(100);
		share_pre_fer_set = getSharedPreferences("setting", MODE_PRIVATE);
		setTitleBackground(R.color.setbg);
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.setting);
		myseekbar.setProgress(ObjectFactory.getInstance().getConstantUtil().shakesensitivity);
		// The service is started right away if a saved sensitivity is above zero. The flag is set
		// so that the first release above zero does not toast or start it again.
		if (ObjectFactory.getInstance().getConstantUtil().shakesensitivity > 0) {
			torapp.initService();
			seekbartomask = true;
		}
		if (ObjectFactory.getInstance().getConstantUtil().systemvoice) {
			image_systemvoice.setImageResource(R.drawable.ic_togglebtn_yes);

		} else {
			image_systemvoice.setImageResource(R.drawable.ic_togglebtn_no);

		}

		if (ObjectFactory.getInstance().getConstantUtil().autoopen) {
			image_auto_open.setImageResource(R.drawable.ic_togglebtn_yes);

		} else {
			image_auto_open.setImageResource(R.drawable.ic_togglebtn_no);

		}

		if (ObjectFactory.getInstance().getConstantUtil().screen_ligth) {
			image_screen.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_screen.setImageResource(R.drawable.ic_togglebtn_no);
		}

		if (ObjectFactory.getInstance().getConstantUtil().alarmdog) {
			image_dog.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_dog.setImageResource(R.drawable.ic_togglebtn_no);
		}

		// The extend row is shown only while the notification is on, and only on Jelly Bean (API
		// 16) and later. On older versions its visibility stays as the layout sets it.
		if (mSharedPreferences.getBoolean("FilterNotify", false)) {
			image_notification.setImageResource(R.drawable.ic_togglebtn_yes);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				relative_extend.setVisibility(View.VISIBLE);
			}
		} else {
			image_notification.setImageResource(R.drawable.ic_togglebtn_no);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				relative_extend.setVisibility(View.GONE);
			}
		}

		if (mSharedPreferences.getBoolean("FilterExtend", false)) {
			image_extend.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_extend.setImageResource(R.drawable.ic_togglebtn_no);
		}

	}

	@Override
	protected void clearMemory() {
		// Undoes the registration made in initData.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.image_systemvoice:
			if (ObjectFactory.getInstance().getConstantUtil().systemvoice) {
				image_systemvoice.setImageResource(R.drawable.ic_togglebtn_no);
				ObjectFactory.getInstance().getConstantUtil().systemvoice = false;
				Toast.makeText(SettingActivity.this, "已关闭系统声音",
						Toast.LENGTH_SHORT).show();

			} else {
				image_systemvoice.setImageResource(R.drawable.ic_togglebtn_yes);
				ObjectFactory.getInstance().getConstantUtil().systemvoice = true;
				Toast.makeText(SettingActivity.this, "已开启系统声音",
						Toast.LENGTH_SHORT).show();

			}

			// Each toggle case saves its flipped value under its own key: is_voice,
			// is_start_on_boot, is_ligth or is_dog.
			share_pre_fer_set
					.edit()
					.putBoolean("is_voice",
							ObjectFactory.getInstance().getConstantUtil().systemvoice)
					.commit();

			break;
		case R.id.image_auto_open:
			if (ObjectFactory.getInstance().getConstantUtil().autoopen) {
				image_auto_open.setImageResource(R.drawable.ic_togglebtn_no);
				ObjectFactory.getInstance().getConstantUtil().autoopen = false;
				Toast.makeText(SettingActivity.this, "已关闭打开应用自动开启手电筒",
						Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(SettingActivity.this, "打开应用将自动开启手电筒",
						Toast.LENGTH_SHORT).show();
				image_auto_open.setImageResource(R.drawable.ic_togglebtn_yes);
				ObjectFactory.getInstance().getConstantUtil().autoopen = true;
			}

			share_pre_fer_set
					.edit()
					.putBoolean("is_start_on_boot",
							ObjectFactory.getInstance().getConstantUtil().autoopen)
					.commit();

			break;

		case R.id.image_screen:

			if (!ObjectFactory.getInstance().getConstantUtil().screen_ligth) {

				ObjectFactory.getInstance().getConstantUtil().screen_ligth = true;

				image_screen.setImageResource(R.drawable.ic_togglebtn_yes);
				Toast.makeText(SettingActivity.this, "适用于锁屏熄灭的机型",
						Toast.LENGTH_SHORT).show();

			} else {
				ObjectFactory.getInstance().getConstantUtil().screen_ligth = false;

				image_screen.setImageResource(R.drawable.ic_togglebtn_no);
			}

			share_pre_fer_set
					.edit()
					.putBoolean("is_ligth",
							ObjectFactory.getInstance().getConstantUtil().screen_ligth)
					.commit();

			break;
		case R.id.image_dog:
			if (ObjectFactory.getInstance().getConstantUtil().alarmdog) {
				image_dog.setImageResource(R.drawable.ic_togglebtn_no);
				ObjectFactory.getInstance().getConstantUtil().alarmdog = false;
				Toast.makeText(SettingActivity.this, "狗叫报警已关闭",
						Toast.LENGTH_SHORT).show();
			} else {
				image_dog.setImageResource(R.drawable.ic_togglebtn_yes);
				ObjectFactory.getInstance().getConstantUtil().alarmdog = true;
				Toast.makeText(SettingActivity.this, "狗叫报警已开启",
						Toast.LENGTH_SHORT).show();

			}
			share_pre_fer_set
					.edit()
					.putBoolean("is_dog",
							ObjectFactory.getInstance().getConstantUtil().alarmdog)
					.commit();

			break;
		// Neither the icon nor the preference changes here. The mode is sent to LayerService, and
		// the icon is updated only when mReceiver gets the service's broadcast.
		case R.id.image_notification:
			if (!mSharedPreferences.getBoolean("FilterNotify", false)) {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, NOTIFICATION_ON);
				startService(mServiceIntent);
			} else {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, NOTIFICATION_OFF);
				startService(mServiceIntent);
			}
			break;
		case R.id.image_extend:
			// Unlike the notification toggle, this case writes FilterExtend itself. It then asks
			// the service to rebuild its notification with MODE_UPDATE_NOTIFY.
			if (!mSharedPreferences.getBoolean("FilterExtend", false)) {
				mSharedPreferences.edit().putBoolean("FilterExtend", true)
						.commit();
				image_extend.setImageResource(R.drawable.ic_togglebtn_yes);
			} else {
				mSharedPreferences.edit().putBoolean("FilterExtend", false)
						.commit();
				image_extend.setImageResource(R.drawable.ic_togglebtn_no);
			}
			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_UPDATE_NOTIFY);
			startService(mServiceIntent);
			break;
		case R.id.relative_shake_switch:
			if (!showshake) {

				relative_shake_switch.setSelected(true);
				image_shake_switch.setImageResource(R.drawable.ic_btn_up);
				showshake = true;
				// FLAG_NOT_FOCUSABLE keeps key events with the activity. That lets onBackPressed,
				// rather than the overlay, handle back and remove the panel.
				WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				// 注册对话框
				mwindowManager.addView(setview, wmParams);

				View view = setview.findViewById(R.id.shakeswitchconent);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
						.getLayoutParams();

				int[] location = new int[2];

				// 获取在当前窗口内的绝对坐标
				relative_shake_switch.getLocationInWindow(location);
				int x = location[0];
				int y = location[1];
				System.out.println("x:" + x + "y:" + y);

				// Places the panel content just below the middle of the row. Example: if the row's
				// top in the window is 300 and it is 120 tall, topMargin is 60 + 300 = 360.
				params.topMargin = relative_shake_switch.getHeight() / 2 + y;

				setview.requestLayout();
				// A tap on the translucent backdrop closes the panel and puts the row, arrow icon
				// and showshake back to the closed state.
				setview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mwindowManager.removeView(setview);
						relative_shake_switch.setSelected(false);
						showshake = false;
						image_shake_switch
								.setImageResource(R.drawable.ic_btn_down);
					}
				});
				// Giving the content its own listener makes it clickable. Taps on it are then
				// taken by the content, whose id reaches the default case, instead of reaching the
				// backdrop's close handler.
				view.setOnClickListener(this);
				view.setEnabled(false);

				// The "ifsetfri" flag makes the calibration hint appear only the first time the
				// panel opens.
				boolean isfirst = share_pre_fer_set
						.getBoolean("ifsetfri", false);
				if (!isfirst) {
					Toast.makeText(SettingActivity.this,
							"请调节适合您手机的摇晃灵敏度，以便您能正常使用摇晃开关！",
							Toast.LENGTH_SHORT).show();
					share_pre_fer_set.edit().putBoolean("ifsetfri", true)
							.commit();
				}
			} else {
				relative_shake_switch.setSelected(false);

				showshake = false;
				image_shake_switch.setImageResource(R.drawable.ic_btn_down);
			}

			break;
		case R.id.relative_update:
			// getAPNType returning -1 is treated as no network, so no update check is made.
			if (Utils.getAPNType(this) == -1) {
				Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
			} else {
				// 检查是否有新版本
				UpdateManager.getUpdateManager().checkAppUpdate(this, true);
			}
			break;
		case R.id.relative_usehelp:
			// Same full-screen, non-focusable overlay as the shake panel. userhelpflage records
			// that it is attached so that back or a tap on its image can remove it.
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			// 注册对话框
			mwindowManager.addView(userhelpview, wmParams);
			userhelpflage = true;
			break;
		case R.id.relative_about:
			Intent intentabout = new Intent(this, AboutActivity.class);
			startActivity(intentabout);

			break;
		case R.id.relative_feedback:
			Intent intentfeedback = new Intent(SettingActivity.this,
					FeedBackActivity.class);
			startActivity(intentfeedback);

			break;
		case R.id.relative_give_me_score:
			try {
				// Opens this package's store page. If no app can handle the market URI,
				// startActivity throws and the catch shows a toast instead.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			} catch (Exception e) {
				Toast.makeText(SettingActivity.this, "无评分的市场应用",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.relative_shade:

			mShare.showDialog();

			break;
		case R.id.imageViewuserhelp:

			mwindowManager.removeView(userhelpview);
			userhelpflage = false;
			break;

		default:
			break;
		}
	}

	private boolean userhelpflage = false;
	private ImageView imageViewuserhelp;
	private View userhelpview;
	private boolean seekbartomask = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the share helper's single sign-on handler, when one exists, so
		// authorization can complete.
		if (mShare.getSsoHandler() != null) {
			mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode,
					data);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes only one layer per press: the shake panel first, then the help overlay, and
		// it finishes the activity only when neither is showing.
		if (showshake) {
			mwindowManager.removeView(setview);
			showshake = false;
			relative_shake_switch.setSelected(false);
			image_shake_switch.setImageResource(R.drawable.ic_btn_down);
		} else if (userhelpflage) {
			mwindowManager.removeView(userhelpview);
			userhelpflage = false;
		} else {
			finish();
		}
	}

	private ImageView image_notification;
	private Intent mServiceIntent;
	private SharedPreferences mSharedPreferences;
	private ImageView image_extend;
	/**
	 * INTENT_MODE values this screen sends to LayerService to turn the notification on or off.
	 */
	private static final int NOTIFICATION_ON = 104;
	private static final int NOTIFICATION_OFF = 105;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.screenfilter.notify")) {
				// A missing extra reads as 0. Any value other than NOTIFY_CLOSE or NOTIFY_OPEN
				// leaves the screen unchanged.
				switch (intent.getIntExtra("FilterNotify", 0)) {
				case LayerService.NOTIFY_CLOSE:
					image_notification.setImageResource(R.drawable.ic_togglebtn_no);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						relative_extend.setVisibility(View.GONE);
					}
					break;
				case LayerService.NOTIFY_OPEN:
					image_notification.setImageResource(R.drawable.ic_togglebtn_yes);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						relative_extend.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		}
	};
}
