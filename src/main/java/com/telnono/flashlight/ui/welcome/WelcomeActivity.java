/*
 * Runs the launch screen: it registers the push agent, then in initData may switch the light on,
 * clears old theme files once, and routes the user. If the kuaijie flag has_show_49_guide is unset
 * it hands off to GuideActivity; otherwise initSzqdData either goes straight to MainActivity or
 * shows a splash record loaded through TorchDAO, with its picture and an install button. On the
 * splash, a tap or the button starts a background download when online and storage is mounted, and
 * a tap, the button or a horizontal fling all move on to MainActivity.
 */
package com.telnono.flashlight.ui.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.service.FlashScreenDownloadService;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.util.FileUtil;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends ShareTitleActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener {

	private ObjectFactory objectFactory;
	private TorchConstant torchConstant;
	private SharedPreferences mSharedPreferences;

	private static final boolean isMarket = false;
	public final static boolean is360Market = false;
	public final static boolean isYybMarket = false;
	public final static boolean isZhihuiyun = false;

	private TorchDAO torchDAO;
	private ImageView imgView_app_pic;
	/**
	 * Splash record from TorchDAO; it is non-null past the checks in initSzqdData, and downloadApp
	 * sends it to the service.
	 */
	private FlashScreenModel flashScreen;
	private Button btn_install;
	private LinearLayout layout_szqd;
	private PushAgent mPushAgent;
	private GestureDetector detector;
	/**
	 * Read from has_show_49_guide; it chooses between the splash path and the guide, and gates
	 * whether touches reach the gesture detector.
	 */
	private boolean isShowGuide;

	/**
	 * Defaults to true when the key is absent, so a fresh install also runs the one-time theme
	 * reset.
	 */
	private boolean isDeletTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoundControl.initInstance(getApplicationContext());
		setContentView(R.layout.activity_welcome);

        //注册友盟消息推送
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.enable();
	}

    @Override
    protected void initView() {
        imgView_app_pic = (ImageView) findViewById(R.id.image_app_pic);
		layout_szqd = (LinearLayout) findViewById(R.id.layout_szqd);
		btn_install = (Button) findViewById(R.id.btn_install);
    }

    @Override
    protected void initListener() {
        btn_install.setOnClickListener(this);
    }

    @Override
	protected void initData() {
		objectFactory = ObjectFactory.getInstance();
		torchConstant = objectFactory.getConstantUtil();
		// Same preference file GuideActivity writes has_show_49_guide into.
		mSharedPreferences = getSharedPreferences("kuaijie", MODE_PRIVATE);
        //移除原来的导航页显示的标示
        mSharedPreferences.edit().remove("has_show_guide").commit();
		// Only the newer key counts, so a user who had only the removed key set sees the guide
		// again.
		isShowGuide = mSharedPreferences.getBoolean("has_show_49_guide", false);
		isDeletTheme = mSharedPreferences.getBoolean("delete_old_theme", true);

		// The light goes on here only when autoopen is set and flashlightType is 1 or 2; the click
		// sound also needs systemvoice.
		if (torchConstant.autoopen) {
			if (torchConstant.flashlightType == 1
					|| torchConstant.flashlightType == 2) {
				if (torchConstant.systemvoice) {
					SoundControl.playOnce(SoundEffect.SOUND_CLICK_ON_OPEN);
				}
				// Set whenever this branch runs, even when systemvoice is off and no sound played.
				ObjectFactory.getInstance().getConstantUtil().isSPPlayedSound = true;
				Light.turnOnForServiceLight(getApplicationContext());
			}
		}
		// One-time reset: deletes both theme folders, restores default colours in TorchConstant
		// and the themes preferences, then clears delete_old_theme so later launches skip this
		// block.
		if (isDeletTheme) {
			FileUtil.deleteFile(StorageUtils
					.getThemeDownloadDirectory(WelcomeActivity.this));
			FileUtil.deleteFile(StorageUtils
					.getIndividualThemeDirectory(WelcomeActivity.this));
			SharedPreferences spTheme = getSharedPreferences("themes",
					MODE_PRIVATE);
			ObjectFactory.getInstance().getConstantUtil().textNormal = getResources()
					.getColor(R.color.tran_black);
			ObjectFactory.getInstance().getConstantUtil().textLight = getResources()
					.getColor(R.color.orange);
			ObjectFactory.getInstance().getConstantUtil().shortcut = getResources().getColor(
					R.color.kuaijie);
			// Each key gets its own edit and synchronous commit, so five separate writes go to the
			// themes file.
			spTheme.edit()
					.putInt("shortcut", ObjectFactory.getInstance().getConstantUtil().shortcut)
					.commit();
			spTheme.edit()
					.putInt("normal", ObjectFactory.getInstance().getConstantUtil().textNormal)
					.commit();
			spTheme.edit()
					.putInt("light", ObjectFactory.getInstance().getConstantUtil().textLight)
					.commit();
			spTheme.edit().putInt("skins_theme", 0).commit();
			spTheme.edit().putInt("code", 1).commit();
			mSharedPreferences.edit().putBoolean("delete_old_theme", false).commit();
		}

		if (isShowGuide) {
			initSzqdData();
		} else {
			// The guide path ends this activity before initSzqdData runs, so detector stays null.
			startActivity(new Intent(this, GuideActivity.class));
			finish();
		}
	}

	/**
	 * Hides the splash layout and routes after two seconds through message 1 on handler.
	 */
	private void initMarket() {
		layout_szqd.setVisibility(View.GONE);
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	private void initSzqdData() {
		// Created before the checks, so onTouchEvent has a detector even when the early return
		// below is taken.
		detector = new GestureDetector(this);
		torchDAO = new TorchDAO(getApplicationContext());
		flashScreen = torchDAO.queryShowFlashScreen();
		// No splash is shown when there is no record, its showCount is zero or below, or
		// com.telnono.applocker is installed. The return leaves the button and image untouched.
		if (flashScreen == null || flashScreen.showCount <= 0
				|| hasApp("com.telnono.applocker")) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		} else {
			MobclickAgent.onEvent(this, "SP-Show", flashScreen.appName);
			// The record is updated through TorchDAO once per display, only after it passed the
			// checks.
			torchDAO.updateFlashScreen(flashScreen);
		}
		// The button shows the record's name, while the analytics events carry appName.
		btn_install.setText(flashScreen.name);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(//
						new FadeInBitmapDisplayer(1000))// 图片加载好后渐入的动画时间
				.build();
		// Loads flashScreen.pic into the image with a one-second fade-in, cached in memory and on
		// disk.
		ImageLoader.getInstance().displayImage(flashScreen.pic,
				imgView_app_pic, options);
	}

	@Override
	protected void clearMemory() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures go to the detector only on the splash path; on the guide path detector is null
		// and the activity is already finishing.
		if (isShowGuide) {
			return detector.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean b = false;
		;
		// Needs both more than 100 px of horizontal travel and more than 400 px/s horizontal
		// speed, e.g. a 150 px swipe at 600 px/s leaves while a 150 px swipe at 300 px/s does not.
		if (Math.abs(e1.getX() - e2.getX()) > 100
				&& Math.abs(velocityX) > 400) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// true marks the fling as consumed once the screen has been left.
			b = true;
		}
		return b;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// An APN type of -1 counts as offline; either way the user moves on to MainActivity, so
		// any download runs only in the background.
		if (Utils.getAPNType(this) == -1) {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
		} else {
			downloadApp();
		}
		startActivity(new Intent(this, MainActivity.class));
		finish();
		return false;
	}

	@Override
	public void onClick(View v) {
		// Same flow as a single tap on the screen: download attempt, then MainActivity.
		switch (v.getId()) {
		case R.id.btn_install:
			if (Utils.getAPNType(this) == -1) {
				Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
			} else {
				downloadApp();
			}
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
	}

	/**
	 * Message 1 routes like initData, to MainActivity when the guide has been seen and to
	 * GuideActivity otherwise; other message codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (isShowGuide) {
					startActivity(new Intent(WelcomeActivity.this,
							MainActivity.class));
					finish();
				} else {
					startActivity(new Intent(WelcomeActivity.this,
							GuideActivity.class));
					finish();
				}
			}
		}
	};

	protected void downloadApp() {
		// Needs mounted external storage; the record travels to FlashScreenDownloadService as an
		// intent extra under the key flashScreen.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			MobclickAgent.onEvent(this, "SP-Download", flashScreen.appName);
			Intent downloadIntent = new Intent(WelcomeActivity.this,
					FlashScreenDownloadService.class);
			downloadIntent.putExtra("flashScreen", flashScreen);
			startService(downloadIntent);
		} else {
			Toast.makeText(this, "SD卡未挂载或空间不足，不能下载", Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Turns the light off on back if it is on, since the auto-open path in initData may have
        // switched it on.
        if (Light.isOpenFlashlight) {
            Light.stopForServiceLight(getApplicationContext());
        }
        finish();
    }

	private boolean hasApp(String packageName) {
		try {
			boolean b = false;
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which the catch maps to false.
			PackageInfo p = getPackageManager().getPackageInfo(packageName, 0);
			if (p != null) {
				b = true;
			}
			return b;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
