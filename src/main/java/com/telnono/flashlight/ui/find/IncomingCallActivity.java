/*
 * Settings screen for incoming-call flash and do-not-disturb, with every value kept in the private
 * "IncomingCall" SharedPreferences file. initView binds the views, initListener sends their clicks
 * to onClick, and initData loads each stored flag and time into the toggles and text fields, then
 * starts a background import of SIM contacts. Each toggle in onClick rereads its preference, flips
 * it, updates the image and the visibility of its rows, and commits, so the preferences rather
 * than the boolean fields hold the real state. Times are edited through showTimePickerDialog,
 * which saves under the key that matches the edited view's id. The overflow popup adds a launcher
 * shortcut.
 */
package com.telnono.flashlight.ui.find;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.IncomingCallModel;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.util.CharacterParser;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.ShortcutUtil;
import com.telnono.flashlight.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IncomingCallActivity extends ShareTitleActivity implements View.OnClickListener {

	/**
	 * Label passed to both ShortcutUtil.hasShortcut and ShortcutUtil.addShortcut in the popup, so
	 * the check and the creation use the same name.
	 */
	public static final String SHORTCUT_NAME = "来电";
	public static final String SP_KEY_INCOMING_CALL_FLASH = "incoming_call_flash";
	public static final String SP_KEY_INCOMING_MSG_FLASH= "incoming_msg_flash";
	
	/**
	 * Stored with default true. A stored false is what shows the yes image on mToggleFlash1 and
	 * reveals the do-not-disturb option rows. The TIMING key below uses the same inverted mapping
	 * for mToggleFlash2.
	 */
	public static final String SP_KEY_INCOMING_PREVENTDISTURB = "prevent_disturb";
	public static final String SP_KEY_INCOMING_PREVENTDISTURB_TIMING = "timing";
	public static final String SP_KEY_INCOMING_PREVENTDISTURB_TIMINGOPENTIME = "timing_open_time";
	public static final String SP_KEY_INCOMING_PREVENTDISTURB_TIMINGCLOSETIME = "timing_close_time";
	/**
	 * Default false. A stored true shows the no image and the incoming_repeat2 text, and a stored
	 * false shows the yes image and the incoming_repeat text.
	 */
	public static final String SP_KEY_INCOMING_PREVENTDISTURB_REPEATCALL= "repeatcall";

	/**
	 * Time strings are saved as an unpadded hour, a colon and a two-digit minute, such as 20:00 or
	 * 7:05, in the form showTimePickerDialog writes.
	 */
	public static final String SP_KEY_INCOMING_CALL_FLASH_OPEN = "open_time";
	public static final String SP_KEY_INCOMING_CALL_FLASH_CLOSE = "close_time";
	public static final String SP_KEY_INCOMING_TIMING = "timing2";

	private ImageView mBtnFlash, mToggleFlashc, mToggleFlashm, mTiming2,mToggleFlash1,mToggleFlash2,mToggleFlash3;
	private RelativeLayout mCallFlash, mMsgFlash;

	private Share mShare;
	/**
	 * True while the call and message flash rows are collapsed. initData sets it to true, and each
	 * btn_layout click flips it.
	 */
	private boolean isDown;
	/**
	 * These only cache the last value read. onClick rereads the preference before each flip, so a
	 * stale field never decides a toggle.
	 */
	private boolean isFlash, isFlashM, isTiming2,isFlash1= false,isFlash2= false,isFlash3 = false;
	private LinearLayout mBtnLayout, mLayoutCallTime, mLayoutCallTimeDiver,
			mLayoutOpenTime, mLayoutCloseTime,mLayoutTimePicker,mRepeatCallLayout, 
			mTimingLayout, mSetMembersLayout, mReplyingLayout,  
			mLayoutOpenTime1,mLayoutCloseTime1,mLayoutTimePicker1;
	private TextView mOpenTime,mCloseTime,mRepeat,mTiming,mCallTextView;
	private SharedPreferences mSharedPreferences;
	private PopupWindow mPopup;
	private CharacterParser mCharacterParser;
	/**
	 * Loaded once in initData with defaults 20:00 and 7:00. Later edits update the text views and
	 * the preferences, not these strings.
	 */
	private String open_time,close_time;
	private TextView mTvOpenTime, mTvCloseTime,mSetmember;
	/**
	 * Both are replaced on every showTimePickerDialog call.
	 */
	private Calendar mCalendar;
	private Dialog mDialog;
	/**
	 * Do-not-disturb times. Each is null when it has never been saved, and then mOpenTime or
	 * mCloseTime keeps its layout text.
	 */
	private String optime,cltime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_call);
	}

	@Override
	protected void initView() {
		mLayoutCallTime = (LinearLayout) findViewById(R.id.calltime);
		mLayoutCallTimeDiver = (LinearLayout) findViewById(R.id.calltime_diver);
		mBtnLayout = (LinearLayout) findViewById(R.id.btn_layout);
		mBtnFlash = (ImageView) findViewById(R.id.btn_down);
		mToggleFlashm = (ImageView) findViewById(R.id.toggle_flash_msg);
		mCallFlash = (RelativeLayout) findViewById(R.id.flash_call);
		mMsgFlash = (RelativeLayout) findViewById(R.id.flash_msg);
		mTiming2 = (ImageView) findViewById(R.id.calltiming_flash);
		mCallTextView = (TextView) findViewById(R.id.calltiming_text);
		mLayoutTimePicker = (LinearLayout) findViewById(R.id.layout_time_picker);
		mLayoutOpenTime = (LinearLayout) findViewById(R.id.layout_open_time);
		mLayoutCloseTime = (LinearLayout) findViewById(R.id.layout_close_time);
		mTvOpenTime = (TextView) findViewById(R.id.tv_open_time);
		mTvCloseTime = (TextView) findViewById(R.id.tv_close_time);
		mToggleFlashc = (ImageView) findViewById(R.id.toggle_flash_call);
		
		mTimingLayout = (LinearLayout) findViewById(R.id.timing_Layout);
		mSetMembersLayout = (LinearLayout) findViewById(R.id.setMembers_Layout);
		mRepeatCallLayout = (LinearLayout) findViewById(R.id.repeatCall_Layout);
		mReplyingLayout  = (LinearLayout) findViewById(R.id.replying_Layout);
		mLayoutOpenTime1 = (LinearLayout) findViewById(R.id.layoutOpenTime);
		mLayoutCloseTime1 = (LinearLayout) findViewById(R.id.layoutCloseTime);
		
		mToggleFlash1 = (ImageView) findViewById(R.id.toggle_flash1);
		mToggleFlash2 = (ImageView) findViewById(R.id.toggle_flash2);
		
		mToggleFlash3 = (ImageView) findViewById(R.id.toggle_flash3);
		mOpenTime = (TextView) findViewById(R.id.mopenTime);
		mCloseTime = (TextView) findViewById(R.id.mcloseTime);
		mRepeat = (TextView) findViewById(R.id.repeat_call);
		mSetmember = (TextView) findViewById(R.id.setmember_text);
		mTiming = (TextView) findViewById(R.id.timing_text);
		mLayoutTimePicker1 = (LinearLayout) findViewById(R.id.time_Layout1);
		
		
	}

	@Override
	protected void initListener() {
		mTiming2.setOnClickListener(this);
		mLayoutOpenTime.setOnClickListener(this);
		mLayoutCloseTime.setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		mToggleFlashc.setOnClickListener(this);
		mToggleFlashm.setOnClickListener(this);
		mBtnLayout.setOnClickListener(this);
		mToggleFlash1.setOnClickListener(this);
		mToggleFlash2.setOnClickListener(this);
		mToggleFlash3.setOnClickListener(this);	
		mLayoutOpenTime1.setOnClickListener(this);
		mLayoutCloseTime1.setOnClickListener(this);
		mReplyingLayout.setOnClickListener(this);
		mSetMembersLayout.setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		mCharacterParser = CharacterParser.getInstance();
		mShare = new Share(this,
				getResources().getString(R.string.share_main_content),
				getResources().getString(R.string.qq_share_main_content),
				getResources().getString(R.string.share_main_target));
		// Every setting on this screen is read from and committed to this one private file.
		// SetMembers and the popup also store their own keys in it.
		mSharedPreferences = getSharedPreferences("IncomingCall",
				Context.MODE_PRIVATE);
		isFlash = mSharedPreferences.getBoolean(SP_KEY_INCOMING_CALL_FLASH,
				false);
		if (isFlash) {
			mToggleFlashc.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			mToggleFlashc.setImageResource(R.drawable.ic_togglebtn_no);
		}
		
		isFlashM = mSharedPreferences.getBoolean(SP_KEY_INCOMING_MSG_FLASH,false);
		if (isFlashM) {
			mToggleFlashm.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			mToggleFlashm.setImageResource(R.drawable.ic_togglebtn_no);
		}
		
		
		// Marks the section as collapsed, so the first btn_layout click takes the expand branch.
		isDown = true;
		// A stored true shows the call time pickers and hides the explanatory text. A stored false
		// hides the pickers but leaves the text's visibility to the layout.
		isTiming2 = mSharedPreferences.getBoolean(SP_KEY_INCOMING_TIMING,false);
		if (!isTiming2) {
			mTiming2.setImageResource(R.drawable.ic_togglebtn_no);
			mLayoutTimePicker.setVisibility(View.GONE);
		} else {
			mTiming2.setImageResource(R.drawable.ic_togglebtn_yes);
			mLayoutTimePicker.setVisibility(View.VISIBLE);
			mCallTextView.setVisibility(View.INVISIBLE);
		}

		open_time = mSharedPreferences.getString(SP_KEY_INCOMING_CALL_FLASH_OPEN,"20:00");
		mTvOpenTime.setText(open_time);
		close_time = mSharedPreferences.getString(SP_KEY_INCOMING_CALL_FLASH_CLOSE,"7:00");
		mTvCloseTime.setText(close_time);
		
		// Unlike the flash times, these keys have no default, so an unsaved value stays null.
		optime = mSharedPreferences.getString(SP_KEY_INCOMING_PREVENTDISTURB_TIMINGOPENTIME,null);
		cltime = mSharedPreferences.getString(SP_KEY_INCOMING_PREVENTDISTURB_TIMINGCLOSETIME,null);
		
		if(optime!=null){
			mOpenTime.setText(optime);
		}
		if(cltime!=null){
			mCloseTime.setText(cltime);
		}	
		
			
		// Needs mSharedPreferences, which is assigned above, and mSetmember from initView.
		SetMembers();		
		// Inverted mapping: only a stored false shows the do-not-disturb rows. With the default
		// true, nothing in this block runs and the views keep their layout state.
		isFlash1 = mSharedPreferences.getBoolean(SP_KEY_INCOMING_PREVENTDISTURB, true);
		if(!isFlash1){
			mToggleFlash1.setImageResource(R.drawable.ic_togglebtn_yes);
			mTimingLayout.setVisibility(View.VISIBLE);
			mSetMembersLayout.setVisibility(View.VISIBLE);
			mRepeatCallLayout.setVisibility(View.VISIBLE);
			mReplyingLayout.setVisibility(View.VISIBLE);
			// Read only when do-not-disturb is shown. A stored false reveals the second time
			// picker and hides the mTiming text.
			isFlash2 =  mSharedPreferences.getBoolean(SP_KEY_INCOMING_PREVENTDISTURB_TIMING, true);
			if(!isFlash2){
				mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_yes);
				mTiming.setVisibility(View.INVISIBLE);
				mLayoutTimePicker1.setVisibility(View.VISIBLE);
			}
			
			// Unlike the two keys above, a stored true here selects the no image and the
			// incoming_repeat2 wording.
			isFlash3 =mSharedPreferences.getBoolean(SP_KEY_INCOMING_PREVENTDISTURB_REPEATCALL, false);
			if(isFlash3){
				mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_no);
				mRepeat.setText(getResources().getString(R.string.incoming_repeat2));
			}
		}
		
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName("神指来电墙");
		setTitleNameColor(getResources().getColor(R.color.find_title));
		findViewById(R.id.right).setBackgroundResource(
				R.drawable.button_overflow_bg);
		// The import runs on its own thread, so initData returns before it finishes.
		getSimContact();
	}
	
	/**
	 * 获取SIM卡联系人
	 * */
	private void getSimContact(){
		// The query and insert run off the main thread. The body touches no views, only the
		// content resolver, mCharacterParser and the insert helper.
		new Thread(new Runnable() {
			public void run() {
				Cursor cursor = null;
				try {
					// The whole import is skipped when Utils.isSimExit reports no SIM.
					if(Utils.isSimExit(IncomingCallActivity.this)){
						List<IncomingCallModel> mList = new ArrayList<IncomingCallModel>();
						Uri uri = Uri.parse("content://icc/adn");
						// A null cursor makes moveToFirst throw, and the catch below logs that. An
						// empty cursor skips both the loop and the insert.
						cursor = getContentResolver().query(uri, null, null, null, null);
						if (cursor.moveToFirst()) {
							do{
								IncomingCallModel iModel = new IncomingCallModel();
								// The number column is copied into both phonenumber and
								// contactphone. Each row also gets callTime "0" and st 1.
								iModel.phonenumber = cursor.getString(cursor.getColumnIndex("number"));
								iModel.contactphone = cursor.getString(cursor.getColumnIndex("number"));
								iModel.name = cursor.getString(cursor.getColumnIndex("name"));
								iModel.callTime = "0";
								String name = cursor.getString(cursor.getColumnIndex("name"));						
								// Rows with a non-empty name sort by Utils.getSort of that name.
								// Rows with no name sort by their raw number.
								if (name != null && !"".equals(name)) {						
									iModel.sort = Utils.getSort(name,mCharacterParser);
								} else {	
									iModel.sort = iModel.phonenumber;
								}
								iModel.st = 1;
								iModel.toStringMsg();
								mList.add(iModel);
							}while(cursor.moveToNext());
							// The whole list goes in with one call after the loop, and only when
							// at least one row was read.
							ObjectFactory.getInstance().getIncomingUtils(IncomingCallActivity.this)
							.insertContact(mList, 6,IncomingCallActivity.this,false);//将数据添加到数据 库																				
						}
					}
				} catch (Exception e) {
					// Any failure in the query, the reading or the insert is logged and then
					// dropped. The cursor is still closed by the finally block.
					Log.e("IncomingCallActivity", "获取联系人出错");
				}finally{	
					if(cursor != null){
						cursor.close();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Returns the upper-cased string when it is made only of ASCII letters, otherwise "#". For
	 * example, "ab" gives "AB" and "a1" gives "#". The empty string also gives "#" because the
	 * pattern needs at least one letter. A null argument throws NullPointerException.
	 */
	protected String ifSort(String str) {
		String sortString = "#";
		// 正则表达式，判断是否全部是英文字母
		String pattern = "^[A-Za-z]+$";
		// 如果不是英文字母返回#
		if (str.matches(pattern)) {
			sortString = str.toUpperCase();
		}
		return sortString;
	}
	
	/**
	 * Maps the stored set_members_state (default 3) to the label on the member setting row. State
	 * 0 is rewritten to 3 and shown as 3. Values outside 0 to 4 leave the label unchanged. It is
	 * called from initData and from onResume, so the label picks up changes made in
	 * SetMembersActivity.
	 */
	private void SetMembers(){
		int setStates = mSharedPreferences.getInt("set_members_state", 3);
		switch (setStates) {
		case 0:
			mSharedPreferences.edit().putInt("set_members_state", 3).commit();
			mSetmember.setText(getResources().getString(R.string.incoming_setmember3));
			break;
		case 1:
			mSetmember.setText(getResources().getString(R.string.incoming_setmember1));
			break;
			case 2:
				mSetmember.setText(getResources().getString(R.string.incoming_setmember2));
			break;
			case 3:
				mSetmember.setText(getResources().getString(R.string.incoming_setmember3));
			break;
			case 4:
				mSetmember.setText(getResources().getString(R.string.incoming_setmember4));
			break;
		default: 
			break;
		}
	}

	/**
	 * Seeds a 24-hour dialog with the hour and minute that Utils.parseCalendar reads from the
	 * view's current text. The chosen time is written back to that view and then saved under the
	 * key for its id. A view other than the four time fields is updated but not saved.
	 */
	public void showTimePickerDialog(final TextView textView) {
		final String time = textView.getText().toString();
		mCalendar = Utils.parseCalendar(time);
		mDialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// The local named hour holds the minute, zero-padded. For example,
						// hourOfDay 7 with minute 5 gives 7:05, and minute 30 gives 7:30. The hour
						// itself is never padded.
						String hour = "";
						if (minute < 10) {
							hour = "0"+minute;
						} else {
							hour += minute;
						}
						textView.setText(hourOfDay+":"+hour);
						// 保存起来
						switch (textView.getId()) {
						case R.id.tv_open_time:
							mSharedPreferences.edit().putString(SP_KEY_INCOMING_CALL_FLASH_OPEN, mTvOpenTime.getText().toString()).commit();
							break;
						case R.id.tv_close_time:
							mSharedPreferences.edit().putString(SP_KEY_INCOMING_CALL_FLASH_CLOSE, mTvCloseTime.getText().toString()).commit();
							break;	
						case R.id.mopenTime:
							mSharedPreferences.edit().putString(SP_KEY_INCOMING_PREVENTDISTURB_TIMINGOPENTIME, mOpenTime.getText().toString()).commit();
							break;
						case R.id.mcloseTime:
							mSharedPreferences.edit().putString(SP_KEY_INCOMING_PREVENTDISTURB_TIMINGCLOSETIME, mCloseTime.getText().toString()).commit();
							break;
						default:
							break;
						}
					}
				}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE),true);
		mDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the share's SSO handler, when the share has one, so an
		// authorization started from the share dialog gets its result.
		if (mShare.getSsoHandler() != null) {
			mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode,
					data);
		}
	}

	@Override
	protected void clearMemory() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			showPopupWindow();
			break;
		case R.id.btn_layout:
			// Expanding shows the call and message flash rows plus the call-time row and its
			// divider, and swaps the arrow image. The else branch reverses each step.
			if (isDown) {
				mCallFlash.setVisibility(View.VISIBLE);
				mMsgFlash.setVisibility(View.VISIBLE);
				mLayoutCallTime.setVisibility(View.VISIBLE);
				mLayoutCallTimeDiver.setVisibility(View.VISIBLE);

				mBtnFlash.setImageResource(R.drawable.ic_btn_up);
				isDown = false;
			} else {
				mCallFlash.setVisibility(View.GONE);
				mMsgFlash.setVisibility(View.GONE);
				mLayoutCallTime.setVisibility(View.GONE);
				mLayoutCallTimeDiver.setVisibility(View.GONE);

				mBtnFlash.setImageResource(R.drawable.ic_btn_down);
				isDown = true;
			}
			break;
		case R.id.toggle_flash_call:
			// Reads the committed flag instead of isFlash, so the flip always starts from the
			// stored value.
			isFlash = mSharedPreferences.getBoolean(
					SP_KEY_INCOMING_CALL_FLASH, false);
			if (isFlash) {
				mToggleFlashc.setImageResource(R.drawable.ic_togglebtn_no);
				mSharedPreferences.edit()
						.putBoolean(SP_KEY_INCOMING_CALL_FLASH, false).commit();
			} else {
				mToggleFlashc.setImageResource(R.drawable.ic_togglebtn_yes);
				mSharedPreferences.edit()
						.putBoolean(SP_KEY_INCOMING_CALL_FLASH, true).commit();
			}
			break;
		case R.id.toggle_flash_msg:
			isFlashM = mSharedPreferences.getBoolean(
					SP_KEY_INCOMING_MSG_FLASH, false);
			if (isFlashM) {
				mToggleFlashm.setImageResource(R.drawable.ic_togglebtn_no);
				mSharedPreferences.edit()
						.putBoolean(SP_KEY_INCOMING_MSG_FLASH, false).commit();
			} else {
				mToggleFlashm.setImageResource(R.drawable.ic_togglebtn_yes);
				mSharedPreferences.edit()
						.putBoolean(SP_KEY_INCOMING_MSG_FLASH, true).commit();
			}
			break;
		case R.id.calltiming_flash:
			// Same flip as above for the call timing flag. This branch also moves the picker and
			// the text between shown and hidden, matching initData.
			isTiming2 = mSharedPreferences.getBoolean(SP_KEY_INCOMING_TIMING,false);
			if (isTiming2) {
				mTiming2.setImageResource(R.drawable.ic_togglebtn_no);
				mLayoutTimePicker.setVisibility(View.GONE);
				mCallTextView.setVisibility(View.VISIBLE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_TIMING, false).commit();
			} else {
				mTiming2.setImageResource(R.drawable.ic_togglebtn_yes);
				mLayoutTimePicker.setVisibility(View.VISIBLE);
				mCallTextView.setVisibility(View.INVISIBLE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_TIMING, true).commit();
			}
			break;
		case R.id.layout_open_time:
			showTimePickerDialog(mTvOpenTime);
			break;
		case R.id.layout_close_time:
			showTimePickerDialog(mTvCloseTime);
			break;
		case R.id.toggle_flash1:
			// A stored true (the default) means the rows are hidden, so this branch shows them and
			// stores false. Showing the rows does not reapply the stored state of mToggleFlash2 or
			// mToggleFlash3.
			isFlash1 = mSharedPreferences.getBoolean(SP_KEY_INCOMING_PREVENTDISTURB, true);
			if(isFlash1){
				mToggleFlash1.setImageResource(R.drawable.ic_togglebtn_yes);
				mTimingLayout.setVisibility(View.VISIBLE);
				mSetMembersLayout.setVisibility(View.VISIBLE);
				mRepeatCallLayout.setVisibility(View.VISIBLE);
				mReplyingLayout.setVisibility(View.VISIBLE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_PREVENTDISTURB, false).commit();
			}else{
				mToggleFlash1.setImageResource(R.drawable.ic_togglebtn_no);
				mTimingLayout.setVisibility(View.GONE);
				mSetMembersLayout.setVisibility(View.GONE);
				mRepeatCallLayout.setVisibility(View.GONE);
				mReplyingLayout.setVisibility(View.GONE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_PREVENTDISTURB, true).commit();
			}
			break;
		case R.id.toggle_flash2:
			// Same inverted mapping: a stored true means the second picker is hidden, so this
			// branch reveals it and stores false.
			isFlash2 = mSharedPreferences.getBoolean(SP_KEY_INCOMING_PREVENTDISTURB_TIMING, true);
			if(isFlash2){
				mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_yes);
				mLayoutTimePicker1.setVisibility(View.VISIBLE);
				mTiming.setVisibility(View.INVISIBLE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_PREVENTDISTURB_TIMING, false).commit();
			}else{
				mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_no);
				mTiming.setVisibility(View.VISIBLE);
				mLayoutTimePicker1.setVisibility(View.GONE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_PREVENTDISTURB_TIMING, true).commit();
			}
			break;
		case R.id.layoutOpenTime:
			showTimePickerDialog(mOpenTime);
			break;
		case R.id.layoutCloseTime:
			showTimePickerDialog(mCloseTime);
			break;
		case R.id.setMembers_Layout:
			// On return, onResume calls SetMembers, so the label shows the state chosen there.
			Intent intent2 = new Intent(this,SetMembersActivity.class);
			startActivity(intent2);
			break;
		case R.id.toggle_flash3:
			// A stored true currently shows the no image and the incoming_repeat2 text. Tapping
			// switches to the yes image and the incoming_repeat text and stores false, and the
			// else branch does the reverse.
			isFlash3 = mSharedPreferences.getBoolean(SP_KEY_INCOMING_PREVENTDISTURB_REPEATCALL, false);
			if(isFlash3){
				mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_yes);
				mRepeat.setText(getResources().getString(R.string.incoming_repeat));
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_PREVENTDISTURB_REPEATCALL, false).commit();
			}else{
				mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_no);
				mRepeat.setText(getResources().getString(R.string.incoming_repeat2));
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_PREVENTDISTURB_REPEATCALL, true).commit();
			}
			break;
		case R.id.replying_Layout:
			Intent intent = new Intent(this,ReplyingActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_share:
			mShare.showDialog();
			break;
		}		
	}

	@Override
	protected void onResume() {		
		// Refreshes the member label before the base onResume runs. This relies on
		// mSharedPreferences and mSetmember already being assigned.
		SetMembers();
		super.onResume();		
	}
	
	private void showPopupWindow() {
		// The popup is built once and reused on later taps. The badge visibility is decided only
		// at creation, and the send handler hides the badge directly afterwards.
		if (mPopup == null) {
			View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup_incomingcall, null);
			final ImageView update = (ImageView) v.findViewById(R.id.iv_update);
			LinearLayout send = (LinearLayout) v.findViewById(R.id.layout_send);
			if (!mSharedPreferences.getBoolean("IncomingCall_Shortcut_Created", false)) {
				update.setVisibility(View.VISIBLE);
			} else {
				update.setVisibility(View.GONE);
			}
			mPopup = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mPopup.setFocusable(true);
			mPopup.setOutsideTouchable(true);
			// Setting a background drawable together with setOutsideTouchable lets a touch outside
			// the popup dismiss it.
			mPopup.setBackgroundDrawable(new BitmapDrawable());

			send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopup.dismiss();
					// The flag is stored before the shortcut check, so the badge stays hidden even
					// when the shortcut already existed.
					mSharedPreferences
							.edit()
							.putBoolean("IncomingCall_Shortcut_Created",
									true).commit();
					update.setVisibility(View.GONE);
					if(!ShortcutUtil.hasShortcut(IncomingCallActivity.this, SHORTCUT_NAME)){
						ShortcutUtil.addShortcut(IncomingCallActivity.this,
								IncomingCallActivity.class, SHORTCUT_NAME, R.drawable.shortcut_incoming);
						Toast.makeText(IncomingCallActivity.this,
								String.format(getString(R.string.format_add_shortcut), SHORTCUT_NAME),
								Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(IncomingCallActivity.this, "快捷方式“来电”已存在", Toast.LENGTH_SHORT).show();
					}
				}

			});
		}

		// Anchors the popup under the title view, shifted right by the full display width. It is
		// also lifted by the height Utils.getScreenHeight returns times 10/800, in integer math.
		// For example, a height of 1600 lifts it by 20 pixels, and a height of 1280 lifts it by
		// 16.
		mPopup.showAsDropDown(findViewById(R.id.title),
				getResources().getDisplayMetrics().widthPixels,
				-(Utils.getScreenHeight(getResources()) * 10 / 800));
	}

}
