/*
 * Home-screen widget with one button that switches the screen filter through LayerService and
 * shows the FilterEnable flag from the private "ScreenFilter" preferences. onUpdate builds each
 * widget's views with a click PendingIntent that broadcasts WIDGET_ACTION. onReceive sees every
 * broadcast to this provider, rebuilds the views and, for WIDGET_ACTION, asks LayerService to turn
 * the filter off when the flag is set and on otherwise. The static helpers send update broadcasts
 * to this provider. The fields are overwritten on every callback and carry nothing between them.
 */
package com.telnono.flashlight.ui.find;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;

public class ScreenFilterAppWidgetProvider extends AppWidgetProvider {
	private final static boolean DEBUG = true;
	private final static String TAG = "ScreenFilterAppWidgetProvider";
	private static final String WIDGET_ACTION = "com.screenfilter.widget";
	private RemoteViews mRemoteViews;
	private SharedPreferences mPreferences;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (DEBUG)
			Log.v(TAG, "onUpdate");
		if (appWidgetIds == null || appWidgetIds.length == 0) {
			return;
		}

		// Each widget uses its id as the request code, so with FLAG_UPDATE_CURRENT every widget
		// gets its own PendingIntent.
		for (int widgetId : appWidgetIds) {
			mRemoteViews = new RemoteViews(context.getPackageName(),
					R.layout.layout_screenfilter_appwidget);

			Intent intent = new Intent(WIDGET_ACTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mRemoteViews.setOnClickPendingIntent(R.id.btn_switch,
					pendingIntent);

			mPreferences = context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
			if (mPreferences.getBoolean("FilterEnable", false)) {
				mRemoteViews.setImageViewResource(R.id.btn_switch,
						R.drawable.filter_one_key_open);
			} else {
				mRemoteViews.setImageViewResource(R.id.btn_switch,
						R.drawable.filter_one_key_close);
			}

			appWidgetManager.updateAppWidget(widgetId, mRemoteViews);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive first dispatches update broadcasts to onUpdate. The code below then runs
		// for every action, not only clicks.
		super.onReceive(context, intent);
		if (DEBUG)
			Log.v(TAG, "onReceive");
		
		mRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.layout_screenfilter_appwidget);

		Intent widgetIntent = new Intent(WIDGET_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.btn_switch,
				pendingIntent);

		mPreferences = context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
		// The icon reflects the flag as it was before this click's service request, since this
		// class never writes FilterEnable.
		if (mPreferences.getBoolean("FilterEnable", false)) {
			mRemoteViews.setImageViewResource(R.id.btn_switch,
					R.drawable.filter_one_key_open);
			if(intent.getAction().equalsIgnoreCase(WIDGET_ACTION))
				closeQuick(context);
		} else {
			mRemoteViews.setImageViewResource(R.id.btn_switch,
					R.drawable.filter_one_key_close);
			if(intent.getAction().equalsIgnoreCase(WIDGET_ACTION)){	
				openQuick(context);
			}
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, ScreenFilterAppWidgetProvider.class);
		// Updating by ComponentName applies the same views, with request code 0 for the click, to
		// every instance of this widget.
		appWidgetManager.updateAppWidget(componentName, mRemoteViews);
	}

	/**
	 * Update all widgets which are existed in home screen.
	 * @param context
	 */
	public static void updateAllWidgets(Context context){
		// Collects the ids of all placed instances and sends them as EXTRA_APPWIDGET_IDS, which
		// super.onReceive hands to onUpdate.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName compName = new ComponentName(context, ScreenFilterAppWidgetProvider.class);
		Intent intent = new Intent(context,ScreenFilterAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(compName));
		context.sendBroadcast(intent);
	}

	public static void updateWidget(Context context, int appWidgetId) {
		Intent intent = new Intent(context,ScreenFilterAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		context.sendBroadcast(intent);
	}

	// 106: 打开屏幕滤镜
	private void openQuick(Context context){
		// The mode extra tells LayerService which action to take; closeQuick differs only in
		// passing MODE_QUICK_OFF.
		Intent intent = new Intent(context, LayerService.class);
		intent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_ON);
		context.startService(intent);
	}
	
	// 107: 关闭屏幕滤镜
	private void closeQuick(Context context){
		Intent intent = new Intent(context, LayerService.class);
		intent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_OFF);
		context.startService(intent);
	}
}
