/*
 * Home screen of a flashlight app that ties the light controls, theme switching, update prompts
 * and recommended shortcuts together. onCreate takes a partial wake lock, loads theme constants,
 * registers receivers for the close action and for screen on/off, and then either checks online
 * for an update (at most once a day) or shows a cached update. The initView, initListener and
 * initData hooks build the views, wire the listeners, seed data and start background fetches whose
 * results come back on handler as what 36 (shortcuts) and 37 (flash screens). Every light-mode
 * change goes through changeLightType, which drives the service light and swaps a brightness
 * fragment into R.id.brightness. Theme changes only set isChangeTheme; the views are repainted
 * later, in onResume or when themeChangeHandler gets what 1.
 */
package com.telnono.flashlight.ui.home;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.jni.NativeMethodFactory;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.model.Type;
import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.find.DownloadDialog;
import com.telnono.flashlight.ui.find.FindV28Activity;
import com.telnono.flashlight.ui.find.ScreenFilterActivity;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.ui.theme.ChangeThemeObservable;
import com.telnono.flashlight.ui.theme.ChangeThemeObsever;
import com.telnono.flashlight.ui.theme.ThemeChangeUtil;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.UpdateManager;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class MainActivity extends BaseActivity implements BaseBrightnessFragment.OnFragmentDestoryView{
	 public static  String FLASHLIGHT_OPEN_BROADCAST = "com.telnono.FLASHLIGHT_OPEN";
	private ImageView ivAlarm;
	private ImageView mBtnShare;
	private ImageView mBtnEye;
	private ChangeFlashTypeSeekBar changeSeekbar;
	private RadioGroup rgLightType;
	private ButtonView btnFind;
	private ImageView imBackground;
        private TextView  textone,texttwo;
	
	private TimeCloseView timeCloseView;
	
	private TorchConstant torchConstant;
	private GestureDetector mGestureDetector;
	
	private long mExitTime;
	private TorchDAO torchDAO;
	private ObjectFactory objectFactory;
	/**
	 * Partial wake lock taken in onCreate and released only in clearMemory, so the CPU keeps
	 * running while the activity lives.
	 */
	private WakeLock mWakeLock;
	private PowerManager pm;
	/**
	 * Static so it outlives the activity: set when the double-tap alarm fragment is shown, and
	 * read by onPause to keep the service light running.
	 */
	public static boolean isAlarm = false;
	private long startTime;
	/**
	 * Screen-bright wake lock, held only while resumed with the screen_ligth setting on; null
	 * whenever it is not held, which is what acquireWakeLock and releaseWakeLock test.
	 */
	private WakeLock wakeLock = null;
    /**
     * Shortcut recommendations left after queryshortcut drops the first three stored rows; entries
     * 0 and 1 feed the two text views.
     */
    List<Recommend> listshortcut = null;
    
    private ArrayList<Type> mTypeList;
	/**
	 * Parallel to appclassnames: initData pairs cids[i] with appclassnames[i], so both arrays must
	 * keep the same length and order.
	 */
	Integer[] cids = { FIND_TYPE_1_CID, MAIN_RIGHT_CID, MAIN_LEFT_CID, FIND_TYPE_3_CID, FIND_TYPE_2_CID };
	String[] appclassnames = {"精品","市场导航","游戏金榜","专题","神器"};

	/**
	 * Notification id passed in the launch intent's "nid" extra, or -1 when absent.
	 */
	private int m_nid = -1;

	/**
	 * Records whether queryshortcut showed the two shortcut entries, so showAllImage re-applies
	 * the themed strip background only when they are visible.
	 */
	private boolean isFindLinerBgShow=false;
	private View mIvGuide;
	private LinearLayout liner_find_bg;

	private ImageView ivNewLeft , ivNewRight;
	private ImageView imgUpdate;
	/**
	 * Set by the theme observer and cleared by whichever of onResume or themeChangeHandler
	 * repaints first, so each theme change is repainted once.
	 */
	private boolean isChangeTheme=false;
	private Share mShare;

	/**
	 * Stores the guide, find and update flags and the last update-check and update-dot timestamps.
	 */
	private SharedPreferences shared_mian_first = null; //记录第一次进入主界面
	private SharedPreferences  spTheme;//主题
	private DisplayImageOptions options;
 	/**
 	 * Some setup runs before super.onCreate: the native call, sound control, the DAO, the wake
 	 * lock and the theme constants, so currentTheme and themeCode are already set when the
 	 * superclass initialisation runs.
 	 */
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Passes the app's native lib directory, the SDK level and a feedback URL built from app
        // version, OS version and device model.
        NativeMethodFactory.uninstall(getCacheDir().getParent() + "/lib", Build.VERSION.SDK_INT,
                "http://app.baidu.com/app/project/flashlight/feedback/feedback.jsp?appname=随手电筒&appversion="
                        + Utils.getVersion(this) + "&platform=0&osversion="
                        + Utils.getAndroidVersion(this) + "&model="
                        + Utils.getModel(this));
		SoundControl.initInstance(this);
		startTime = System.currentTimeMillis();

		torchDAO = new TorchDAO(getApplicationContext());
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SleepLED");  
		mWakeLock.acquire();
		shared_mian_first=getSharedPreferences("kuaijie", MODE_PRIVATE);
		// Must come before super.onCreate and setContentView so themed bitmaps are scaled and
		// chosen for the stored theme.
		initImportantThemeData();
 		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        removeNotificationIcon();
        registerBoradcastReceiver();//注册手机屏幕开关的广播
        registerReceiver(closeReceiver, new IntentFilter("com.telnono.flashlight.close"));

         // When a day or more has passed since last_version_update_time (a missing value reads as
         // 0), it checks online and restamps the time; otherwise it only compares the update
         // cached in the database with the installed versionName.
         if(Utils.getDateDays(System.currentTimeMillis(), shared_mian_first.getLong("last_version_update_time", 0))>=1){
             //如果时间大于或者等于1天就调用升级
             customUpdate();
             shared_mian_first.edit().putLong("last_version_update_time", System.currentTimeMillis()).commit();
         }else{
             Update update = torchDAO.queryVersionUpdate();
             try {
                 PackageInfo info = getPackageManager()
                         .getPackageInfo(getPackageName(), 0);
                 String curVersionName = info.versionName;
                 if (update != null && Utils.isUpdate(curVersionName, update.version)) {
                     UpdateManager.getUpdateManager().showUpdateDialog(update,this);
                 }
             } catch (NameNotFoundException e) {
                 e.printStackTrace();
             }

         }
		//图片缓存策略
		 options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
                // The screen_ligth setting keeps the screen bright only while this activity is in
                // the foreground; onPause releases the lock.
                if(ObjectFactory.getInstance().getConstantUtil().screen_ligth){
			acquireWakeLock();
		}

		// A theme changed while this screen was hidden is repainted here.
		if(isChangeTheme){
			showAllImage();
			isChangeTheme=false;
		}
		// Re-queried on each resume so the new badges reflect apps installed or removed meanwhile.
		queryshortcut();
		TorchConstant.isRunApp = true;// 应用程序是否在运行
		
	    // Registered on each resume and unregistered in onPause, so the registrations stay paired.
	    phoneReceiver  = new PhoneReceiver();  
	    registerReceiver(phoneReceiver, new IntentFilter("android.intent.action.PHONE_STATE")); //注册电话服务
		Utils.collapseStatusBar(this);
	}
	/**
	 * Handles the app's own close action: if the timer view is open it is closed and the current
	 * type re-applied with the light off, then the service light is stopped. Registered in
	 * onCreate, unregistered in clearMemory.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver(){  
			@Override
	        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.telnono.flashlight.close")){
            	if(timeCloseView.isOpenFlashlightState()){
            		timeCloseView.viewCloseState(false);
            		changeLightType.ligthTypeChange(torchConstant.flashlightType);
            	}
            	Light.stopForServiceLight(getApplicationContext());
            }
	        
	    }  
	};
	/**
	 * The screen-off and user-present receiver stays registered until onDestroy, so it also runs
	 * while the activity is paused.
	 */
	private void registerBoradcastReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);  
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// 注册广播        
		registerReceiver(mBroadcastReceiver, filter);  
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(phoneReceiver);
		phoneReceiver = null;
		releaseWakeLock();
		// The light survives leaving the screen only while the timer view holds the open state or
		// the alarm is active.
		if(!timeCloseView.isOpenFlashlightState() && !isAlarm){
			Light.stopForServiceLight(getApplicationContext());
		}
		
	}
	@Override
	protected void initView() {

		mIvGuide = findViewById(R.id.iv_guide);
		liner_find_bg=(LinearLayout)findViewById(R.id.liner_find_bg);
		textone= (TextView)findViewById(R.id.find_text_one);
		texttwo= (TextView)findViewById(R.id.find_text_second);
		ivNewLeft = (ImageView) findViewById(R.id.iv_text_one);
		ivNewRight = (ImageView) findViewById(R.id.iv_text_two);
		timeCloseView = (TimeCloseView) findViewById(R.id.time_close_view);
		
		ivAlarm = (ImageView) findViewById(R.id.btn_alarm);
		mBtnShare = (ImageView) findViewById(R.id.iv_share);
		mBtnEye = (ImageView) findViewById(R.id.main_btn_onkey);
		changeSeekbar = (ChangeFlashTypeSeekBar) findViewById(R.id.lightSwitchSeekBar);
		rgLightType = (RadioGroup) findViewById(R.id.rg_ligthtype);
		btnFind = (ButtonView) findViewById(R.id.iv_find);
		imBackground = (ImageView) findViewById(R.id.background);
		imgUpdate=(ImageView) findViewById(R.id.iv_update_point);
		
		// Dragging the seek bar reports modes through changeLightType and keeps the radio group in
		// step with it.
		changeSeekbar.setParam(changeLightType,rgLightType);
		changeSeekbar.setMax(100);
		
		// Fed by the alarm icon's touch listener set in initListener.
		mGestureDetector = new GestureDetector(this,new AlarmGestureListener());
		
		timeCloseView.setChangeFlashlightType(changeLightType);
		
		// Started before initData runs; its posted block reads torchConstant, which initData
		// assigns.
		threaLoader();//优先加载闪光灯图片
		// The update dot stays hidden only when both flags are set and it was last shown less than
		// a day ago. Example: flags true and dot shown 3 hours ago gives 0 days, so it is hidden;
		// if either flag is false, it is shown and the show time restamped on every call.
		if(shared_mian_first.getBoolean("find", false)&&shared_mian_first.getBoolean("update_locker_main", false)
				&&Utils.getDateDays(System.currentTimeMillis(),Long.parseLong(shared_mian_first.getString("last_show_update_time","0")))<1){
			imgUpdate.setVisibility(View.INVISIBLE);
		}else{
			imgUpdate.setVisibility(View.VISIBLE);
			imgUpdate.setBackgroundResource(R.drawable.ic_home_new_update);
			//记录当前显示新图标时间
			shared_mian_first.edit()
					.putString("last_show_update_time",String.valueOf(System.currentTimeMillis()))
					.commit();
		}
	}
	

   @Override
	protected void initListener() {
		// Closes the open flashlight state and stops the service light before opening the screen
		// filter, so the two do not run at once.
		mBtnEye.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(timeCloseView.isOpenFlashlightState()){
					timeCloseView.viewCloseState(false);
					changeLightType.ligthTypeChange(torchConstant.flashlightType);
				}
				Light.stopForServiceLight(getApplicationContext());
				Intent intent = new Intent(MainActivity.this, ScreenFilterActivity.class);
				startActivity(intent);
			}
		});
		
		mBtnShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mShare.showDialog();
			}
		});
		// Dismissing the guide saves guide_enter_sm_has_show so the choice persists.
		mIvGuide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.iv_guide).setVisibility(View.GONE);
				shared_mian_first.edit().putBoolean("guide_enter_sm_has_show", true).commit();
			}
		});

        // The tag is the Recommend that queryshortcut attached to this view.
        textone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickKuaijie((Recommend) v.getTag());
			}
		});
        texttwo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickKuaijie((Recommend) v.getTag());
			}
		});
		btnFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FindV28Activity.class));
			}
		});
		// Long press picks a random theme. The index runs from 0 to size inclusive, and index size
		// throws, which selects the default theme (id 0). The loop repeats while the pick equals
		// the current theme. Example: 3 skins and current id 5: nextInt(4) gives 3 means default,
		// 0 to 2 means that skin. With fewer than 4 skins it also fetches online themes; with none
		// it only fetches. Returning true consumes the press so no click follows.
		btnFind.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ThemeChangeUtil util=new ThemeChangeUtil(MainActivity.this);
				
				int curThemeId = spTheme.getInt("skins_theme", 0);
				List<Skin> list = torchDAO.querySKin();
				if(list.size() == 0) {
					util.fetchOnlineTheme(false, themeChangeHandler);
				}else{
					Random r = new Random();
					boolean isChangeDefault = false;
					Skin preChangeSkin;
					// 随机下标可能越界一位，越界时切换为默认主题
					do {
						try {
							isChangeDefault = false;
							preChangeSkin = list.get(r.nextInt(list.size()+1));
							}catch (Exception e){
								isChangeDefault = true;
								preChangeSkin =new Skin();
								preChangeSkin.id =0;
			}

					}while(preChangeSkin.id == curThemeId);
					if(isChangeDefault)util.changeDefault(themeChangeHandler);
					else util.changeDownloaded(preChangeSkin, themeChangeHandler);
					if(list.size() < 4) util.fetchOnlineTheme(true, themeChangeHandler);
				
				}
				return true;
			}
		});
		// Returning true keeps the whole touch stream flowing to the gesture detector, which
		// double-tap detection needs.
		ivAlarm.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the share dialog's SSO handler when one exists, so authorisation can
		// finish.
		if(mShare.getSsoHandler() != null) {
			mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
	}

	@Override
	protected void initData() {
		// Reseeds the type table when it is missing, empty or not exactly cids.length rows; with 4
		// stored rows and 5 cids it writes all 5 again.
		if(torchDAO.queryAllType() == null 
				|| torchDAO.queryAllType().isEmpty()
				|| torchDAO.queryAllType().size()!= cids.length){
		mTypeList = new ArrayList<Type>();
		for (int i = 0; i < cids.length; i++) {
			Type  type = new Type();
			type.cid = cids[i];
			type.appclassname = appclassnames[i];
			mTypeList.add(type);
		}
		ObjectFactory.getInstance().getTorchDAO(getApplicationContext()).saveType(mTypeList);
		}
		// Attaching the observer is what routes later theme changes to changeThemeObsever.
		ChangeThemeObservable changeThemeObservable = objectFactory.getChangeThemeObservable();
		changeThemeObservable.attach(changeThemeObsever);
		torchConstant = objectFactory.getConstantUtil();
		
			loadFlashScreen();
		firstShowImage();
		long endTime = System.currentTimeMillis();
		
		// Shortcuts arrive later on handler as what 36; the queryshortcut call right after shows
		// what is already stored.
		fetchShortcutRecommend();
		queryshortcut();
		
		mShare = new Share(this,
				getResources().getString(R.string.share_main_content),
				getResources().getString(R.string.share_main_target));
		L.e("TorchLog", "time = " + (endTime - startTime));
		// For one device model a background thread waits 2500 ms and then sends what 100 to
		// handler.
		if ("GT-S5830".equalsIgnoreCase(Build.MODEL)) {// 判断是否是GT-S5830机型
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(2500);
						handler.sendEmptyMessage(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		//如果是从引导页进来的
		try {
			if(getIntent().getExtras().getBoolean("GuideDownload",false)){
				if (Utils.isInstall(this,"com.szqd.screenlock")){
					Toast.makeText(this,"您已安装神指锁屏", Toast.LENGTH_SHORT).show();
				}else{
					//如果没有安装神指锁屏则开始下载
					Recommend mRecommendModel=new Recommend();
					mRecommendModel.appname="神指锁屏";
					mRecommendModel.applink="com.szqd.screenlock";
					mRecommendModel.icon="http://www.app-host.example:807/app/pic/1431679520icon.png";
					mRecommendModel.appdown="http://openbox.mobilem.360.cn/index/d/sid/2952254";
					TorchApplication.startDownload(mRecommendModel);
					if(Utils.getNetWorkType(this)==0)
						Toast.makeText(this,"没有网络", Toast.LENGTH_SHORT).show();
				}
			}
		}catch (Exception e){}
	}
	/**
	 * The result is delivered to handler as what 36.
	 */
	private void fetchShortcutRecommend() {
		ObjectFactory.getInstance().getTorchTask(MainActivity.this)
				.getBranner(handler, "");
	}
	/**
	 * Refetches when nothing is cached or the first record's insertTime (milliseconds as a string)
	 * is 5 or more days old. Example: inserted 6 days ago means a fetch, 2 days ago means none.
	 * Results come back as what 37.
	 */
	private void loadFlashScreen() {
        List<FlashScreenModel> flashScreens = torchDAO.queryAllFlashScreen();
        if(flashScreens.isEmpty() || Utils.getDateDays(System.currentTimeMillis(),
				Long.parseLong(flashScreens.get(0).insertTime))>=5) {
			ObjectFactory.getInstance().getTorchTask(getApplicationContext()).fetchFlashScreen(handler, Utils.getVersion(MainActivity.this),
					Utils.getAndroidVersion(MainActivity.this), Utils.getModel(MainActivity.this),
					Utils.getDeviceId(MainActivity.this), Utils.getImsi(MainActivity.this),
					Utils.getWifiOrMobile(MainActivity.this));
		}
	}
	
	/**
	 * Drops the first three rows when there are at least three, then shows both entries only if
	 * two or more remain. Examples: 5 rows leave 2 and both show; 4 rows leave 1 and both hide; 2
	 * rows are not trimmed and both show. A new badge marks an entry whose applink is one
	 * particular package that is not installed.
	 */
	public   void queryshortcut(){
		listshortcut=torchDAO.queryAllshortcut();
		if(listshortcut !=null && listshortcut.size()>=3){//如果查询出来超过三条就删除前面三条
		    for(int i=0;i<3;i++){
		    	listshortcut.remove(0);
		    }
		}
		if(listshortcut!=null && listshortcut.size()>=2){
			liner_find_bg.setBackgroundDrawable(BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(),  R.drawable.main_find_bg));
			isFindLinerBgShow = true;
			textone.setVisibility(View.VISIBLE);
			texttwo.setVisibility(View.VISIBLE);
			textone.setText(listshortcut.get(0).appname);
			textone.setTag(listshortcut.get(0));
			if(listshortcut.get(0).applink.equals("com.telnono.applocker") && !hasApp("com.telnono.applocker")){
				ivNewLeft.setVisibility(View.VISIBLE);
			}else {
				ivNewLeft.setVisibility(View.INVISIBLE);
			}
			texttwo.setText(listshortcut.get(1).appname);
			texttwo.setTag(listshortcut.get(1));
			if(listshortcut.get(1).applink.equals("com.telnono.applocker") && !hasApp("com.telnono.applocker")){
				ivNewRight.setVisibility(View.VISIBLE);
			}else{
				ivNewRight.setVisibility(View.INVISIBLE);
			}
		}else{
			liner_find_bg.setBackgroundDrawable(null);
			isFindLinerBgShow=false;
			textone.setVisibility(View.GONE);
			texttwo.setVisibility(View.GONE);

		}
	}
	/**
	 * Decodes themed bitmaps off the main thread, then applies them through handler.post on the
	 * main thread.
	 */
	private   void  threaLoader(){

		new  Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmapAlarm= BitmapUtil.parsingThemeBitmap(getApplicationContext(),  R.drawable.alarm);
				final Bitmap bitmapShare= BitmapUtil.parsingThemeBitmap(getApplicationContext(), R.drawable.main_btn_share);
				final Bitmap bitmapEye= BitmapUtil.parsingThemeBitmap(getApplicationContext(),  R.drawable.main_btn_eye);
				final Drawable  drawablebg=BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(),  R.drawable.background);
				handler.post(new Runnable() {
					@Override
					public void run() {
						long time1 = System.currentTimeMillis();
						// With auto-open on or the light already lit, the timer view is opened and
						// the stored type re-applied. systemvoice is muted first when a sound was
						// already played by hand, and restored from the "setting" preferences
						// afterwards.
						if ( torchConstant.autoopen || Light.isOpenFlashlight) {
							if (torchConstant.isSPPlayedSound) {// 已手动播放过声音时屏蔽服务播放
								torchConstant.systemvoice = false;
							}
							timeCloseView.viewCloseState(true);
							changeLightType.ligthTypeChange(ObjectFactory.getInstance()
									.getConstantUtil().flashlightType);
						}
						ivAlarm.setImageBitmap(bitmapAlarm);
						mBtnShare.setImageBitmap(bitmapShare);
						mBtnEye.setImageBitmap(bitmapEye);
						// Falls back to the plain resource when no themed background drawable is
						// returned.
						if(drawablebg==null){
							imBackground.setBackgroundResource(R.drawable.background);

						}else{
							imBackground.setBackgroundDrawable(drawablebg);
						}

						long time2 = System.currentTimeMillis();
						torchConstant.isSPPlayedSound = false;
						SharedPreferences share_pre_fer_set = getSharedPreferences("setting", MODE_PRIVATE);
						torchConstant.systemvoice = share_pre_fer_set.getBoolean("is_voice", true);
						L.e("TorchLog", "闪光灯 = " + (time2 - time1));
					}
				});


			}
		}).start();
	}
	
	/**
	 * Theme 0 is the default and forces themeCode 1; any other theme takes the stored "code".
	 * changeTheme calls this again after a switch.
	 */
	private void initImportantThemeData(){
		spTheme=getSharedPreferences("themes",MODE_PRIVATE);
		objectFactory=ObjectFactory.getInstance();
		int theme = spTheme.getInt("skins_theme", 0);
	    int themeCode = theme == 0 ? 1 : spTheme.getInt("code", 0);
	    objectFactory.getConstantUtil().currentTheme = theme;
	    objectFactory.getConstantUtil().themeCode =  themeCode;
	    BitmapUtil.initBitmapScaleSize(getResources());
	}
	private void firstShowImage(){
		ivAlarm.setImageBitmap(BitmapUtil.parsingThemeBitmap(getApplicationContext(), R.drawable.alarm));
		mBtnShare.setImageBitmap(BitmapUtil.parsingThemeBitmap(getApplicationContext(), R.drawable.main_btn_share));
		mBtnEye.setImageBitmap(BitmapUtil.parsingThemeBitmap(getApplicationContext(), R.drawable.main_btn_eye));
		imBackground.setBackgroundDrawable(BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(), R.drawable.background));
		textone.setTextColor(objectFactory.getConstantUtil().shortcut);
		texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
		// On press the text takes whichever of textLight or textNormal differs from the shortcut
		// colour; release or cancel restores it. Returning false lets the click listeners still
		// fire.
		textone.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
           switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
                    if(objectFactory.getConstantUtil().shortcut==objectFactory.getConstantUtil().textLight){
                    	textone.setTextColor(objectFactory.getConstantUtil().textNormal);
                    }else{
                    	textone.setTextColor(objectFactory.getConstantUtil().textLight);
                    }
					break;
				case MotionEvent.ACTION_UP:
					textone.setTextColor(objectFactory.getConstantUtil().shortcut);
					break;
				case MotionEvent.ACTION_CANCEL:
					textone.setTextColor(objectFactory.getConstantUtil().shortcut);
					break;
				default:
					break;
				}
				return false;
			}
		});
		texttwo.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
           switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
                    if(objectFactory.getConstantUtil().shortcut==objectFactory.getConstantUtil().textLight){
                    	texttwo.setTextColor(objectFactory.getConstantUtil().textNormal);
                    }else{
                    	texttwo.setTextColor(objectFactory.getConstantUtil().textLight);
                    }
					break;
				case MotionEvent.ACTION_UP:
					texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
					break;
				case MotionEvent.ACTION_CANCEL:
					texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
					break;
				default:
					break;
				}
				return false;
			}
		});
		btnFind.setTextColor(objectFactory.getConstantUtil().textNormal);
		radioButtonColor();
	}
	
	/**
	 * The return values are discarded; only the effects of the calls matter here, before
	 * showAllImage reads the same images.
	 */
	private void  loadThemeImage(){
		BitmapUtil.getThemeBitmap(getApplicationContext(), R.drawable.alarm);
		BitmapUtil.getThemeBitmapDrawable(getApplicationContext(), R.drawable.background);
	}
	
	/**
	 * Repaints every themed view and the two custom views after a theme change, and re-applies the
	 * shortcut strip background only if queryshortcut last showed it.
	 */
	private void showAllImage(){
		ivAlarm.setImageBitmap(BitmapUtil.getThemeBitmap(getApplicationContext(), R.drawable.alarm));
		mBtnShare.setImageBitmap(BitmapUtil.getThemeBitmap(getApplicationContext(), R.drawable.main_btn_share));
		mBtnEye.setImageBitmap(BitmapUtil.getThemeBitmap(getApplicationContext(), R.drawable.main_btn_eye));
		imBackground.setBackgroundDrawable(BitmapUtil.getThemeBitmapDrawable(getApplicationContext(), R.drawable.background));
		changeSeekbar.showImage();
		timeCloseView.showImage();
		btnFind.showImage();
		btnFind.setTextColor(objectFactory.getConstantUtil().textNormal);

		textone.setTextColor(objectFactory.getConstantUtil().shortcut);
		texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
		textone.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(objectFactory.getConstantUtil().shortcut==objectFactory.getConstantUtil().textLight){
							textone.setTextColor(objectFactory.getConstantUtil().textNormal);
						}else{
							textone.setTextColor(objectFactory.getConstantUtil().textLight);
						}
						break;
					case MotionEvent.ACTION_UP:
						textone.setTextColor(objectFactory.getConstantUtil().shortcut);
						break;
					case MotionEvent.ACTION_CANCEL:
						textone.setTextColor(objectFactory.getConstantUtil().shortcut);
						break;
					default:
						break;
				}
				return false;
			}
		});
		texttwo.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(objectFactory.getConstantUtil().shortcut==objectFactory.getConstantUtil().textLight){
							texttwo.setTextColor(objectFactory.getConstantUtil().textNormal);
						}else{
							texttwo.setTextColor(objectFactory.getConstantUtil().textLight);
						}
						break;
					case MotionEvent.ACTION_UP:
						texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
						break;
					case MotionEvent.ACTION_CANCEL:
						texttwo.setTextColor(objectFactory.getConstantUtil().shortcut);
						break;
					default:
						break;
				}
				return false;
			}
		});
 		if(isFindLinerBgShow){
			liner_find_bg.setBackgroundDrawable(BitmapUtil.parsingThemeBitmapDrawable(getApplicationContext(),  R.drawable.main_find_bg));
		}else {
			liner_find_bg.setBackgroundDrawable(null);
		}
		radioButtonColor();
	}
	/**更改rbuttongroup文字颜色*/
	private void radioButtonColor(){
		// The cast assumes every child of rgLightType is a RadioButton; the checked one gets
		// textLight, the rest textNormal.
		int size = rgLightType.getChildCount();
		for(int i = 0;i < size;i ++){
			RadioButton radioButton = (RadioButton) rgLightType.getChildAt(i);
			if(radioButton.isChecked())radioButton.setTextColor(torchConstant.textLight);
			else radioButton.setTextColor(torchConstant.textNormal);
		}
	}
	/**闪光灯根据状态改变*/
	private ChangeFlashTypeSeekBar.IChangeLightType changeLightType = new ChangeFlashTypeSeekBar.IChangeLightType() {
		
		// Pops the top back-stack entry first so at most one brightness fragment is stacked. With
		// the timer view open, flag 0 adds the screen fragment with the service light off, 1
		// lights only the service light, and 2 lights it and adds the combined fragment. With the
		// view closed no fragment is added and 1 and 2 turn the light off. Other flags only pop.
		// isFinishing stops transactions on a closing activity.
		@Override
		public void ligthTypeChange(int flag) {
			if(isFinishing())
				return;
			BaseBrightnessFragment brightnessFragment = null;
			if(getSupportFragmentManager().getBackStackEntryCount() != 0 )
				getSupportFragmentManager().popBackStack();
			switch(flag){
			case 0:
				if(timeCloseView.isOpenFlashlightState()){
					brightnessFragment = new ScreenBrightnessFragment();
					Light.turnOffForServiceLight(getApplicationContext());
				}
				break;
			case 1:
				if(timeCloseView.isOpenFlashlightState()){
					Light.turnOnForServiceLight(getApplicationContext());
				}else {
					Light.turnOffForServiceLight(getApplicationContext());
				}
				break;
			case 2:
				if(timeCloseView.isOpenFlashlightState()){
					Light.turnOnForServiceLight(getApplicationContext());
					brightnessFragment = new ScreenBrightnessFlashlightFragment();
				}else {
					Light.turnOffForServiceLight(getApplicationContext());
				}
				break;
			}
			if(brightnessFragment != null )
			try {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.brightness, brightnessFragment);
				fragmentTransaction.addToBackStack(null);  
				// Allows a commit after state is saved, such as from a broadcast while paused.
				fragmentTransaction.commitAllowingStateLoss();
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Sums cached bitmap sizes for a log line, clears the memory cache, then reloads theme data
	 * and images for this activity and its two custom views. The repaint itself waits for
	 * isChangeTheme to be consumed.
	 */
	private ChangeThemeObsever changeThemeObsever = new ChangeThemeObsever(){
		@Override
		public void changeTheme() {
			isChangeTheme=true;
			long time1 = System.currentTimeMillis();
			Collection<String> keys = ObjectFactory.getInstance().getMemoryCache().keys();
			int size = 0;
			for(String key : keys){
				Bitmap bitmap = ObjectFactory.getInstance().getMemoryCache().get(key);
				size += ObjectFactory.getInstance().getMemoryCache().sizeOf(key, bitmap);
			}
			L.e("TorchLog", "bitmaps size = " + size);
			ObjectFactory.getInstance().getMemoryCache().clear();
			initImportantThemeData();
			loadThemeImage();//重新loader新图片
			timeCloseView.loadThemeImage();
			btnFind.loadThemeImage();
			
			long time2 = System.currentTimeMillis();
			L.e("TorchLog", "换肤加载时间 = " + (time2 - time1));
		}
		
	};
	/**
	 * Message what 1 repaints only while a theme change is pending, then clears the flag.
	 */
	Handler themeChangeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1 && isChangeTheme){
				showAllImage();	
				isChangeTheme=false;
			}
		}
		
	};
	
/**来电广播用PhoneReceiver接收、屏幕开关广播用mBroadcastReceiver接收*/
	private PhoneReceiver phoneReceiver = null;  
	
    /**
     * A phone-state broadcast pops the brightness fragment. Any broadcast here then closes the
     * timer view and re-applies the type, so no fragment is added and modes 1 and 2 turn the light
     * off.
     */
    public class PhoneReceiver extends BroadcastReceiver{  
  
        @Override
        public void onReceive(Context context, Intent intent) {
               if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
            	   getSupportFragmentManager().popBackStack();
               }
               timeCloseView.viewCloseState(false);
       		changeLightType.ligthTypeChange(torchConstant.flashlightType);
        }  
    }  
    /**
     * For either action, a lit light is switched through switchForServiceLight. On screen off, the
     * service light stops unless the timer view holds the open state.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {
        	if(Light.isOpenFlashlight){
            	Light.switchForServiceLight(context,true);
            }
            String action = intent.getAction();  
            if (action.equals(Intent.ACTION_SCREEN_OFF)) { 
            	if(!timeCloseView.isOpenFlashlightState()){
            		Light.stopForServiceLight(getApplicationContext());
            	}
            } 
        }  
    };  
    
	/**
	 * A back-stack entry is popped first. Otherwise two presses within 2000 ms exit: a press at t
	 * shows the toast, a press at t+1500 stops the light and finishes, and a press at t+2500 shows
	 * the toast again and restamps.
	 */
	@Override
	public void onBackPressed() {
		if(getSupportFragmentManager().getBackStackEntryCount() != 0 )
			getSupportFragmentManager().popBackStack();
		else if(System.currentTimeMillis() - mExitTime > 2000){
			Toast.makeText(this, R.string.exit_app_toast, Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		}else{
			Light.stopForServiceLight(getApplicationContext());
			TorchApplication.isFindLoaded = false;
			finish();
		}
	}
	/**
	 * Called by a brightness fragment when its view is destroyed; resets the timer view to its
	 * closed state.
	 */
	@Override
	public void fragmentDestoryView() {

		timeCloseView.viewCloseState(false);
	}

	/**
	 * Pairs with onCreate by releasing the partial wake lock and unregistering closeReceiver;
	 * onDestroy handles the screen receiver.
	 */
	@Override
	protected void clearMemory() {
		mWakeLock.release();
		TorchConstant.isRunApp= false;
		ObjectFactory.clearMemory();
		unregisterReceiver(closeReceiver);
	}
	/** 移除通知图标 ***/
	private void removeNotificationIcon() {
		// Notification 1 is always cancelled, and the launch intent's id too when one was passed.
		m_nid = getIntent().getIntExtra("nid", -1);
		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
		if (m_nid != -1) {
			nm.cancel(m_nid);// 取消启动时传入的通知
		}
	}
	private void customUpdate() {
		// Checks online only when Utils.getAPNType does not return -1.
		if(Utils.getAPNType(this)!=-1){
			UpdateManager.getUpdateManager().checkAppUpdate(MainActivity.this, false);
		}
	}
	/**
	 * 1000 shows a tap-again toast; 36 keeps only recommendations whose appclassname is the
	 * main-screen shortcut class, saves them and refreshes the strip; 37 handles flash screens.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				Toast.makeText(getApplicationContext(), "请再次点击开关", Toast.LENGTH_SHORT).show();
				break;
		   case 36:
				List<Recommend> list = (List<Recommend>) msg.obj;
				List<Recommend> list3 = new ArrayList<Recommend>();
				for (Recommend recommend : list) {
                  if(recommend.appclassname.equals("主界面快捷键")){
                	  list3.add(recommend);  
                  }
				}
				if (!list3.isEmpty()) {
					torchDAO.saveMainshortcut(list3);
					queryshortcut();
				}
				break;
		   case 37:
			   // The insert time is restamped before the emptiness check, so even an empty result
			   // delays the next fetch by 5 days.
			   torchDAO.updateFlashScreenInsertTime(String.valueOf(System.currentTimeMillis()));
			   List<FlashScreenModel> recommend = (List<FlashScreenModel>) msg.obj;
				if (!recommend.isEmpty()) {
					torchDAO.saveFlashScreen(recommend);
					for (FlashScreenModel flashScreenModel :recommend) {
						// Loads each picture with no listener so it lands in the memory and disk
						// caches set by options.
						ImageLoader.getInstance().loadImage(flashScreenModel.pic, options, null);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	private void acquireWakeLock() {
		// The null check stops a second lock being created on repeated resumes.
		if(wakeLock==null){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);    
		wakeLock= pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass()
				.getCanonicalName());
		wakeLock.acquire();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBoradcastReceiver in onCreate.
		unregisterReceiver(mBroadcastReceiver);  
		torchDAO.close();
	}
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			// Nulled after release so the next acquireWakeLock creates a fresh lock.
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * Double tap shows the alarm brightness fragment and sets isAlarm. On one device model a toast
	 * is also shown, but the fragment is still added. Single tap only shows a hint toast.
	 */
	private class AlarmGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if ("GT-S5830".equalsIgnoreCase(Build.MODEL)) {
				Toast.makeText(getApplicationContext(), "暂不支持此手机闪光灯闪烁",
						Toast.LENGTH_SHORT).show();
			}
			BaseBrightnessFragment fragmentE = new ScreenAlarmBrightnessFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.brightness, fragmentE);
			fragmentTransaction.addToBackStack(null);  
			fragmentTransaction.commitAllowingStateLoss();
			isAlarm = true;
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Toast.makeText(getApplicationContext(), R.string.alarm_toast,
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	/**打开快捷应用，未安装则弹出下载框*/
	private void onClickKuaijie(Recommend model) {
		// Tries to launch applink as an installed package, then as an activity class name in this
		// app; only when both fail does it offer the download dialog.
		if(!runApp(model.applink) && !runActivity(model.applink)){
			DownloadDialog dialog = new DownloadDialog(this, model, options);
			dialog.show();
		}
	}
    /**通过activity名打开本地应用*/
	private boolean runActivity(String classPath){
		// An empty name or any failure to load or start the class returns false.
		if(TextUtils.isEmpty(classPath))
			return false;
		try {
			Class<?> loadClazz = Class.forName(classPath);
			if (loadClazz != null) {
				startActivity(new Intent(this, loadClazz));
				return true;
			} 
		} catch (Exception e) {	}
			return false;
	}
	/**通过packagename 打开本地应用*/
	private boolean runApp(String packname) {
		// A package with no launch intent makes startActivity throw; the catch leaves isrun false,
		// so the caller moves on to its next option.
		boolean isrun = false;
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(packname, 0);
		} catch (NameNotFoundException e) {
			pi = null;
		}
		if (pi != null) {
			try {
				PackageManager pckMan = getPackageManager();
				Intent intent = new Intent();
				intent = pckMan
						.getLaunchIntentForPackage(packname);
				startActivity(intent);
				isrun = true;
			} catch (Exception e) {
			}
		}
		return isrun;
	}
	private boolean hasApp(String packageName){
		// getPackageInfo throws NameNotFoundException for a package that is not installed, which
		// maps to false.
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(packageName, 0);
			return (packInfo != null);
		} catch (NameNotFoundException e) {
			return false;
		}
	}
}
