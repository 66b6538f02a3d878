/*
 * Application entry point that runs setup at process start. It may turn the light on, loads saved
 * settings from several preference files into the TorchConstant object, and runs first-launch and
 * one-time upgrade steps. It starts and binds the shake service when the sensitivity is positive,
 * then starts the download service. As its own ServiceConnection it caches the SFlashLightService
 * binder, so stopService can signal, unbind and stop that service. A static context set in
 * onCreate lets the static startDownload check existing download rows and either show the current
 * state or enqueue a new download.
 */
package com.telnono.flashlight.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.flashlight.ui.download.DownloadManager;
import com.telnono.flashlight.ui.download.DownloadService;
import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class TorchApplication extends Application implements ServiceConnection{

	public static boolean isFindLoaded = false;	
	/**
	 * 全局常量
	 */
	private TorchConstant torchConstant;
	/**
	 * 摇一摇服务类
	 */
	private SFlashLightService.ToolBoxServiceBinder mBinder;
	/**
	 * 是否第一次打开
	 */
	private boolean isFirstApp;
	
	@Override
	public void onCreate() {
		torchConstant = ObjectFactory.getInstance().getConstantUtil();
		
		// These fields are read before setConstant loads preferences further down, so the check
		// uses whatever values the constant object holds at this point.
		if(torchConstant.autoopen && (torchConstant.flashlightType == 1 || torchConstant.flashlightType == 2)) {
			if (torchConstant.systemvoice) {
				SoundControl.playOnce(SoundEffect.SOUND_CLICK_ON_OPEN);
			}
			// This flag is set even when the system sound is off and no sound was played.
			ObjectFactory.getInstance().getConstantUtil().isSPPlayedSound = true;
			Light.turnOnForServiceLight(getApplicationContext());
		}
		super.onCreate();
		// The image loader is configured once, here, before any code calls
		// ImageLoader.getInstance() to load images.
		initImageLoader(getApplicationContext());
		setConstant();//保存常量
		// The value was just loaded by setConstant from the "setting" file, where it defaults to
		// 0, so the shake service is started and bound only for a positive sensitivity.
		if (ObjectFactory.getInstance().getConstantUtil().shakesensitivity >0) {
			initService();
		}
		// setConstant read isFirstApp before it wrote "isfirst" as true, so the value is false
		// only on the launch where the key was absent. The shortcut is therefore created once,
		// until the app data is cleared.
		if (!isFirstApp) {
			Utils.createDeskShortCut(getApplicationContext());//第一次打开软件创建快捷方式
		}
		// This must be set before startDownload is called, because that static method uses context
		// for the analytics event, the download query and the toasts.
		context = this;
		startDownloadService();
	}
	
	/**
	 * The loader runs at two below normal thread priority and serves the most recently queued
	 * request first (LIFO). Disk-cache files are named by MD5, and only one size of each image is
	 * kept in the memory cache.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs() // Remove for release app
				.build();
		ImageLoader.getInstance().init(config);
	}	
	/**
	 * 设置常量数据
	 */
	public void setConstant(){
		// "setting" has the same value as BaseActivity.SP_NAME_SETTING, so these are the values
		// PackageUpdateReceiver also reads.
		SharedPreferences share_pre_fer_set = getSharedPreferences("setting", Context.MODE_PRIVATE);
		ObjectFactory.getInstance().getConstantUtil().systemvoice = share_pre_fer_set.getBoolean(BaseActivity.SP_KEY_VOICE, true);
		ObjectFactory.getInstance().getConstantUtil().screen_ligth = share_pre_fer_set.getBoolean(BaseActivity.SP_SCREEN_LIGTH, false);
		ObjectFactory.getInstance().getConstantUtil().autoopen = share_pre_fer_set.getBoolean(BaseActivity.SP_KEY_START_ON_BOOT, true);
		ObjectFactory.getInstance().getConstantUtil().shakesensitivity = 
			share_pre_fer_set.getInt(BaseActivity.SP_KEY_ADJUST_SENSITIVITY, 0);
		SharedPreferences share_flashlight_type = getSharedPreferences("type_flashligth", Context.MODE_PRIVATE);
		// The light type is stored in its own "type_flashligth" file and defaults to 1.
		ObjectFactory.getInstance().getConstantUtil().flashlightType = share_flashlight_type.getInt(BaseActivity.SP_KEY_LIGHT_TYPE, 1);
		ObjectFactory.getInstance().getConstantUtil().alarmdog = share_pre_fer_set.getBoolean(BaseActivity.Sp_KEY_DOG, false);
		SharedPreferences share_skin = getSharedPreferences("themes", Context.MODE_PRIVATE);
		//首次运行时初始化皮肤配置
		if (share_skin.getInt("skin_first", 0)!=1) {
			share_skin.edit().putInt("skin_first", 1).commit();
			share_skin.edit().putInt(BaseActivity.SP_KEY_SKIN, 0).commit();//首次不用用自定义皮肤
			share_skin.edit().putInt("normal", getResources().getColor(R.color.tran_black)).commit();
			share_skin.edit().putInt("light", getResources().getColor(R.color.orange)).commit();
			share_skin.edit().putInt("shortcut", getResources().getColor(R.color.kuaijie)).commit();
		}
		SharedPreferences sharedDefault = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// This read comes before the write below, so it returns false on the first launch.
		isFirstApp = sharedDefault.getBoolean("isfirst", false);
		boolean isV400 = sharedDefault.getBoolean("isV400", false);//是否已执行V400升级处理
		if (!isFirstApp) {
			sharedDefault.edit().putBoolean("isfirst", true).commit();
		}
		//重置皮肤设置并清除本地自定义皮肤
		if (!isV400) {
			sharedDefault.edit().putBoolean("isV400", true).commit();
			share_skin.edit().putInt(BaseActivity.SP_KEY_SKIN, 0).commit();//首次不用用自定义皮肤
			TorchDAO torchDAO = new TorchDAO(getApplicationContext());
			torchDAO.deleteSkins();
		}
		// The fallbacks are the same colours the first-run block writes, so the result matches
		// whether or not that block ran.
		int nornal =share_skin.getInt("normal", getResources().getColor(R.color.tran_black));
		int light = share_skin.getInt("light", getResources().getColor(R.color.orange));
		int shortcut = share_skin.getInt("shortcut", getResources().getColor(R.color.kuaijie));
		int distinguishability = share_skin.getInt(BaseActivity.SP_KEY_THEME_DISTINGUISHABILIY, getResources().getDisplayMetrics().widthPixels);
		
		ObjectFactory.getInstance().getConstantUtil().distinguishability = distinguishability;
		ObjectFactory.getInstance().getConstantUtil().textNormal = nornal;
		ObjectFactory.getInstance().getConstantUtil().textLight = light;
		ObjectFactory.getInstance().getConstantUtil().shortcut = shortcut;
	}
	/**
	 * 初始化摇一摇服务
	 */
	public void initService(){
		// startService keeps the service running apart from the binding. The binding delivers the
		// binder to onServiceConnected later and asynchronously, so mBinder stays null until then.
		Intent intent = new Intent(this, SFlashLightService.class);
		startService(intent);
		bindService(intent, this, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * A no-argument method that sits beside Context.stopService(Intent). The shake flag is cleared
	 * in every case, but the service is stopped only after a binder has connected.
	 */
	public void stopService(){
		ObjectFactory.getInstance().getConstantUtil().shake = false;
		try {
			if (mBinder!=null) {
				Intent intent = new Intent(this,SFlashLightService.class);
				Bundle bundle_shake = new Bundle();
				bundle_shake.putBoolean("stop", true);
				// The "stop" flag goes to the service through the binder before unbinding and
				// stopping. Any exception in this sequence ends it without a log.
				mBinder.setServiceFlag(bundle_shake);
				unbindService(this);
				stopService(intent);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Only SFlashLightService is bound by this class, so the binder is cast to its
		// ToolBoxServiceBinder.
		mBinder = (SFlashLightService.ToolBoxServiceBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the binder here makes a later stopService skip the signal, unbind and stop
		// steps.
		mBinder = null;
	}
	
	private void startDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}
	
	/**
	 * Holds the Application instance from onCreate, so the static startDownload can show toasts
	 * and query downloads.
	 */
	static Context context; 
	
	/**
	 * Queries the app's DownloadManager for visible rows, newest first, and builds a map from
	 * package name to the newest status. It checks r.applink in that map, then either toasts the
	 * existing state or enqueues r.appdown to the public Downloads directory.
	 */
	public static void startDownload(Recommend r) {
		MobclickAgent.onEvent(context, "App_DL", r.appname);
		Uri srcUri = Uri.parse(r.appdown);
		Uri iconUri = Uri.parse(r.icon);
		Cursor c = null;
        try {
            // Only rows visible in the downloads UI are counted, so hidden rows never block a new
            // download.
            DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
            Map<String,Integer> pkgs = null;
            try {
                pkgs = new HashMap<String,Integer>();
                DownloadManager dManager = new DownloadManager(context.getContentResolver(),
                        context.getPackageName());
                // 按 _id 降序查询
                c = dManager.query(baseQuery.orderBy("_id", 2));
                if(c.moveToFirst()) {
                    int i = 0;
                    do {
                        String pn = c.getString(c.getColumnIndexOrThrow("package_name"));
                        int status = c.getInt(c.getColumnIndexOrThrow("status"));
                        System.out.println("packageName: " + pn + ", " + status);
                        if(TextUtils.isEmpty(pn)) {
                            // Empty package names get numbered placeholder keys, for example "null
                            // package name 0" and "null package name 1", so that rows without a
                            // name don't overwrite each other in the map.
                            pn = "null package name " + (i++);
                        }
                        // Rows arrive newest first, so for a repeated package the newest row's
                        // status is kept. Ids 5 (status 8) then 3 (status 16) leave 8.
                        if(!pkgs.containsKey(pn)) {
                            pkgs.put(pn, status);
                        }
                    } while(c.moveToNext());
                }
                System.out.println(pkgs);
                // A package already listed only shows a toast, and no new download starts, unless
                // its download failed (16). Statuses other than 1, 2, 4 and 8 show nothing.
                if(pkgs.containsKey(r.applink) && pkgs.get(r.applink) != 16) {
                    switch(pkgs.get(r.applink)){
                    case 16:
                    	Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                    case 2:
                    	Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();
                        break;
                    case 8:
                    	Toast.makeText(context, r.appname+"已下载完成", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                    	Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                	// Downloading needs mounted external storage; otherwise only the "SD card not
                	// mounted or no space" toast is shown.
                	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                		DownloadManager.Request req = new DownloadManager.Request(srcUri);
                		req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/");
                		req.setTitle(r.appname);
                		req.setIconUri(iconUri);
                		// Storing r.applink as the package name links the new row to the key
                		// checked above.
                		req.setPackageName(r.applink);
                		dManager.enqueue(req);
                		Toast.makeText(context, r.appname+"开始下载", Toast.LENGTH_SHORT).show();
                	} else {
                		Toast.makeText(context, "SD卡未挂载或空间不足，不能下载", Toast.LENGTH_SHORT).show();
                	}
                }
            } catch (Exception e) {
                Log.e("DownloadManager", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                // Runs on both success and failure, after the status decision is finished.
                pkgs.clear();
                pkgs = null;
            }
        } finally{
            // The outer finally closes the cursor even when the query or the enqueue throws.
            if(c != null) {
                c.close();
                c = null;
            }
        }
	}
}
