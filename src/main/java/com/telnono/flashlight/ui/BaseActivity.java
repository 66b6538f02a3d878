/*
 * Abstract base activity that holds preference file names, preference keys and event names shared
 * across the app, and fixes the lifecycle order its subclasses plug into. When content is set,
 * onContentChanged calls initView, initListener and initData in that order, so listeners attach to
 * views that already exist and data loads last. On destroy, clearMemory runs after the framework
 * teardown. Each subclass also routes volume keys to the music stream, tells the push agent the
 * app started, and reports resume and pause to MobclickAgent.
 */
package com.telnono.flashlight.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends FragmentActivity {
	
	public static final String UMENG_TIMEING = "timing";
	public static final String UMENG_UPDATE_DOWNLOAD = "update";
	public static final String UMENG_FLASHSCREEN_DOWNLOAD = "SP-Download";
	public static final String UMENG_FLASHSCREEN_SHOW = "SP-Show";
	public static final String UMENG_ALERT = "alert";
	public static final String UMENG_SHAKESWITCH = "Shakeswitch";
	public static final String UMENG_SKIN = "skin";
	public static final String UMENG_LED_TYPE = "LED_Type";
	public static final String UMENG_SCREEN_CHANGE = "pingmudeng";
	public static final String UMENG_HUANLING_APP = "huanliangapp";
	public static final String UMENG_HELP = "Help";
	
	/**
	 * SP_NAME_ values are SharedPreferences file names. "setting" and "themes" are the files
	 * PackageUpdateReceiver and TorchApplication open, and SP_TYPE_FLASHLIGHT names the file that
	 * holds SP_KEY_LIGHT_TYPE.
	 */
	public static final String SP_NAME_THEME = "themes";
	public static final String SP_NAME_SETTING = "setting";
	public static final String SP_TYPE_FLASHLIGHT = "type_flashligth";
	/**
	 * TorchApplication uses this key in the "themes" file as a first-run marker: its defaults are
	 * written only while the stored value is not 1.
	 */
	public static final String Sp_KEY_SKIN_FIRST = "skin_first";
	
	/**
	 * 消息推送
	 */	
	public static final String Sp_KEY_PUSH = "is_push";
	/**
	 * 狗叫声音
	 */	
	public static final String Sp_KEY_DOG = "is_dog";
	/**
	 * 启动时自动打开手电
	 */
	public static final String SP_KEY_START_ON_BOOT = "is_start_on_boot";
	/**
	 * 最近获取推广应用时间
	 */
	public static final String SP_KEY_LAST_FETCH_TIME = "last_fetch_time";

	/**
	 * 主题标识符
	 */
	public static final String SP_KEY_SKIN = "skins_theme";
	/**
	 * 声音标识符
	 */
	public static final String SP_KEY_VOICE = "is_voice";
	/**
	 * 灵敏度
	 */
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";
	/**
	 * 是否是第一次启动
	 */
	public static final String SP_KEY_FIRST_APP = "isfirst";
	/**
	 * 闪灯类型
	 */
	public static final String SP_KEY_LIGHT_TYPE = "lightType";
	/**
	 * 摇一摇
	 */
	public static final String SP_KEY_SHAKE = "is_shake";
	
	/**
	 * 摇一摇的摇动次数
	 */
	public static final String SP_KEY_SHAKE_COUNT = "shake_count";
	/**
	 * 退出时是否关闭手电
	 */
	public static final String SP_KEY_AUTO_CLOSE_fLASHLIGHT = "AUTO_close_flashlight";
	/**
	 * 屏幕灯（夜间灯）
	 */
	public static final String SP_SCREEN_LIGTH = "is_ligth";
	

	/**
	 * These keys live in the "themes" file. TorchApplication stores colour ints under normal,
	 * light and shortcut, and reads distinguishability with the screen width in pixels as its
	 * fallback.
	 */
	public static final String SP_KEY_THEME_TEXT_NORMAL = "normal";
	public static final String SP_KEY_THEME_TEXT_LIGHT = "light";
	public static final String SP_KEY_THEME_TEXT_KUAIJIE = "shortcut";
	public static final String SP_KEY_THEME_DISTINGUISHABILIY = "distinguishability";
	public static final String SP_KEY_THEME_CODE = "code";
	
	public final static int FIND_TYPE_1_CID = 35;
	public final static int FIND_TYPE_2_CID = 40;
	public final static int FIND_TYPE_3_CID = 38;
	
	public final static int MAIN_LEFT_CID = 37;
	public final static int MAIN_RIGHT_CID = 36;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While a subclass is in the foreground, the hardware volume keys change the music stream
		// instead of the default stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// This runs on every activity creation, not once per process.
		mPushAgent.onAppStart();
	}
	
	@Override
	public void onContentChanged() {
		// The framework calls this after setContentView, so the hooks below run only in an
		// activity that sets content, and they can find its views.
		super.onContentChanged();
		initView();
		initListener();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are paired here, so every subclass is tracked without
		// its own calls.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clearMemory runs after super.onDestroy, so a subclass should release only its own
		// references there.
		clearMemory();
	}
	
	/**
	 * Each subclass must implement these four hooks; the base class calls them in the order
	 * described above.
	 */
	protected abstract void initView();
	protected abstract void initListener();
	protected abstract void initData();
	protected abstract void clearMemory();
}
