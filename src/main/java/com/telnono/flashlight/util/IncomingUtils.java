/*
 * Stores phone numbers with a numeric list state in the incoming_call SQLite table and decides how
 * an incoming number should be treated. Adding goes through insertContact, which normalizes each
 * number and asks checkRepeat how it relates to stored rows. It then inserts the row, changes its
 * state, shows a toast, or collects it for a move that a dialog confirms through
 * updateContactState. CheckIncoming looks a number up, first by substring and then by prefix
 * patterns ending in '*', and stamps its calltime. It records unknown numbers as state 5 through
 * insertContactOther. It also leaves the matched row's msgtime and name in fields that
 * getMsgTime() and getCallName() read afterwards.
 */
package com.telnono.flashlight.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.telnono.flashlight.model.IncomingCallModel;

import java.util.ArrayList;
import java.util.List;

public class IncomingUtils {
	private TorchDBHelper helper;
	/**
	 * Handle reused by open() while it stays open; after close() nulls it, open() asks the helper
	 * on every call and does not store the result.
	 */
	private SQLiteDatabase db = null;
	public static final String TABLE_NAME_INCOMING = "incoming_call";
	public static final String INCOMING_PHONYNUMBER = "phonynumber";
	public static final String INCOMING_NAME = "name";
	public static final String INCOMING_STATE = "state";
	public static final String INCOMING_ID = "id";
	public static final String INCOMING_MAIL = "mail";
	/**
	 * Copied from the row CheckIncoming last matched; keeps its earlier value when a lookup finds
	 * no row.
	 */
	private String msgtime;
	private String callname;

	public IncomingUtils(Context context) {
		
		helper = TorchDBHelper.getInstance(context);
		db = helper.getWritableDatabase();
	}

	public SQLiteDatabase open() {
		if (db != null && db.isOpen()) {
			return db;
		}
		return helper.getWritableDatabase();
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * 添加通话记录
	 * 
	 * @param mContext
	 * @param state
	 **/
	public void insertContact(List<IncomingCallModel> mList, int state,final Context mContext,final boolean isFinish) {
		// count counts inserts plus in-place state changes (case 4); statecount counts inserts
		// made with state 5 and is used only to hold back the summary toast.
		int count = 0;
		int change = 0;
		int statecount = 0;
		final List<IncomingCallModel> mChangeList= new ArrayList<IncomingCallModel>();
		try {
			
			for (int i = 0; i < mList.size(); i++) {
				IncomingCallModel iCallModel = new IncomingCallModel();
				iCallModel = mList.get(i);

				// Only models with st == 1 are processed, which is why insertContactOther sets st
				// to 1 before calling in.
				if (iCallModel.st != 1) {
					continue;
				}
				// The table is re-read for every item, so a number inserted earlier in this same
				// call is seen as a repeat; the result is null when the table is empty.
				List<IncomingCallModel> mList2 = queryIncomingCallModels();
				String name = iCallModel.name;
				switch (checkRepeat(iCallModel.phonenumber, mList2,state)) {
				case 0:

					
					ContentValues cv = new ContentValues();
					// Normalization keeps only digits and '*', after dropping "+86" when the
					// number starts with '+': " +86 138-0000-1111 " becomes "13800001111".
					String number = iCallModel.phonenumber.trim();
					String digits = "";
					if (null != number && !"".equals(number)) {
						if (number.charAt(0) == '+') {
							number = number.replace("+86", "");
						}
						for (int j = 0; j < number.length(); j++) {
							if (number.charAt(j) >= 48
									&& number.charAt(j) <= 57
									|| number.charAt(j) == '*') {
								digits += number.charAt(j);
							}
						}

					}
					System.out.println("插入开始--------");
					cv.put("phonenumber",
							digits.replaceAll(" ", ""));
					System.out.println("插入phonenumber--------"+digits);
					cv.put("contactphone",
							iCallModel.contactphone);
					System.out.println("插入contactphone--------");
					cv.put("name", iCallModel.name);
					System.out.println("插入name--------");
					cv.put("state", state);
					System.out.println("插入state--------");
					cv.put("mail", iCallModel.mail);
					System.out.println("插入mail--------");
					cv.put("lasttime",
							iCallModel.lasttime);

					System.out.println("插入lasttime--------");
					cv.put("calltime",
							iCallModel.callTime);

					System.out.println("插入calltime--------");
					cv.put("msgtype",
							iCallModel.msg_type);

					System.out.println("插入msgtype--------");
					cv.put("address",
							iCallModel.address);

					System.out.println("插入address--------");
					cv.put("msg",
							iCallModel.msg_snippet);

					System.out.println("插入msg--------");
					cv.put("sort", iCallModel.sort);

					System.out.println("插入sort--------");
					cv.put("msgtime",
							iCallModel.msgtime);

					System.out.println("插入msgtime--------");

					open().insert(TABLE_NAME_INCOMING, null,
							cv);
					System.out.println("插入--------");
					iCallModel.toStringMsg();

					count++;
					// With state 5 every insert also raises statecount, so callers passing 5 never
					// get the summary toast.
					if (state == 5) {
						statecount++;
					}

					break;

				case 1:
					// Code 1 means the stored row has state 0; when adding to list 0 it is only
					// reported, otherwise it is queued for the move dialog.
					if (state == 0) {
						if (null != name) {

							Toast.makeText(mContext,
									iCallModel.name + "已在黑名单中",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext,
									iCallModel.phonenumber + "已在黑名单中",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						change++;
						mChangeList.add(iCallModel);
					}

					break;
				case 2:
					// Code 2 mirrors code 1 for rows stored with state 1.
					if (state == 1) {
						if (null != name) {
							Toast.makeText(mContext,
									iCallModel.name + "已在白名单中",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext,
									iCallModel.phonenumber + "已在白名单中",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						change++;
						mChangeList.add(iCallModel);
					}

					break;
				case 3:
					System.out.println("陌生人相同");
					iCallModel.toStringMsg();
					break;
				// The stored row has state 5 or 6 while adding to list 0 or 1, so its state is
				// replaced without asking.
				case 4:
					String phoneString = iCallModel.phonenumber.replaceAll(" ",
							"");
					// Normalized as checkRepeat found it, so the update reaches that row.
					phoneString = getRealNumber(phoneString);
					String sql = "update " + TABLE_NAME_INCOMING + " set "
							+ INCOMING_STATE + "=? where phonenumber=?";
					System.out.println(sql);
					open().execSQL(sql, new Object[] { String.valueOf(state), phoneString });
					count++;
					break;
				case 6:
					System.out.println("Sim卡人相同");
					iCallModel.toStringMsg();
					break;

				default:
					break;
				}

			}
			// Example: adding three new numbers with state 0 shows "已完成3条记录添加"; the same call with
			// state 5 shows nothing.
			if (count != 0 && statecount==0) {
				Toast.makeText(mContext, "已完成" + count + "条记录添加",
						Toast.LENGTH_SHORT).show();

			}
			System.out.println("count = " + count);
			// Both buttons finish the activity when isFinish is set, so mContext must then be an
			// Activity; "是" rewrites the state of every queued number to the requested one.
			if (change != 0) {
				new AlertDialog.Builder(mContext)
						.setTitle("提醒")
						.setMessage(
								"您有" + change + "条记录已存在于其他名单中，是否需要转移到本名单？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										updateContactState(mChangeList, state);
										if (isFinish) {
											((Activity) mContext).finish();
										}
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										if (isFinish) {
											((Activity) mContext).finish();
										}
									}
								}).show();
			}else{
				if (isFinish) {
					((Activity) mContext).finish();
				}
			}

		} catch (Exception e) {
			// Any exception in the loop, such as a null phonenumber reaching trim(), abandons the
			// remaining items, the toast, the dialog and the finish.
			System.out.println(TABLE_NAME_INCOMING + ">>   " + e.getMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * 修改通话记录状态
	 * @param mChangeList
	 */
	protected void updateContactState(List<IncomingCallModel> mChangeList,int state) {
		for (int i = 0; i < mChangeList.size(); i++) {
			// Each number has its own try, so one failed update does not stop the others.
			try {
				String phone = getRealNumber(mChangeList.get(i).phonenumber);
				String sql = "update " + TABLE_NAME_INCOMING + " set "
						+ INCOMING_STATE + "=? where phonenumber=?";
				System.out.println(sql);
				// The row is found through the getRealNumber form, which is how insertContact and
				// checkRepeat match stored numbers.
				open().execSQL(sql, new Object[] { String.valueOf(state), phone });
			} catch (Exception e) {
				Log.i(TABLE_NAME_INCOMING + " update_state", String.valueOf(e.getMessage()));
			}
		}
		
	}
	// 判斷是否相同
	/**
	 * @param mList2
	 * @param state
	 */
	private int checkRepeat(String phonenumber, List<IncomingCallModel> mList2, int state) {
		String number;
		try {
			// substring throws for numbers shorter than three characters; the catch then compares
			// the raw number.
			if ("+86".equals(phonenumber.substring(0, 3))) {
				number = phonenumber.replace("+86", "");
			} else {
				number = phonenumber;
			}
		} catch (Exception e) {
			number = phonenumber;
		}

		if (null != mList2) {
			// The stored phonenumber must equal this normalized form exactly; a null list, meaning
			// an empty table, returns 0.
			String phonenumber2 = getRealNumber(number);

			for (int i = 0; i < mList2.size(); i++) {
				IncomingCallModel iCallModel = mList2.get(i);
				if (phonenumber2.equals(iCallModel.phonenumber)) {
					
					// Codes: 1 = stored with state 0, 2 = stored with state 1, 4 = stored as 5 or
					// 6 while adding to 0 or 1, 3 or 6 = exact repeat of state 5 or 6. Example:
					// adding to list 1 a number stored with state "0" returns 1.
					switch (state) {
                    case 0:
                         //判断是黑名单
						if ((""+state).equals(iCallModel.state)) {
							return 1;
						}else if ("1".equals(iCallModel.state)) {
							//白名单
							return 2;
						}else if ("5".equals(iCallModel.state)) {
							//陌生人
							return 4;
						}else if ("6".equals(iCallModel.state)) {
							//sim卡人
							return 4;
						}
						// A matching row whose state is not listed here does not decide the
						// result; scanning continues with later rows.
						break;
                    case 1:
                    	//判断是白名单
						if ((""+state).equals(iCallModel.state)) {
							return 2;
						}else if ("0".equals(iCallModel.state)) {
							//黑名单
							return 1;
						}else if ("5".equals(iCallModel.state)) {
							//陌生人
							return 4;
						}else if ("6".equals(iCallModel.state)) {
							//sim卡人
							return 4;
						}
						break;
                    // For state 5 only a stored state-5 row counts, so a number stored under
                    // another state alone yields 0 and is inserted again.
                    case 5:
						if ((""+state).equals(iCallModel.state)) {
							return 3;
						}
						break;
                    case 6:
						if ((""+state).equals(iCallModel.state)) {
							return 6;
						}
						break;
					default:
						break;
					}
				
					}
				}
			}
		return 0;
	}

	/**
	 * Drops every "+86", keeps ASCII digits, and keeps '*' only as the final character: "+86 138*"
	 * gives "138*", while "1*3" gives "13".
	 */
	private String getRealNumber(String phonenumber) {
		String digits = "";
		String number = "";
		if (null != phonenumber) {
			number = phonenumber.replace("+86", "");
			for (int i = 0; i < number.length(); i++) {
				char ch = number.charAt(i);
				if (('/' < ch && ch < ':')
						|| (ch == '*' && i == number.length() - 1)) {
					digits += ch;
				}
			}
		}
		// With no digit kept the stripped text is returned as is, so "abc" stays "abc" and null
		// becomes "".
		if (digits.length() == 0) {
			digits = number;
		}
		return digits;
	}

	/**
	 * 删除通话记录
	 * 
	 * @param phoneNumber
	 */
	public boolean deleteIncomingCallModels(String phoneNumber) {
		// Deletes only rows whose phonenumber equals the argument exactly, so callers must pass
		// the stored normalized form.
		try {
			open().delete(TABLE_NAME_INCOMING,
					"phonenumber=?",
					new String[] { phoneNumber });
		} catch (Exception e) {
			System.out.println(TABLE_NAME_INCOMING + " 数据删除错误"
					+ e.getMessage());
		}

		// Returns true even when the delete threw.
		return true;
	}

	/**
	 * 查询通话记录
	 * 
	 * @return
	 */
	public List<IncomingCallModel> queryIncomingCallModels(int state) {

		List<IncomingCallModel> mList = null;
		Cursor cursor = null;
		try {
			cursor = open().query(TABLE_NAME_INCOMING, null,
					null, null, null, null, "sort ASC");
			// Returns null for an empty table or on error, but an empty list when rows exist and
			// none has the requested state.
			if (cursor.moveToFirst()) {
				mList = new ArrayList<IncomingCallModel>();
				do {
					// The model is built twice for each matching row, once to test and once to
					// add.
					if (GetContactByCursor(cursor,state) != null) {
						mList.add(GetContactByCursor(cursor,state));
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			mList = null;
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}
		return mList;
	}
	/**
	 * 查询通话记录
	 * 
	 * @return
	 */
	public List<IncomingCallModel> queryIncomingCallModels() {

		List<IncomingCallModel> mList = null;
		Cursor cursor = null;
		try {
			cursor = open().query(TABLE_NAME_INCOMING, null,
					null, null, null, null, null);
			if (cursor.moveToFirst()) {
				mList = new ArrayList<IncomingCallModel>();
				do {

					mList.add(GetContactByCursor(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			mList = null;
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		return mList;
	}

	private IncomingCallModel GetContactByCursor(Cursor cursor,int state) {
		IncomingCallModel iCallModel = new IncomingCallModel();
		// The state is read first so non-matching rows return null without reading the other
		// columns.
		iCallModel.state = cursor.getString(cursor
				.getColumnIndex("state"));
		if ((""+state).equals(iCallModel.state)) {
			iCallModel.phonenumber = cursor.getString(cursor
					.getColumnIndex("phonenumber"));
			iCallModel.contactphone = cursor.getString(cursor
					.getColumnIndex("contactphone"));
			iCallModel.name = cursor.getString(cursor
					.getColumnIndex("name"));
			iCallModel.mail = cursor.getString(cursor
					.getColumnIndex("mail"));
			iCallModel.lasttime = cursor.getString(cursor
					.getColumnIndex("lasttime"));
			iCallModel.callTime = cursor.getString(cursor
					.getColumnIndex("calltime"));
			iCallModel.msg_type = cursor.getString(cursor
					.getColumnIndex("msgtype"));
			iCallModel.address = cursor.getString(cursor
					.getColumnIndex("address"));
			iCallModel.msg_snippet = cursor.getString(cursor
					.getColumnIndex("msg"));
			iCallModel.sort = cursor.getString(cursor
					.getColumnIndex("sort"));
			iCallModel.msgtime = cursor.getString(cursor
					.getColumnIndex("msgtime"));
		} else {
			iCallModel=null;
		}

		return iCallModel;
	}

	private IncomingCallModel GetContactByCursor(Cursor cursor) {
		IncomingCallModel iCallModel = new IncomingCallModel();
		iCallModel.phonenumber = cursor.getString(cursor
				.getColumnIndex("phonenumber"));
		iCallModel.contactphone = cursor.getString(cursor
				.getColumnIndex("contactphone"));
		iCallModel.name = cursor.getString(cursor
				.getColumnIndex("name"));
		iCallModel.state = cursor.getString(cursor
				.getColumnIndex("state"));
		iCallModel.mail = cursor.getString(cursor
				.getColumnIndex("mail"));
		iCallModel.lasttime = cursor.getString(cursor
				.getColumnIndex("lasttime"));
		iCallModel.callTime = cursor.getString(cursor
				.getColumnIndex("calltime"));
		iCallModel.msg_type = cursor.getString(cursor
				.getColumnIndex("msgtype"));
		iCallModel.address = cursor.getString(cursor
				.getColumnIndex("address"));
		iCallModel.msg_snippet = cursor.getString(cursor
				.getColumnIndex("msg"));
		iCallModel.sort = cursor.getString(cursor
				.getColumnIndex("sort"));
		iCallModel.msgtime = cursor.getString(cursor
				.getColumnIndex("msgtime"));
		return iCallModel;
	}

	/**
	 * 判断是否在黑名单中，
	 * 
	 * @param phoneNum
	 */
	public boolean CheckIncoming(String phoneNum, String contactphone,
			int state, boolean time, Context mContext) {
		// state 0 黑名单 1 白名单

		Cursor cursor = null;
		try {
			// LIKE with %phoneNum% matches any stored number containing the argument; only the
			// first row found is used.
			cursor = open().query(
					TABLE_NAME_INCOMING,
					new String[] { "phonenumber",
							"lasttime",
							"state",
							"calltime",
							"msgtime",
							"sort",
							"name" },
					"phonenumber like ?",
					new String[] { "%" + phoneNum + "%" }, null, null, null);

		
			if (cursor.moveToFirst()) {
				long time1 = 0;
				String st = cursor
						.getString(cursor
								.getColumnIndex("state"));
				String calltime = cursor
						.getString(cursor
								.getColumnIndex("calltime"));
				cursor.getString(cursor
						.getColumnIndex("sort"));
				msgtime = cursor
						.getString(cursor
								.getColumnIndex("msgtime"));
				callname = cursor
						.getString(cursor
								.getColumnIndex("name"));
				// A non-numeric calltime makes parseLong throw, and the outer catch then returns
				// false.
				if (calltime != null && !"".equals(calltime)) {
					time1 = Long.parseLong(calltime);
				}
				// The previous calltime is already in time1, so stamping the current time here
				// does not affect the repeat check; the update hits only a row equal to phoneNum
				// exactly.
				String sqlString = "update "
						+ TABLE_NAME_INCOMING
						+ " set calltime = ? where phonenumber= ?";
				open().execSQL(sqlString, new Object[] {
						String.valueOf(System.currentTimeMillis()), phoneNum });
				// State 0 check: a row stored with state 0 gives true, or when time is set, true
				// only if the previous call was over three minutes ago.
				if (state == 0) {
					if ("0".equals(st)) {
						// 黑名单
						if (time) {
							return !checkRepeatCall(time, time1, cursor);
						} else {
							return true;
						}

					} else {
						// 按号段匹配
						for (int i = 2; i < phoneNum.length(); i++) {
							// Prefix patterns are tried shortest first: for "13800001111" the
							// queries look for "13*", "138*" and so on, matching stored entries
							// that getRealNumber kept with a trailing '*'.
							StringBuilder phonemum = new StringBuilder(phoneNum
									.substring(0, i));
							phonemum.append("*");

							cursor.close();
							cursor = open().query(
									TABLE_NAME_INCOMING,
									new String[] {
											"phonenumber",
											"lasttime",
											"state",
											"calltime" },
									"phonenumber like ?",
									new String[] { "%" + phonemum.toString() + "%" },
									null, null, null);
							// The first prefix that finds any row decides: a state-0 pattern row
							// is treated like an exact state-0 match; otherwise the answer depends
							// on the exact row being state 1, and the loop goes on when it isn't.
							if (cursor.moveToFirst()) {
								String state2 = cursor
										.getString(cursor
												.getColumnIndex("state"));
								if ("0".equals(state2)) {
									if (time) {
										return !checkRepeatCall(time,
												time1, cursor);
									} else {
										return true;
									}
								} else if ("1".equals(st)) {
									if (time) {
										return !checkRepeatCall(time,
												time1, cursor);
									} else {
										return false;
									}

								}
							}
						}
						// After all prefixes, a state-1 row yields true only when time is set and
						// the last call was more than three minutes ago.
						if ("1".equals(st)) {
							return time && !checkRepeatCall(time, time1, cursor);
						}
						return false;
					}
				} else if (state == 1) {
					// State 1 check: a state-1 row gives true; state 0 or 5 rows give true only
					// for a repeat call within three minutes when time is set.
					if ("1".equals(st)) {
						// 白名单
						return true;
					} else if ("0".equals(st)) {
						// 黑名单
						if (time) {
							return checkRepeatCall(time,
									time1, cursor);
						} else {
							return false;

						}
					} else if ("5".equals(st)) {
						// 陌生人
						if (time) {
							return checkRepeatCall(time,
									time1, cursor);
						} else {
							return false;
						}
					} else {
						for (int i = 2; i < phoneNum.length(); i++) {
							StringBuilder phonemum = new StringBuilder(phoneNum
									.substring(0, i));
							phonemum.append("*");

							cursor.close();
							cursor = open().query(
									TABLE_NAME_INCOMING,
									new String[] {
											"phonenumber",
											"lasttime",
											"state",
											"calltime" },
									"phonenumber like ?",
									new String[] { "%" + phonemum.toString() + "%" },
									null, null, null);
							if (cursor.moveToFirst()) {
								String state2 = cursor
										.getString(cursor
												.getColumnIndex("state"));
								if ("0".equals(state2)) {
									if (time) {
										return checkRepeatCall(time,
												time1, cursor);
									}
									return false;
								}
								// Any prefix match whose state is not 0 gives true.
								return true;
							}
						}
						return false;
					}
				} else if (state == 2) {
					// State 2 check: every branch with time set gives true unless the last call
					// was within three minutes; without time only a state-6 row gives false.
					if ("5".equals(st)) {
						// 陌生人
						if (time) {
							return !checkRepeatCall(time,
									time1, cursor);
						} else {
							return true;
						}

					} else if ("0".equals(st)) {
						// 黑名单
						if (time) {
							return !checkRepeatCall(time,
									time1, cursor);
						} else {
							return true;
						}
					} else if ("6".equals(st)) {
						if (time) {
							return !checkRepeatCall(time,
									time1, cursor);
						} else {
							return false;
						}
					} else {
						if (time) {
							return !checkRepeatCall(time,
									time1, cursor);
						} else {
							return true;
						}
					}
				} else {
					if (time) {
						return !checkRepeatCall(time,
								time1, cursor);
					} else {
						return true;
					}
				}

			} else {

				// 添加号码
				if (state == 0 || state == 1) {
					// No row contains the number: for states 0 and 1 a prefix pattern match
					// returns true before anything is recorded.
					for (int i = 2; i < phoneNum.length(); i++) {
						StringBuilder phonemum = new StringBuilder(phoneNum.substring(
								0, i));
						phonemum.append("*");
						cursor.close();
						cursor=open().query(TABLE_NAME_INCOMING, new String[]{
								"phonenumber",
								"lasttime",
								"state",
								"calltime"},
								"phonenumber like ?",
								new String[] { "%" + phonemum.toString() + "%" }, null, null, null);
						if (cursor.moveToFirst()) {
							if(state==0) {
								return true;
							}else{
								return true;
							}
						}
					}
					
				}
				// The unknown number is recorded as state 5, and the answer is false for states 0
				// and 1 and true for all others.
				insertContactOther(phoneNum,contactphone, 1, 
						System.currentTimeMillis()+"",mContext);
				if (state == 0) {
					return false;
				} else if (state == 1) {
					return false;
				} else if (state == 2) {
					return true;
				}
				return true;

			}
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached only when an exception was caught, so every failure answers false.
		return false;
	}

	/**
	 * 时间校验
	 * @param flag
	 * @param cursor
	 * @return
	 */
	private boolean checkRepeatCall(boolean flag, long pretime, Cursor cursor) {
		long curtime = System.currentTimeMillis();
		// True when the previous call is at most 180000 ms old; a pretime of 0, from an empty
		// calltime, always gives false. The cursor is closed in both cases.
		if ((curtime - pretime) <= 3 * 60 * 1000) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public void insertContactOther(String phoneNum, String phoneNumber, int state, String time,Context mContext) {
		// Only state 1 does anything; the model is then stored with state 5 through insertContact,
		// without a toast and without finishing.
		if (state == 1) {
			IncomingCallModel mCallModel=new IncomingCallModel();
			Cursor cursor = null;
			try {

				// The name comes from the device contacts, matched exactly on phoneNumber; without
				// a match, or when the lookup fails, the sort key falls back to phoneNum.
				cursor = mContext.getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] {ContactsContract.Contacts.DISPLAY_NAME },
								ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
								new String[] { phoneNumber }, null);				
				if (cursor.moveToFirst()) {
					String name = cursor.getString(0);
					CharacterParser mCharacterParser = new CharacterParser();
					String sort = Utils.getSort(name, mCharacterParser);
					mCallModel.sort = sort; 
				}else{
					mCallModel.sort=phoneNum; 
				}
			} catch (Exception e) {
				System.out.println("获取姓名失败");
				mCallModel.sort=phoneNum;
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				
			}
			
			
			mCallModel.phonenumber=phoneNum;
			mCallModel.contactphone=phoneNumber;
			// st must be 1 or insertContact skips the model.
			mCallModel.st=state;
			mCallModel.callTime=System.currentTimeMillis()+"";
			mCallModel.msgtime="0";
			List<IncomingCallModel> mList= new ArrayList<IncomingCallModel>();
			mList.add(mCallModel);
			insertContact(mList,5,mContext,false);
		}
	}

	public void updateMsgTime(long time, String phone) {
		try {
			
		// Matches the stored phonenumber exactly; errors are only printed.
		String sql = "update "+TABLE_NAME_INCOMING+" set msgtime=? where phonenumber=?";
		open().execSQL(sql, new Object[] { String.valueOf(time), phone });
		
		} catch (Exception e) {
			System.out.println("更新发送短信时间 错误");
		}
		
	}
	/**
	 * @param sort
	 * @param phone
	 */
	public void updateSort(String sort, String phone) {
		try {

			String sql = "update " + TABLE_NAME_INCOMING
					+ " set sort=? where phonenumber=?";
			// Like updateMsgTime, only a row equal to phone is changed.
			open().execSQL(sql, new Object[] { sort, phone });

		} catch (Exception e) {

			System.out.println("更新联系人sort 错误");
		}
	}

	public Cursor getMsgTime(String phoneNum) {
		Cursor cursor = null;

		try {
			
			cursor = open()
					.query(TABLE_NAME_INCOMING,
							null,
							"phonenumber=?",
							new String[] { phoneNum }, null, null, null);
			// The cursor is handed over open and the caller must close it; null is returned when
			// the query throws.
			return cursor;
		} catch (Exception e) {
		System.out.println();
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public String getMsgTime() {
		
		// Value from the last CheckIncoming match, not a database read.
		return msgtime;
	}
	public Cursor getName(String phoneNum) {
		Cursor cursor = null;

		try {
			
			// Same query as getMsgTime(String); the caller closes the returned cursor.
			cursor=open().query(TABLE_NAME_INCOMING,
							null,
							"phonenumber=?",
							new String[] { phoneNum }, null, null, null);
			
			System.out.println("获取正常");
			return cursor;
		} catch (Exception e) {
		System.out.println("获取姓名出错");
			if (cursor != null) {
				cursor.close();
			}
			
		}
		return null;
	}

	/** 获取姓名
	 * @return
	 */
	public String getCallName() {
		// Name from the row CheckIncoming last matched; it can be stale or null.
		return callname;
	}

	
}
