/*
 * Blinks the device light through Light when a call rings or a text message arrives, and, when the
 * prevent_disturb preference is false, may end a ringing call, post a notification and send a text
 * reply. onReceive reads the IncomingCall shared preferences and can limit both features to a time
 * window through isIncomingCallLedFlash. The blinking is done by two static runnables on one
 * static Handler: runnable toggles every 500 ms while isLedFlash holds, and runnableSms toggles
 * every 1000 ms for six steps. starBroadcastReceiver registers three static listeners (volume
 * change, home key, screen off) that call closeFlash, and stopCallFlash, reached on idle or
 * off-hook, stops the call blink and unregisters them. The flags, the Context and the listeners
 * are static so that a later broadcast instance can stop what an earlier one started.
 */
package com.telnono.flashlight.receviers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.telnono.flashlight.R;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * Holds the Context of the latest broadcast; the static runnables, listeners and stop methods
	 * all use it.
	 */
	private static Context mContext;
	
	private static final String TAG  = "IncomingCallReceiver";
	private static final String INTENT = "android.intent.action.PHONE_STATE";
	private static final String INTENT_SMS = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * The incoming number with its spaces removed; it is used for the exact-match contact query,
	 * CheckIncoming, the SMS reply and the dial and smsto intents.
	 */
	private String incomenumber;
	/**
	 * Pattern from Utils.getLikeNumber, bound to the LIKE ? contact queries in endCall and
	 * creatNotification.
	 */
	private String likeNumber;
	/**
	 * The incoming number exactly as the intent extra gives it, spaces kept.
	 */
	private String contactphone;
	private NotificationManager nManager;
	private Notification mNotification;
	private SmsManager mSmsManager;
	private SharedPreferences mSharedPreferences;
	private TelephonyManager telephonyManager;
	private String open_time;
	private String close_time;
	private String openTime;
	private String closeTime;
	private String replyingText;
	private boolean timeFlash;
	private AudioManager mAudioManager;
	
	private boolean isFlash;
	private boolean isFlashM;
	private boolean isOpen = false;
	/**
	 * Loaded from the replying preference: when false, reSend sends a text and the notification
	 * shows the call-back button; when true, the notification shows the compose-reply button
	 * instead.
	 */
	private boolean isSend = true;
	private static boolean isLedFlash;
	private static boolean isLedFlashSms;
	// The flash and its listeners are static too: the system makes a new instance for each
	// broadcast, and the one that stops them is not the one that started them.
	private static boolean isLedOpen;
	private static boolean isLedOpenSms;
	/**
	 * True from ringing until idle or off-hook; while set, SMS broadcasts start no flash and
	 * runnableSms does nothing.
	 */
	private static boolean isCall = false;
	private boolean voice = false;
	/**
	 * Ringer mode saved by setAudio so returnAudio can put it back after the call is ended.
	 */
	private int runMod = 0;
	/**
	 * Counts runnableSms ticks; starting from 0, ticks 0 to 5 each toggle the light (six toggles,
	 * one second apart), and the tick that sees 6 calls stopSmsFlash.
	 */
	private static int count = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mSharedPreferences = context.getSharedPreferences("IncomingCall",
				Context.MODE_PRIVATE);
		if(intent.getAction().equals(INTENT_SMS)){
			isFlashM = mSharedPreferences.getBoolean("incoming_msg_flash", false);
			// A new text message does not start a flash while a call flash is running.
			if(isFlashM && !isCall){
				timeFlash = mSharedPreferences.getBoolean("timing2", false);
				// With timing2 set, flashing only happens inside the open_time to close_time
				// window, whose defaults are 20:00 and 7:00.
				if(timeFlash){
					open_time = mSharedPreferences.getString("open_time", "20:00");
					close_time = mSharedPreferences.getString("close_time", "7:00");
					if (isIncomingCallLedFlash(open_time, close_time)) {
						starBroadcastReceiver();
						isLedFlashSms = true;
						// Resetting count gives each new message the full six toggles.
						count = 0;
						handler.postDelayed(runnableSms, 100);
					}
				}else{
					starBroadcastReceiver();
					count = 0;
					isLedFlashSms = true;
					handler.postDelayed(runnableSms, 100);
				}
				
			}
		}
		// The call state is read from TelephonyManager, not from the intent, and picks which
		// branch runs.
		if (intent.getAction().equals(INTENT)) {
			isFlash = mSharedPreferences.getBoolean("incoming_call_flash", false);
			// The default of true keeps the call-ending branch below off until the preference is
			// set to false.
			isOpen = mSharedPreferences.getBoolean("prevent_disturb", true);
			nManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mSmsManager = SmsManager.getDefault();
			telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			timeFlash = mSharedPreferences.getBoolean("timing2", false);
			switch (telephonyManager.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				Log.v(TAG, "CALL_STATE_RINGING");
				if(isFlash){
					// isCall and the listeners are set before the window check, so outside the
					// window no call blink starts, but SMS flashing is still held off until the
					// call goes idle or off-hook.
					isCall = true;
					starBroadcastReceiver();
					if(timeFlash){
						open_time = mSharedPreferences.getString("open_time", "20:00");
						close_time = mSharedPreferences.getString("close_time", "7:00");
						if (isIncomingCallLedFlash(open_time, close_time)) {
							isCall = true;
							isLedFlash = true;
							handler.postDelayed(runnable, 100);
						}
					}else{
						isLedFlash = true;
						handler.postDelayed(runnable, 100);
					}
					
				}
				// Call-ending branch; any exception in it ends up in the catch, which stops the
				// flash and the listeners.
				if (!isOpen) {
					try {
						openTime = mSharedPreferences.getString("timing_open_time", "20:00");
						closeTime = mSharedPreferences.getString("timing_close_time", "7:00");
						
						String number = intent
								.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						// Without an incoming-number extra, the flash and listeners are stopped
						// and the switch is left.
						if(number == null){
							stopCallFlash();
							break;
						}
						 incomenumber = intent.getStringExtra(
								TelephonyManager.EXTRA_INCOMING_NUMBER)
								.replaceAll(" ", "");
						contactphone = intent
								.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						likeNumber = Utils.getLikeNumber(incomenumber);
						replyingText = mSharedPreferences.getString("replying_text", "我正在忙，无法接听电话，稍后回拨，请见谅！");
						isSend = mSharedPreferences.getBoolean("replying", true);
						// With timing true (the default), endCall runs at any hour; otherwise it
						// runs only inside the timing_open_time to timing_close_time window.
						if(mSharedPreferences.getBoolean("timing", true)){
							
							endCall(incomenumber, mContext);
						}else{
							if (isIncomingCallLedFlash(openTime, closeTime)) {
								
								endCall(incomenumber, mContext);
								
						}
					}
						
						
					} catch (Exception e) {
						stopCallFlash();
					}
					
						
					
				}

				break;
			// Ringing has ended, either answered (off-hook) or stopped (idle); both stop the call
			// flash and drop the listeners.
			case TelephonyManager.CALL_STATE_IDLE:
				Log.v(TAG, "CALL_STATE_IDLE");
				stopCallFlash();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.v(TAG, "CALL_STATE_OFFHOOK");
				stopCallFlash();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Registers on the application context so the listeners stay registered after this receiver's
	 * onReceive returns; stopCallFlash unregisters them through the same context.
	 */
	private void starBroadcastReceiver() {
		// 监听音量键
		IntentFilter voiceFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
		mContext.getApplicationContext().registerReceiver(mVoiceReceiver, voiceFilter);
		 IntentFilter homeFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		 mContext.getApplicationContext().registerReceiver(homePressReceiver, homeFilter);
		 IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		 mContext.getApplicationContext().registerReceiver(mBatInfoReceiver, filter);
	}
	
	/**
	 * The three listeners are static, so stopCallFlash in a later instance unregisters the same
	 * objects that an earlier instance registered.
	 */
	private static final BroadcastReceiver mVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                closeFlash();
            }
        };
    };
    
    private static final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if(Intent.ACTION_SCREEN_OFF.equals(action)) {
            	 closeFlash();
             }
         }
    };
    
    private static final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {

    	// The reason extra of a close-system-dialogs broadcast; the value homekey is taken as a
    	// press of the home button.
    	final String SYSTEM_DIALOG_REASON_KEY = "reason";
    	final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
    			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
    			if (reason != null) {
    				if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
    					
    					closeFlash();
    				}
    			}
    		}
    	}

    };
    
    /**
     * Clearing isLedFlash makes the next call tick turn the light off; removing the pending tick
     * is what halts the SMS loop. The listeners stay registered until stopCallFlash runs.
     */
    protected static void closeFlash() {

		isLedFlash = false;
		if(isCall){
			try {
				handler.removeCallbacks(runnable);
			} catch (Exception e) {
				Log.i(TAG, "关闭来电闪错误");
			}
		}else{
			try {
				handler.removeCallbacks(runnableSms);
			} catch (Exception e) {
				Log.i(TAG, "关闭短信闪错误");
			}
		}
		Light.stopForServiceLight(mContext);
	}

	/**
	 * Clearing isCall lets SMS flashes start again; each unregister is wrapped so one that is not
	 * registered only logs and does not skip the rest.
	 */
	private static void stopCallFlash() {
		isCall = false;
		isLedFlash = false;
		handler.removeCallbacks(runnable);
		Light.stopForServiceLight(mContext);
		if(homePressReceiver != null){
			try{
				mContext.getApplicationContext().unregisterReceiver(homePressReceiver);
			} catch (Exception e){
				Log.e(TAG, "unregisterReceiver homePressReceiver failure :" + e.getCause());
			}
		}
		if(mBatInfoReceiver != null){
			try{
				mContext.getApplicationContext().unregisterReceiver(mBatInfoReceiver);
			} catch (Exception e){
				Log.e(TAG, "unregisterReceiver mBatInfoReceiver failure :" + e.getCause());
			}
		}
		if(mVoiceReceiver != null){
			try{
				mContext.getApplicationContext().unregisterReceiver(mVoiceReceiver);
			} catch (Exception e){
				Log.e(TAG, "unregisterReceiver mVoiceReceiver failure :" + e.getCause());
			}
		}
	}
	 
	protected static void stopSmsFlash() {
			count = 0;
			isLedFlashSms = false;
			handler.removeCallbacks(runnableSms);
			Light.stopForServiceLight(mContext);
			// No call is flashing here (runnableSms checks isCall), so this ends the listeners.
			stopCallFlash();
	}
	
	/*
	 * 
	 * @method :运用ITelephony挂断电话
	 */
	private void endCall(String incomenumber, Context context) {

		// The mode comes from set_members_state, with a default of 3. Case 0 stores 3 and calls
		// itself once, so it runs the case 3 path. Cases 1, 2 and 4 ask CheckIncoming with modes
		// 0, 1 and 3, and case 2 ends the call when the check fails. The last argument is the
		// negated repeatcall preference.
		switch (mSharedPreferences.getInt("set_members_state", 3)) {
		case 0:
			mSharedPreferences.edit().putInt("set_members_state", 3).commit();
			endCall(incomenumber, context);
			break;
		case 1:

			if (ObjectFactory.getInstance().getIncomingUtils(mContext)
					.CheckIncoming(incomenumber, contactphone, 0, !mSharedPreferences.getBoolean("repeatcall", false), mContext)) {
				stopCall(context, incomenumber);
				creatNotification();
				if(mNotification == null){
					creatNotification();
				}
				// Tag noticall with id 1 replaces any earlier notification posted by these
				// branches, so only the latest ended call is shown.
				nManager.notify("noticall", 1,
						mNotification);
				// A text reply is sent only when the replying preference is false.
				if (!isSend) {
					reSend();
				}
			}
			break;
		case 2:
			if (!ObjectFactory.getInstance().getIncomingUtils(mContext)
					.CheckIncoming(incomenumber, contactphone, 1, !mSharedPreferences.getBoolean("repeatcall", false), mContext)) {
				stopCall(context, incomenumber);
				creatNotification();
				if(mNotification == null){
					creatNotification();
				}
				nManager.notify("noticall", 1,
						mNotification);
				if (!isSend) {
					reSend();
				}
			}
			break;
		case 3:
			// The number is looked up in contacts three ways: LIKE likeNumber, then the raw
			// number, then the stripped number. Only when all three find no row is CheckIncoming
			// asked with mode 2.
			ContentResolver cResolver = mContext.getContentResolver();
			Cursor cursor = null;
			try {
				cursor = cResolver
						.query(Phone.CONTENT_URI,
								new String[] { Phone.NUMBER,
										Phone.LAST_TIME_CONTACTED },
								Phone.NUMBER + " like ?",
								new String[] { String.valueOf(likeNumber) },
								null);
				if (!cursor.moveToFirst()) {
					// Each cursor is closed before the variable is reused; the finally block
					// closes the last one, including after the breaks inside the try.
					cursor.close();
					cursor = cResolver.query(Phone.CONTENT_URI, new String[] {
							Phone.NUMBER, Phone.LAST_TIME_CONTACTED },
							Phone.NUMBER + "=?", new String[] { contactphone },
							null);
					if (!cursor.moveToFirst()) {
						cursor.close();
						cursor = cResolver
								.query(Phone.CONTENT_URI,
										new String[] { Phone.NUMBER,
												Phone.LAST_TIME_CONTACTED },
										Phone.NUMBER + "=?",
										new String[] { incomenumber }, null);
						if (!cursor.moveToFirst()) {
							if (ObjectFactory
									.getInstance()
									.getIncomingUtils(mContext)
									.CheckIncoming(incomenumber, contactphone, 2,
											!mSharedPreferences.getBoolean("repeatcall", false), mContext)) {
								stopCall(context, incomenumber);
								creatNotification();
								if(mNotification == null){
									creatNotification();
								}
								nManager.notify("noticall", 1,
										mNotification);
								if (!isSend) {
									reSend();
								}
							}
							break;
						}
						break;
					}
					break;
				}
				break;

			} catch (Exception e) {
				Log.i(TAG, "出错");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			break;
		case 4:
			if (incomenumber == null) {
				break;
			}

			if (ObjectFactory.getInstance().getIncomingUtils(mContext)
					.CheckIncoming(incomenumber, contactphone, 3, !mSharedPreferences.getBoolean("repeatcall", false), mContext)) {
				stopCall(context, incomenumber);
				if(mNotification == null){
					creatNotification();
				}
				nManager.notify("noticall", 1,
						mNotification);
				if (!isSend) {
					reSend();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a legacy Notification with a custom RemoteViews layout; FLAG_AUTO_CANCEL removes it
	 * when tapped.
	 */
	private void creatNotification() {
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "你有未接来电";
		mNotification.when = System.currentTimeMillis();
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews rViews = new RemoteViews(mContext.getPackageName(),
				R.layout.notifaction_replying);
		Cursor cursor = null;

		try {
			// The name shown is the display name of the first contact matching likeNumber. Without
			// a match it is IncomingUtils.getCallName, and without that it is the number itself,
			// which is also used if the query throws.
			cursor = mContext.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
					ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
					new String[]{String.valueOf(likeNumber)}, null);
			if (cursor.moveToFirst()) {

				rViews.setTextViewText(R.id.noti_phone,
						cursor.getString(0));

			} else {
				String name = ObjectFactory.getInstance()
						.getIncomingUtils(mContext).getCallName();
				if (name == null) {
					rViews.setTextViewText(R.id.noti_phone,
							incomenumber);
				} else {
					rViews.setTextViewText(R.id.noti_phone, name);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "notification 出错");
			rViews.setTextViewText(R.id.noti_phone, incomenumber);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// hh is the 12-hour clock and no AM/PM is added, so a call at 21:05 shows as 09:05.
		rViews.setTextViewText(R.id.noti_time, DateFormat.format(
				"yyyy/MM/dd hh:mm", System.currentTimeMillis()) + "\t 来电");
		rViews.setOnClickPendingIntent(R.id.noti_reCall, reCallIntent());
		rViews.setOnClickPendingIntent(R.id.noti_reSend, reSendIntent());
		// Only one button is visible: call back when a text was already sent automatically,
		// compose reply otherwise.
		if (isSend == false) {
			rViews.setViewVisibility(R.id.noti_reSend, View.GONE);
			rViews.setViewVisibility(R.id.noti_reCall, View.VISIBLE);
		} else {
			rViews.setViewVisibility(R.id.noti_reSend, View.VISIBLE);
			rViews.setViewVisibility(R.id.noti_reCall, View.GONE);
		}
		// show notifaction layout
		mNotification.contentView = rViews;
	}

	/**
	 * Starting 100 ms after ringing, it flips the light every 500 ms (on at 100, off at 600, on at
	 * 1100, and so on) while isLedFlash holds; the first tick that sees it false turns the light
	 * off and posts nothing more.
	 */
	private static Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (isLedFlash) {
				isLedOpen = !isLedOpen;
				Light.switchForServiceLight(mContext,
						isLedOpen);
				handler.postDelayed(runnable, 500);
			} else {
				Light.stopForServiceLight(mContext);
			}
		}
	};
	
	/**
	 * Does nothing while a call flash is running; if isLedFlashSms is false, it turns the light
	 * off and posts nothing more.
	 */
	private static Runnable runnableSms = new Runnable() {

		@Override
		public void run() {
			if(!isCall){
				if (isLedFlashSms) {
					if(count == 6){
						stopSmsFlash();
					}else {
						isLedOpenSms = !isLedOpenSms;
						Light.switchForServiceLight(mContext,
								isLedOpenSms);
						handler.postDelayed(runnableSms, 1000);
					}
					count ++;
					
				} else {
					Light.stopForServiceLight(mContext);
				}
			}
			
		}
	};

	/**
	 * Compares times as minutes since midnight; with open equal to close, the result is true at
	 * any hour. With the defaults 20:00 (1200) and 7:00 (420), open is greater than close, so the
	 * window wraps midnight: at 23:30 (1410) it returns true, and at 12:00 (720) both 720 < 1200
	 * and 720 >= 420 hold, so it returns false.
	 */
	private boolean isIncomingCallLedFlash(String openTime, String closeTime) {

		Calendar curCal = Calendar.getInstance();//当前时间
		int curMin = curCal.get(Calendar.HOUR_OF_DAY) * 60
				+ curCal.get(Calendar.MINUTE);

		Calendar openCal = Utils.parseCalendar(openTime);
		int openMin = openCal.get(Calendar.HOUR_OF_DAY) * 60
				+ openCal.get(Calendar.MINUTE);

		Calendar closeCal = Utils.parseCalendar(closeTime);
		int closeMin = closeCal.get(Calendar.HOUR_OF_DAY) * 60
				+ closeCal.get(Calendar.MINUTE);

		 // When open is less than close, the window is [open, close); for example, 9:00 to 17:00
		 // is true from 540 up to 1019 minutes.
		 if (openMin == closeMin) {
		 return true;
		 } else if (openMin <= closeMin) {
			 if(curMin < openMin || curMin >= closeMin){
				  return false;
			   }
		 } else {
			 if(curMin < openMin && curMin >= closeMin){
				 return false;
			 }
		 }
		 return true;

	}

	/**
	 * Opens the dialer with the number filled in; the user still has to place the call.
	 */
	private PendingIntent reCallIntent() {

		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ incomenumber));
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
				0);

		return pIntent;

	}

	/**
	 * Opens a messaging screen addressed to the number, with the reply text read fresh from
	 * preferences as the body.
	 */
	private PendingIntent reSendIntent() {

		Uri uri = Uri.parse("smsto:" + incomenumber); // 资源符smsto，指定发送的目标号码
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
String replyingText = mSharedPreferences.getString("replying_text", "我正在忙，无法接听电话，稍后回拨，请见谅！");
		sendIntent.putExtra("sms_body", replyingText);
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
				sendIntent, 0);
		return pIntent;
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that first loads this class,
	 * where onReceive runs; the blink runnables are posted to it.
	 */
	private static Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(mContext, "短信未发送，可能是没有打开相应的权限",
						Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(3);
				break;
			}
		};
	};

	/*
	 * 
	 * 回复短信
	 */
	private void reSend() {
		// An empty Intent wrapped as the sent callback passed to sendTextMessage.
		Intent intent = new Intent();

		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
				0);

		// The last reply time comes from IncomingUtils; when there is none, last stays 0 and the
		// repeat check lets the reply through.
		long last = 0;
		String time = ObjectFactory.getInstance().getIncomingUtils(mContext)
				.getMsgTime();
		if (time != null) {
			last = Long.parseLong(time);
		}
		if (!checkRepeatMsg(last)) {
			try {
				// Texts of 70 characters or more are split by divideMessage, and each part is sent
				// as its own message to the same number.
				if (replyingText.length() >= 70) {
					List<String> ms = mSmsManager.divideMessage(replyingText);
					for (int i = 0; i < ms.size(); i++) {
						mSmsManager.sendTextMessage(incomenumber, null, ms.get(i), pIntent, null);
					}
					// The send time is recorded so checkRepeatMsg can hold back another reply
					// within the next three minutes.
					ObjectFactory
							.getInstance()
							.getIncomingUtils(mContext)
							.updateMsgTime(System.currentTimeMillis(),
									incomenumber);
				} else {
					mSmsManager.sendTextMessage(incomenumber, null, replyingText, pIntent,
							null);
					ObjectFactory
							.getInstance()
							.getIncomingUtils(mContext)
							.updateMsgTime(System.currentTimeMillis(),
									incomenumber);
				}
			} catch (Exception e) {
				Toast.makeText(mContext, "请在应用权限设置中给予相应的权限",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns true when the last reply was 180000 ms (three minutes) ago or less; for example, a
	 * reply 100 s ago gives 100000 <= 180000, so no new text is sent.
	 */
	private boolean checkRepeatMsg(long last) {
		boolean isWrong = true;
		long curtime = System.currentTimeMillis();
		if (curtime - last <= 180000) {

			return isWrong;
		} else {
			return false;
		}

	}
	/*
	 * 截断来电
	 */
	private void stopCall(Context mContext, String mIncomenumber) {

		// The ringer is silenced before endCall and restored after it, whether or not an
		// ITelephony was obtained or the call ended.
		ITelephony iTelephony = getITelephony(mContext);
		setAudio();
		if (iTelephony != null) {
			try {

				iTelephony.endCall();
				
			} catch (Exception e) {
				Toast.makeText(mContext, "请在应用权限设置中给予相应的权限",
						Toast.LENGTH_LONG).show();
			}
		}
		returnAudio();

	}
	
	private void setAudio() {
		// Saves the current ringer mode so returnAudio can put it back; returnAudio depends on
		// setAudio having run first in the same instance.
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		runMod = mAudioManager.getRingerMode();
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

	}

	private void returnAudio() {
		
		mAudioManager.setRingerMode(runMod);
	}
	
	/**
	 * Reaches the non-public getITelephony method of TelephonyManager by reflection; it returns
	 * null when the method does not exist or the call fails, and stopCall then skips ending the
	 * call.
	 */
	private static ITelephony getITelephony(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 在Android中有导出类，其中TelephonyManager的一些实现类中包含如下方法：getITelephony()
		Method getItelephonyMethod = null;
		try {
			getItelephonyMethod = TelephonyManager.class.getDeclaredMethod(
					"getITelephony", (Class[]) null);
			getItelephonyMethod.setAccessible(true);// 暴力反射（私有的访问）
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
		ITelephony iTelephony = null;
		try {
			iTelephony = (ITelephony) getItelephonyMethod.invoke(
					mTelephonyManager, (Object[]) null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return iTelephony;
	}
}
