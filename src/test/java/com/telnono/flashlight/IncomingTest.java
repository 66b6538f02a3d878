/*
 * Robolectric tests that drive the incoming-call features through their screens, the
 * "IncomingCall" preferences, the app's incoming_call table and the broadcasts for ringing calls
 * and received SMS. Store stands in for the phone's own data. phone() builds its in-memory tables
 * on first use and seeds them, so it must run before any screen reads contacts, call log, SMS, SIM
 * or launcher data. show() and open() keep each started activity's controller in SHOWN, so opening
 * a screen pauses the one it came from and back() resumes it. blocked() rings a number and then
 * hangs up, and it reports whether the blocked-call notification appeared. closeStore() resets all
 * of this shared static state after each test.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnono.flashlight.model.IncomingCallModel;
import com.telnono.flashlight.ui.find.IncomingAddActivity;
import com.telnono.flashlight.ui.find.ReplyingActivity;
import com.telnono.flashlight.ui.find.SetBlackMembersActivity;
import com.telnono.flashlight.ui.find.SetMembersActivity;
import com.telnono.flashlight.util.IncomingUtils;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDBHelper;
import com.telnono.light.Light;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static android.telephony.TelephonyManager.*;
import static com.telnono.flashlight.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class IncomingTest extends AppTest {
	/**
	 * Captured at class load, so that closeStore() can undo at() and the tests that set their own
	 * zone.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	/**
	 * Holds only activities started through show(); open() pauses its source activity only if that
	 * activity is in this map.
	 */
	private static final Map<Activity, ActivityController<?>> SHOWN = new HashMap<Activity, ActivityController<?>>();
	/**
	 * The reply text the tests expect when no text has been stored, and after a blank text is
	 * saved.
	 */
	private static final String BUSY = "我正在忙，无法接听电话，稍后回拨，请见谅！";

	/** The phone's contacts, call log, SMS, SIM book and launcher favourites: a table each, named after the authority. */
	public static class Store extends ContentProvider {
		/**
		 * One in-memory database shared by every registered Store, one table per authority;
		 * closing it in closeStore() makes the next phone() call build a fresh one.
		 */
		static SQLiteDatabase db;
		/**
		 * Counts cursors handed out and not yet closed; a test asserts it is back at 0 after a
		 * list screen loads.
		 */
		static int open;
		public boolean onCreate() { return true; }
		/**
		 * The table is the authority with non-word characters turned into '_', so
		 * "com.android.contacts" reads com_android_contacts. The Uri path is ignored, so every Uri
		 * of one authority reads the same table, and the selection args are bound as SQL
		 * arguments.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
			open++;
			return new CursorWrapper(db.rawQuery("SELECT " + (p == null ? "*" : TextUtils.join(",", p)) + " FROM " + uri.getAuthority().replaceAll("\\W", "_")
					+ (sel == null ? "" : " WHERE (" + sel + ")") + (sort == null ? "" : " ORDER BY " + sort), args)) {
				// Decrements only on the first close, so closing a cursor twice leaves the count
				// right.
				public void close() {
					if (!isClosed()) open--;
					super.close();
				}
			};
		}
		public String getType(Uri uri) { return null; }
		/**
		 * Writes are accepted and dropped, so the fake phone data changes only through phone().
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Builds the tables on first use or after the database was closed, then runs each statement in
	 * order; called with no statements it only sets up the empty provider.
	 */
	static void phone(String... sql) {
		if (Store.db == null || !Store.db.isOpen()) {
			Store.db = SQLiteDatabase.create(null);
			Store.open = 0;
			// Each entry is a table name followed by its column list.
			for (String s : ("com_android_contacts (_id INTEGER PRIMARY KEY, data1, display_name, sort_key, last_time_contacted);call_log (number, name,"
					+ " type, date);sms (_id INTEGER PRIMARY KEY, address, person, body, date, type);icc (name, number);com_android_launcher3_settings (title)").split(";")) {
				Store.db.execSQL("CREATE TABLE " + s);
				// The authority is the table name with '_' turned into '.', except call_log, which
				// keeps its underscore. For example com_android_launcher3_settings becomes
				// com.android.launcher3.settings and icc stays icc, and query() maps each back to
				// its table.
				ShadowContentResolver.registerProviderInternal(s.replaceAll(" .*", "").replace('_', '.').replace("call.log", "call_log"), new Store());
			}
		}
		for (String s : sql) Store.db.execSQL(s);
	}

	@After
	public void closeStore() {
		TimeZone.setDefault(ZONE);
		SHOWN.clear();
		// The database is static, so it must be closed here or the next test would see this test's
		// rows.
		if (Store.db != null) Store.db.close();
		sms().clearLastSentTextMessageParams();
		// One test sets the shared default SmsManager's subscription to 1, so it is put back to
		// the default here.
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
	}

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static SharedPreferences prefs() { return app().getSharedPreferences("IncomingCall", Context.MODE_PRIVATE); }

	/**
	 * Takes key, value pairs. Booleans and Integers are stored as such and any other value is cast
	 * to String. commit() writes synchronously, so the next step already sees the values.
	 */
	static void set(Object... kv) {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
			else if (v instanceof Integer) e.putInt(k, (Integer) v);
			else e.putString(k, (String) v);
		}
		e.commit();
	}

	static SQLiteDatabase db() { return TorchDBHelper.getInstance(app()).getWritableDatabase(); }

	static IncomingUtils utils() { return ObjectFactory.getInstance().getIncomingUtils(app()); }

	/** The stored numbers as "number:state" in table order. */
	static String rows() {
		// group_concat yields NULL on an empty table, so ifnull turns that into "". One row
		// 13700000007 in state 6 reads "13700000007:6".
		return DatabaseUtils.stringForQuery(db(), "SELECT ifnull(group_concat(r, ' '), '') FROM (SELECT phonenumber || ':' || state r FROM incoming_call ORDER BY id)", null);
	}

	/** Stores the numbers in a list (0 black, 1 white, 5 stranger, 6 SIM) as the add screens do, one at a time. */
	static void add(int state, String name, String... numbers) {
		// One insert per number, so each number is checked against the rows stored before it.
		for (String n : numbers) {
			IncomingCallModel m = new IncomingCallModel();
			// The same raw text goes into all three fields; the form actually stored is up to
			// insertContact, as numbersAreStoredInOneFormAndFoundAgainInIt shows.
			m.phonenumber = m.contactphone = m.sort = n;
			m.name = name;
			m.st = 1;
			utils().insertContact(Arrays.asList(m), state, app(), false);
		}
	}

	/** The settings screen as the launcher reaches it: Main, the Find screen, its menu item. */
	static Activity incoming() throws Exception {
		backend();
		// Sets the has_show_49_guide flag in the "kuaijie" preferences before the launch.
		app().getSharedPreferences("kuaijie", Context.MODE_PRIVATE).edit().putBoolean("has_show_49_guide", true).commit();
		// Follows the launch path: launch, follow with 500, click iv_find, then click incomingCall
		// on that screen.
		return open(open(follow(launch(), 500), iv_find), incomingCall);
	}

	/** Starts an activity and keeps its controller, so that opening another pauses it as the host would. */
	@SuppressWarnings("unchecked")
	static Activity show(Intent intent) throws Exception {
		// Threads alive before setup are recorded and handed to settle() once the activity is
		// registered.
		Set<Thread> before = workers();
		ActivityController<?> c = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		SHOWN.put((Activity) c.get(), c);
		settle(before);
		return (Activity) c.get();
	}

	static Activity open(Activity a, int id) throws Exception {
		return open(a, a.findViewById(id));
	}

	static Activity open(Activity a, View v) throws Exception {
		v.performClick();
		// Consumes the intent the click started. If the click starts nothing, next is null and
		// show() fails.
		Intent next = shadowOf(a).getNextStartedActivity();
		// The source is paused only, not stopped, so tests keep clicking its views afterwards.
		if (SHOWN.containsKey(a)) SHOWN.get(a).pause();
		return show(next);
	}

	/**
	 * Concatenates raw visibility codes, so "0" is VISIBLE, "4" INVISIBLE and "8" GONE; five
	 * visible views read "00000".
	 */
	static String vis(Activity a, int... ids) {
		String out = "";
		for (int id : ids) out += a.findViewById(id).getVisibility();
		return out;
	}

	static String shows(Activity a) { return texts(a.getWindow().getDecorView()); }

	static NotificationManager nm() { return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE); }

	static TelephonyManager tm() { return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE); }

	/**
	 * Works only for activities started through show(), since it needs their controller from
	 * SHOWN.
	 */
	static void back(Activity a) throws Exception {
		Set<Thread> before = workers();
		SHOWN.get(a).resume();
		settle(before);
	}

	static View pop(int id) {
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * Gives the resource the ImageView's drawable was built from, for comparing with R.drawable
	 * ids.
	 */
	static int image(Activity a, int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	static void call(int state, String number) throws Exception {
		// The shadow's call state is set before the broadcast, so a receiver that reads the
		// TelephonyManager sees the new state.
		shadowOf(tm()).setCallState(state, number);
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		idle(150);
	}

	/** Whether a ringing call from the number was blocked: the notification is posted anew. */
	static boolean blocked(String number) throws Exception {
		// Clears the notifications first, so a notification found afterwards was posted by this
		// call alone.
		nm().cancelAll();
		call(CALL_STATE_RINGING, number);
		call(CALL_STATE_IDLE, null);
		return shadowOf(nm()).getNotification("noticall", 1) != null;
	}

	/** The texts of the blocked-call notification. */
	static String notice() {
		// Inflates the notification's RemoteViews into a throwaway FrameLayout to read its texts;
		// this throws if no notification was posted.
		return texts(shadowOf(nm()).getNotification("noticall", 1).contentView.apply(app(), new FrameLayout(app())));
	}

	static ShadowSmsManager sms() { return shadowOf(SmsManager.getDefault()); }

	/** Sets the default zone so that the local time is h:m now. */
	static void at(int h, int m) {
		// Minutes since midnight UTC at the current instant.
		long utc = System.currentTimeMillis() / 60000 % 1440;
		// Wraps the difference into [-720, 720) minutes. At 10:00 UTC (600) with a target of 23:30
		// (1410): (810 + 2160) % 1440 - 720 = -630, and 600 - 630 gives 23:30 on the previous day.
		long offset = ((h * 60 + m - utc) % 1440 + 1440 + 720) % 1440 - 720;
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "T"));
	}

	@Test
	public void settingsScreenStoresItsSwitchesAndMakesItsShortcutOnce() throws Exception {
		// A SIM book entry with spaces should be stored without them, in state 6, once the SIM
		// reports ready.
		phone("INSERT INTO icc VALUES ('王五', '137 0000 0007')");
		shadowOf(tm()).setSimState(TelephonyManager.SIM_STATE_READY);
		Activity a = incoming();
		assertEquals("13700000007:6", rows());
		// The flash_call block starts out GONE.
		assertEquals("8", vis(a, flash_call));
		for (int id : new int[] { btn_layout, toggle_flash_call, toggle_flash_msg, calltiming_flash, toggle_flash1,
				toggle_flash2, toggle_flash3 })
			a.findViewById(id).performClick();
		assertEquals("00000", vis(a, flash_call, layout_time_picker, time_Layout1, setMembers_Layout, replying_Layout));
		// A TreeMap sorts the keys, so the string comparison does not depend on map order.
		assertEquals("{incoming_call_flash=true, incoming_msg_flash=true, prevent_disturb=false, repeatcall=true, timing=false, timing2=true}",
				new java.util.TreeMap<String, Object>(prefs().getAll()).toString());
		assertEquals(a.getString(R.string.incoming_repeat2), text(a, repeat_call));
		// Each row holds the view to click, then the hour and minute to set in its picker.
		int[][] pickers = { { layout_open_time, 6, 5 }, { layoutCloseTime, 23, 30 } };
		for (int[] p : pickers) {
			a.findViewById(p[0]).performClick();
			TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
			d.updateTime(p[1], p[2]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The hour is stored without a leading zero and the minute with one.
		assertEquals("6:05", prefs().getString("open_time", null));
		assertEquals("23:30", prefs().getString("timing_close_time", null));
		assertEquals(SetMembersActivity.class, open(a, setMembers_Layout).getClass());
		assertEquals(ReplyingActivity.class, open(a, replying_Layout).getClass());
		a.findViewById(btn_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Before a shortcut with this title exists, the popup shows iv_update and sending
		// broadcasts an install intent.
		a.findViewById(right).performClick();
		assertEquals(View.VISIBLE, pop(iv_update).getVisibility());
		pop(layout_send).performClick();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("来电", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// A launcher favourite with the same title makes the screen hide iv_update, show a toast
		// and send nothing.
		phone("INSERT INTO com_android_launcher3_settings VALUES ('来电')");
		shadowOf(app()).clearBroadcastIntents();
		a.findViewById(right).performClick();
		assertEquals(View.GONE, pop(iv_update).getVisibility());
		pop(layout_send).performClick();
		assertEquals("快捷方式“来电”已存在", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
		set("set_members_state", 2);
		// The shortcut's own intent reopens the screen, and that screen must show the stored mode,
		// times and switches.
		Activity b = start((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertEquals(a.getString(R.string.incoming_setmember2), text(b, setmember_text));
		assertEquals("6:05 23:30", text(b, tv_open_time) + " " + text(b, mcloseTime));
		assertEquals(R.drawable.ic_togglebtn_yes, image(b, toggle_flash_call));
		assertEquals(R.drawable.ic_togglebtn_no, image(b, toggle_flash3));
	}

	@Test
	public void ringingFlashesUntilStoppedAndSmsFlashesSixTimes() throws Exception {
		set("incoming_call_flash", true, "incoming_msg_flash", true);
		// Five ways to stop a ringing flash: volume change, home key, screen off, going off-hook
		// and going idle; the null entries stand for the two call-state changes.
		Intent[] stops = { new Intent("android.media.VOLUME_CHANGED_ACTION"),
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"), new Intent(Intent.ACTION_SCREEN_OFF), null, null };
		for (int i = 0; i < stops.length; i++) {
			call(CALL_STATE_RINGING, "13800000000");
			String seen = "";
			// The for update idles 500 ms after each sample, so the flash is sampled at 0, 500 and
			// 1000 ms and should go on, off, on.
			for (int t = 0; t < 3; t++, idle(500)) seen += Light.isOpenFlashlight + " ";
			assertEquals("true false true ", seen);
			if (stops[i] != null) app().sendBroadcast(stops[i]);
			else call(i == 3 ? CALL_STATE_OFFHOOK : CALL_STATE_IDLE, null);
			for (int t = 0; t < 3; t++, idle(500)) assertFalse(Light.isOpenFlashlight);
		}
		// Leaves the call idle, so that the SMS flash starts alone.
		call(CALL_STATE_IDLE, null);
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle(450);
		String seen = "";
		// After 450 ms the flash is sampled every 950 ms; it should show three on phases and then
		// stay off.
		for (int t = 0; t < 8; t++, idle(950)) seen += Light.isOpenFlashlight ? "+" : "-";
		assertEquals("+-+-+---", seen);
		// Once the SMS flash ends, no receiver for the volume action may remain.
		assertFalse("the message flash's listeners are gone", shadowOf(app()).hasReceiverForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")));
	}

	@Test
	public void blockedCallIsSilencedNotifiedAndAnswered() throws Exception {
		// The contact's number has spaces but still has to match the stored 13812345678 and supply
		// the name shown in the notice.
		phone("INSERT INTO com_android_contacts (data1, display_name) VALUES ('138 1234 5678', '张三')");
		add(0, null, "13812345678");
		set("prevent_disturb", false, "set_members_state", 1, "replying", false);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Vibrate mode must survive the blocked call unchanged.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(blocked("13812345678"));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertTrue(notice(), notice().matches("张三\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\t 来电\n回拨\n"));
		// With replying false an SMS goes out with the default text, since no replying_text is
		// stored.
		assertEquals("13812345678 " + BUSY, sms().getLastSentTextMessageParams().getDestinationAddress() + " "
				+ sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void memberModesAreExclusiveAndListsShowNamesLettersFirst() throws Exception {
		Activity a = incoming();
		a.findViewById(toggle_flash1).performClick();
		// Opening the members screen after toggle_flash1 stores mode 3.
		Activity m = open(a, setMembers_Layout);
		assertEquals(3, prefs().getInt("set_members_state", 0));
		String states = "";
		for (int id : new int[] { toggle_flash3, toggle_flash, toggle_flash4, toggle_flash2, toggle_flash2 }) {
			m.findViewById(id).performClick();
			states += prefs().getInt("set_members_state", -1);
		}
		// Each click stores a mode: 0, 1, 4, 2, and a second click on toggle_flash2 brings it back
		// to 0.
		assertEquals("01420", states);
		assertEquals("{set_members_all=false, set_members_black=false, set_members_contact=false, set_members_state=0, set_members_white=false}",
				new java.util.TreeMap<String, Object>(prefs().getAll()).tailMap("set_").toString());
		phone("INSERT INTO com_android_contacts (data1, display_name, sort_key) VALUES ('138 1234 5678', '张三', 'zhang 张 san 三'),"
				+ " ('+86 139-0000-1111', 'Bob', 'Bob')");
		// 13900001111 must match the contact stored as '+86 139-0000-1111' and show as Bob, while
		// 110 has no contact and shows as a number.
		add(0, null, "13812345678", "110", "13900001111");
		add(1, null, "15000000000");
		Activity list = open(m, black_Layout);
		// Opening the black list from mode 0 switches to mode 3 and says so in a toast.
		assertEquals(3, prefs().getInt("set_members_state", 0));
		assertEquals("默认屏蔽陌生号码", ShadowToast.getTextOfLatestToast());
		assertEquals("黑名单\n添加\n张三\n删除\nBob\n删除\n110\n删除\n", shows(list));
		// Every cursor the list screen took from Store must be closed by now.
		assertEquals("cursors left open", 0, Store.open);
		ListView lv = (ListView) list.findViewById(black_list);
		View bar = list.findViewById(sidrbar);
		// Touches the centre of the second of 27 equal slots on the side bar, at 1.5/27 of its
		// height, which selects list position 1.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 1.5f / 27, 0));
		assertEquals(1, lv.getSelectedItemPosition());
		// The first row is 张三 (13812345678), so that number leaves the table and the other rows
		// keep their order.
		lv.getChildAt(0).findViewById(item_delete).performClick();
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		assertEquals("110:0 13900001111:0 15000000000:1", rows());
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void addPopupOpensEachSourceAndMovesOnlyWhenConfirmed() throws Exception {
		phone("INSERT INTO com_android_contacts (data1, display_name, sort_key) VALUES ('138 1234 5678', '张三', 'zhang 张 san 三'), ('10086', '移动', 'yi 移 dong 动'), ('139 0000 0009', NULL, 'zzz')",
				"INSERT INTO call_log VALUES ('13812345678', '张三', 1, 1700000000000), ('+8615000000001', NULL, 3, 1700000100000), ('13812345678', '张三', 2, 1)",
				"INSERT INTO sms (address, body, date, type) VALUES ('18000000002', 'hi', 1700000000000, 1), ('15000000003', 'out', 1700000002000, 2)");
		// Puts 15000000001 on the white list, so the call-log entry +8615000000001 conflicts with
		// another list.
		add(1, null, "15000000001");
		// A fixed zone keeps the times shown in the call-log and SMS lists the same on every host.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		Activity list = show(new Intent(app(), SetBlackMembersActivity.class).putExtra("state", 0));
		// One expected screen text per source; null skips the check on the second call-log visit.
		String[] shown = { "从通话记录添加\n确定\n+8615000000001\n[11/15] [06:15]\n张三\n[11/15] [06:13]\n", "从短信添加\n确定\n18000000002\n[11/15] [06:13]\nhi\n",
				"从通讯录添加\n确定\n移动\n10086\n张三\n138 1234 5678\n139 0000 0009\n", null, "手动添加\n确定\n支持号码段：如果想拦截138开头的所有号码，请输入138*\n" };
		// The call log is visited twice, once to decline the move and once to accept it.
		int[] sources = { addfrom_call, addfrom_message, addfrom_contact, addfrom_call, addfrom_manual };
		for (int i = 0; i < sources.length; i++) {
			list.findViewById(right).performClick();
			Activity add = open(list, pop(sources[i]));
			if (shown[i] != null) assertEquals(shown[i], shows(add));
			ListView lv = (ListView) add.findViewById(add_list);
			// Builds position 2 from the view of position 0: the contact without a name must show
			// only its number, with no name left over from the reused row.
			if (i == 2) assertEquals("139 0000 0009\n", texts(lv.getAdapter().getView(2, lv.getAdapter().getView(0, null, lv), lv)));
			// Manual entry types a segment; the other sources pick their first row, and the first
			// call-log visit also picks the second.
			if (i == 4) ((EditText) add.findViewById(add_num)).setText("138*");
			else lv.getChildAt(0).performClick();
			if (i == 0) lv.getChildAt(1).performClick();
			add.findViewById(right).performClick();
			// Both call-log visits pick 15000000001, which is already on the white list, so a move
			// dialog appears; the first is declined and the second accepted.
			if (i == 0 || i == 3) {
				AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
				assertEquals("您有1条记录已存在于其他名单中，是否需要转移到本名单？", shadowOf(d).getMessage().toString());
				d.getButton(i == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
				idle(100);
			}
			// Only the contacts screen shows the side bar.
			assertEquals(i == 2 ? "0" : "8", vis(add, sidrbar));
			assertTrue(add.isFinishing());
			// After declining, only the new number is added and 15000000001 stays white.
			if (i == 0) assertEquals("15000000001:1 13812345678:0", rows());
			back(list);
		}
		// Accepting changed the existing row's state in place. The SMS list offers only the
		// received message (type 1), and the contact picked first is 10086.
		assertEquals("15000000001:0 13812345678:0 18000000002:0 10086:0 138*:0", rows());
		assertEquals("中国电信", DatabaseUtils.stringForQuery(db(), "SELECT mail FROM incoming_call WHERE phonenumber='18000000002'", null));
		// The delete labels are dropped to compare just the order of the entries.
		assertEquals("黑名单\n添加\n移动\n张三\n138*\n15000000001\n18000000002\n", shows(list).replace("删除\n", ""));
	}

	@Test
	public void manualEntryChecksLengthAndFormat() throws Exception {
		// num 3 opens manual entry, and state 1 gives it the white-list wording.
		Activity add = show(new Intent(app(), IncomingAddActivity.class).putExtra("num", 3).putExtra("state", 1));
		assertEquals("手动添加\n确定\n支持号码段：如果想放行138开头的所有号码，请输入138*\n", shows(add));
		String toasts = "";
		for (String s : new String[] { "", "13", "13*", "1*38", "+86 139-0000*" }) {
			// Reset before each try, so a null means the attempt showed no toast.
			ShadowToast.reset();
			((EditText) add.findViewById(add_num)).setText(s);
			add.findViewById(right).performClick();
			toasts += ShadowToast.getTextOfLatestToast() + "|";
		}
		// Empty, "13", too short "13*", misplaced '*' and a valid segment give the five results in
		// turn; the last is stored and the screen finishes.
		assertEquals("请输入号码|null|请输入3位以上|请输入正确的格式|已完成1条记录添加|", toasts);
		// "+86", spaces and dashes are removed before storing, leaving 1390000*.
		assertEquals("1390000*:1", rows());
		assertTrue(add.isFinishing());
	}

	@Test
	public void replyScreenStoresTextAndSwitchAndABlankTextStoresTheDefault() throws Exception {
		Activity a = incoming();
		a.findViewById(toggle_flash1).performClick();
		Activity r = open(a, replying_Layout);
		assertEquals(R.drawable.ic_togglebtn_no, image(r, toggle_flash));
		r.findViewById(toggle_flash).performClick();
		// Clicking stores replying as false while the switch shows ic_togglebtn_yes.
		assertFalse(prefs().getBoolean("replying", true));
		assertEquals(R.drawable.ic_togglebtn_yes, image(r, toggle_flash));
		for (String s : new String[] { "开会中，稍后回电", "  " }) {
			((EditText) r.findViewById(replying_content)).setText(s);
			// Pausing and then resuming the screen is what stores the text.
			SHOWN.get(r).pause();
			back(r);
		}
		// The counter reflects the two spaces still in the field, while the stored text fell back
		// to BUSY.
		assertEquals("2/30", text(r, replying_count));
		assertEquals(BUSY, prefs().getString("replying_text", null));
	}

	@Test
	public void replySplitsPast70CharactersAndGoesOncePerThreeMinutes() throws Exception {
		String text = "";
		while (text.length() < 80) text += "我正在开会，";
		// the phone's SMS subscription, which the host lacks (divideMessage asks for it)
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		set("prevent_disturb", false, "set_members_state", 4, "replying", false, "repeatcall", true, "replying_text", text);
		assertTrue(blocked("13800000000"));
		List<String> parts = SmsManager.getDefault().divideMessage(text);
		assertEquals(2, parts.size());
		// The reply is sent in parts, and the last one sent is the second part.
		assertEquals(parts.get(1), sms().getLastSentTextMessageParams().getText());
		sms().clearLastSentTextMessageParams();
		assertTrue(blocked("13800000000"));
		// A second blocked call within three minutes sends no reply.
		assertNull(sms().getLastSentTextMessageParams());
		// Pushing msgtime 181 s back, past three minutes, lets a reply go out again, now with the
		// new text.
		db().execSQL("UPDATE incoming_call SET msgtime=?", new Object[] { System.currentTimeMillis() - 181000 });
		set("replying_text", "稍后回电");
		assertTrue(blocked("13800000000"));
		assertEquals("稍后回电", sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void checkIncomingJudgesEachStateByRowAndSegment() throws Exception {
		String[] stored = { "13800000000", "13900000000", "13700000000", "13600000000", "186*", "159*" };
		int[] states = { 0, 1, 5, 6, 0, 1 };
		for (int i = 0; i < stored.length; i++) add(states[i], null, stored[i]);
		String got = "";
		for (int state = 0; state < 4; state++, got += " ")
			for (String n : new String[] { "13800000000", "13900000000", "13700000000", "13600000000", "15000000000", "18612345678", "15912345678" })
				got += utils().CheckIncoming(n, n, state, false, app()) ? "T" : "F";
		assertEquals("TFFFFTT FTFFFTT TTTFTTT TTTTTTT ", got);
		// Numbers checked but not stored are added in state 5, even those that match a segment.
		assertEquals("13800000000:0 13900000000:1 13700000000:5 13600000000:6 186*:0 159*:1 15000000000:5 18612345678:5 15912345678:5", rows());
	}

	@Test
	public void numbersAreStoredInOneFormAndFoundAgainInIt() throws Exception {
		add(0, null, "+86 138-1234-5678", "0571-8888 1234", "+1 650 555 0000", "186*", "+8613812345678");
		// "+86" and separators are removed, while the +1 number keeps its country digits; the last
		// number is the first one in another form, so it is rejected with a toast.
		assertEquals("13812345678:0 057188881234:0 16505550000:0 186*:0", rows());
		assertEquals("+8613812345678已在黑名单中", ShadowToast.getTextOfLatestToast());
		add(5, null, "13700000000");
		// Adding an existing stranger number to the black list changes that row's state rather
		// than adding a row.
		add(0, null, "137-0000-0000");
		assertEquals("13812345678:0 057188881234:0 16505550000:0 186*:0 13700000000:0", rows());
		// Both lookups must find the row by its stored form.
		for (Cursor c : new Cursor[] { utils().getName("13700000000"), utils().getMsgTime("13700000000") }) {
			assertTrue(c.moveToFirst());
			c.close();
		}
	}

	@Test
	public void eachMemberModeBlocksItsOwnCalls() throws Exception {
		// The contact's formatted number must match 13710086000.
		phone("INSERT INTO com_android_contacts (data1, display_name) VALUES ('+86 137-1008-6000', '友')");
		add(0, "李四", "13800000000");
		add(1, null, "13900000000");
		add(0, null, "186*");
		set("prevent_disturb", false, "repeatcall", true);
		String got = "";
		for (int mode : new int[] { 1, 2, 3, 4, 0 }) {
			set("set_members_state", mode);
			for (String n : new String[] { "13800000000", "13900000000", "13710086000", "18600000001", "15000000000", "10086" })
				got += blocked(n) ? "x" : "-";
			got += " ";
		}
		assertEquals("x--x-- x-x-xx xx-xxx xxxxxx xx-xxx ", got);
		// After the loop mode 3 is stored, although 0 was set last, and mode 0's row matches mode
		// 3's.
		assertEquals(3, prefs().getInt("set_members_state", 0));
		assertTrue(blocked("13800000000"));
		// The notice uses the name given at add() and a different last line than when a reply is
		// sent.
		assertTrue(notice(), notice().matches("李四\n.*\n回短信\n"));
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void repeatCallWithinThreeMinutesGetsThroughInEveryMode() throws Exception {
		// Sets up the empty provider tables without adding rows.
		phone();
		add(0, null, "13800000000");
		set("prevent_disturb", false);
		for (int mode = 1; mode <= 4; mode++) {
			set("set_members_state", mode);
			// 181 s since the last call is past the three-minute window, so the call is blocked
			// and an immediate second one gets through.
			db().execSQL("UPDATE incoming_call SET calltime=?", new Object[] { System.currentTimeMillis() - 181000 });
			assertTrue(blocked("13800000000"));
			assertFalse(blocked("13800000000"));
			// 170 s is inside the window, so the call gets through.
			db().execSQL("UPDATE incoming_call SET calltime=?", new Object[] { System.currentTimeMillis() - 170000 });
			assertFalse(blocked("13800000000"));
		}
	}

	@Test
	public void timeWindowsCrossMidnightAndEndAtTheirCloseTime() throws Exception {
		set("incoming_msg_flash", true, "timing2", true);
		// Each row gives the open and close times, then the local times to test; 20:00 to 7:00
		// crosses midnight, and 8:00 to 8:00 is tested at 3:00.
		String[][] windows = { { "20:00", "7:00", "23:30", "3:00", "20:00", "7:00", "12:00" }, { "8:00", "18:00", "12:00", "19:00", "8:00", "18:00" },
				{ "8:00", "8:00", "3:00" } };
		String got = "";
		for (String[] w : windows) {
			set("open_time", w[0], "close_time", w[1]);
			for (int i = 2; i < w.length; i++) {
				String[] hm = w[i].split(":");
				at(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
				app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
				idle(150);
				// Samples at 150 ms and again 950 ms later, so an on phase at either sample
				// counts.
				boolean on = Light.isOpenFlashlight;
				idle(950);
				got += on || Light.isOpenFlashlight ? "+" : "-";
				// Screen off stops any flash, so the next time starts dark.
				app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
				idle(100);
			}
			got += " ";
		}
		// A window includes its open time and excludes its close time, and equal open and close
		// times cover 3:00.
		assertEquals("+++-- +-+- + ", got);
		set("prevent_disturb", false, "set_members_state", 4, "repeatcall", true, "timing", false, "timing_open_time", "22:00", "timing_close_time", "6:00");
		at(23, 0);
		assertTrue(blocked("13800000000"));
		at(12, 0);
		assertFalse(blocked("13800000000"));
	}
}
