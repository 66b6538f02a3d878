/*
 * Screen that collects phone numbers for the list selected by the state extra, taken from the call
 * log, the SMS inbox, the contacts or typed by hand, and passes them to insertContact. The num
 * extra picks the source: a content-provider query runs on the UI thread, then a worker thread
 * turns its rows into models in mList2 and posts message 2. The handler copies mList2 into mList,
 * the list the adapter shows, then attaches the scroll and sidebar listeners and drops duplicate
 * numbers. The right title button sends mList and state to insertContact; the flags only and out
 * are shared between the UI and worker threads.
 */
package com.telnono.flashlight.ui.find;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony.Sms;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.IncomingCallModel;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.util.AssetsDatabaseManager;
import com.telnono.flashlight.util.CharacterParser;
import com.telnono.flashlight.util.ObjectFactory;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class IncomingAddActivity extends ShareTitleActivity implements View.OnClickListener {

    /**
     * Views are looked up in initView; initData and the handler use them afterwards, so initView
     * has to run before initData.
     */
    private ListView mListView;
    private TextView mTextView;
    private EditText mEditText;
    private IncomingAdapter mAdapter;
    private LinearLayout mLayout;
    private FrameLayout mAddLayout;
    private LinearLayout mAddLayout2;
    /**
     * The same instance is given to the adapter and to insertContact, so every add or remove here
     * must be followed by notifyDataSetChanged for the list view to match.
     */
    private List<IncomingCallModel> mList;
    /**
     * Staging list written only by the worker thread and read by the handler after message 2
     * arrives, so the worker never touches the adapter's list.
     */
    private List<IncomingCallModel> mList2;
    private AdapterView.OnItemClickListener mClickListener;
    private ContentResolver cResolver;
    /**
     * Source selector from the num extra: 0 call log, 1 SMS, 2 contacts, 3 manual entry; any other
     * value shows the list layout without loading anything.
     */
    private int number;
    private SideBar mSideBar;
    private SQLiteDatabase sqliteDB;
    private CharacterParser mCharacterParser;
    private final int maxnum = 5000;
    private Pattern patternCm;
    private Pattern patternCu;
    private Pattern patternCt;
    private Pattern patternCd;
    private final String PATTERN_CM = "^1(3[4-9]|5[012789]|8[78])\\d{8}$";
    private final String PATTERN_CU = "^1(3[0-2]|5[56]|8[56])\\d{8}$";
    private final String PATTERN_CT = "^1([35]3|8[09])\\d{8}$";
    private final String PATTERN_CD = "^1[35]3\\d{8}$";
    private int state;
    /**
     * Set to false while a loader thread runs and reset by the handler, so a second run of the
     * same loader does nothing until the first has reported back.
     */
    private boolean only = true;
    private List<IncomingCallModel> mList3;
    /**
     * Set in onPause; while it is true a running loader keeps moving the cursor to the end but
     * builds no models, so rows read after the pause are skipped.
     */
    private boolean out = false;
    private boolean check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_add);
    }

    @Override
    protected void initView() {
        mTextView = (TextView) findViewById(R.id.text_selfadd);
        mLayout = (LinearLayout) findViewById(R.id.black_loadingfailure);
        mAddLayout = (FrameLayout) findViewById(R.id.add_layout);
        mAddLayout2 = (LinearLayout) findViewById(R.id.add_layout2);
        mListView = (ListView) findViewById(R.id.add_list);
        mEditText = (EditText) findViewById(R.id.add_num);
        mSideBar = (SideBar) findViewById(R.id.sidrbar);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.right).setOnClickListener(this);
        // 获取点击事件
        mClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            }
        };

        if (mClickListener != null) {
            mListView.setOnItemClickListener(mClickListener);
        }
    }

    @Override
    protected void initData() {
        mCharacterParser = CharacterParser.getInstance();
        AssetsDatabaseManager.initManager(getApplicationContext());
        AssetsDatabaseManager mg = AssetsDatabaseManager.getAssetsDatabaseManager();
        sqliteDB = mg.getDatabase("number_location.zip");
        patternCm = Pattern.compile(PATTERN_CM);
        patternCu = Pattern.compile(PATTERN_CU);
        patternCt = Pattern.compile(PATTERN_CT);
        patternCd = Pattern.compile(PATTERN_CD);
        cResolver = getContentResolver();
        mList = new ArrayList<>();
        mList2 = new ArrayList<>();
        mList3 = new ArrayList<>();
        // getExtras() must be non-null and carry "num" and "state"; a missing key reads as 0,
        // which selects the call log and state 0.
        number = this.getIntent().getExtras().getInt("num");
        state = this.getIntent().getExtras().getInt("state");
        this.setTitleBackground(R.drawable.ic_find_title_bg);
        this.setTitleBackBtn(R.drawable.button_back_bg);
        this.setTitleNameColor(getResources().getColor(R.color.find_title));
        // Passes state shifted by 2, so the adapter receives 2 or 3 rather than 0 or 1.
        mAdapter = new IncomingAdapter(this, mList, number, state + 2, mSideBar);// 0表示拦截,1表示放行
        mListView.setAdapter(mAdapter);

        // Manual entry hides the list layout and shows the input layout; the hint text changes
        // with state but both examples use the 138* prefix form.
        if (number == 3) {
            this.setTitleName("手动添加");
            mAddLayout.setVisibility(View.GONE);
            mAddLayout2.setVisibility(View.VISIBLE);
            if (state == 0) {
                mTextView.setText("支持号码段：如果想拦截138开头的所有号码，请输入138*");
            } else {
                mTextView.setText("支持号码段：如果想放行138开头的所有号码，请输入138*");
            }
        } else {
            mAddLayout.setVisibility(View.VISIBLE);
            mAddLayout2.setVisibility(View.GONE);
            // 根据传递过来的参数，从不同的地方添加号码
            if (number == 0) {
                this.setTitleName("从通话记录添加");
                addFromCall();
            } else if (number == 1) {
                this.setTitleName("从短信添加");
                addFromMessage();
            } else if (number == 2) {
                this.setTitleName("从通讯录添加");
                addFromCotact();
            }
        }
    }

    private void addFromCotact() {
        try {

            // A SecurityException from a missing contacts permission is thrown here on the UI
            // thread and leads to the toast in the outer catch; if the query returns null, the
            // first moveToNext in the worker throws, is caught, and the empty result shows the
            // failure layout.
            Cursor cursor = cResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
                    {
                            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone._ID,ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
                            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY},
                    null, null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
            // The cursor is read on a separate thread; the only results it hands back are mList2
            // and message 2.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (only) {
                        only = false;
                        String name = "";
                        out = false;
                        try {
                            while (true) {
                                try {
                                    // The cap is tested before each row is added, so at most 35001
                                    // contacts are collected, for example the loop breaks once
                                    // size reaches 35001.
                                    if (!cursor.moveToNext() || mList2.size() > 35000) {
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.e("IncomingAdd", "获取联系人出错");
                                    break;
                                }
                                // 单条记录出错时跳过该条，继续读取
                                try {
                                    if (!out) {
                                        IncomingCallModel mCallModel = new IncomingCallModel();
                                        // Column indexes follow the projection order: 0 number, 1
                                        // display name, 2 _ID, 3 last time contacted, 4 sort key.
                                        mCallModel.thread_id =cursor.getString(2);
                                        mCallModel.name =cursor.getString(1);
                                        name =cursor.getString(1);
                                        mCallModel.phonenumber =cursor.getString(0);
                                        mCallModel.contactphone =cursor.getString(0);
                                        mCallModel.callTime = cursor.getString(3);
                                        if(name!=null&&!"".equals(name)){
                                            // The sort key is reduced to its ASCII letters, so a
                                            // key such as "Li 李 Ming 明" yields "LiMing"; if no
                                            // letters remain, the name is converted with getSort
                                            // instead.
                                            String  sort = cursor.getString(cursor.getColumnIndex("sort_key"));
                                            StringBuilder ms = new StringBuilder();
                                            for (int ii = 0; ii < sort.length(); ii++) {
                                                char c = sort.charAt(ii);
                                                if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                                                    ms.append(c);
                                                }
                                            }
                                            if (ms.toString().length() != 0) {
                                                mCallModel.sort = ms.toString();
                                            } else {
                                                if (name != null && !"".equals(name)) {
                                                    mCallModel.sort = getSort(name);
                                                } else {
                                                    mCallModel.sort = mCallModel.phonenumber.replace("+86", "");
                                                }
                                            }
                                        }else {
                                            // Contacts without a display name sort by their raw
                                            // number.
                                            mCallModel.sort = mCallModel.phonenumber;
                                        }
                                        mCallModel.st = 0;
                                        mList2.add(mCallModel);
                                    }
                                } catch (Exception e) {
                                    Log.e("IncomingAdd", "获取联系人出错" + name);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start();

        } catch (Exception e) {
            Toast.makeText(this, "请在应用权限设置中给予相应的权限，再尝试从联系人添加", Toast.LENGTH_SHORT).show();
        }
    }

    private void addFromMessage() {

        try {

            // The selection string closes the provider's WHERE clause and appends a GROUP BY on
            // the address, so only one row per address comes back; a missing SMS permission
            // surfaces as the toast below.
            Cursor cursor = cResolver.query(Sms.CONTENT_URI, new String[]
                    {
                            "distinct " + Sms.ADDRESS, Sms.PERSON, Sms._ID, Sms.BODY, Sms.DATE, Sms.TYPE},
                    "1=1" + ") group by (" + Sms.ADDRESS,
                    null, Sms.DEFAULT_SORT_ORDER);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (only) {
                        only = false;
                        String name = "";
                        out = false;
                        try {
                            while (true) {
                                try {
                                    if (!cursor.moveToNext() || mList2.size() > 35000) {
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.e("IncomingAdd", "获取短信出错");
                                    break;
                                }
                                // 单条记录出错时跳过该条，继续读取
                                try {
                                    if (!out) {
                                        IncomingCallModel mCallModel = new IncomingCallModel();
                                        // Index 3 is the body column, so thread_id and msg_snippet
                                        // both receive the message text.
                                        mCallModel.thread_id = cursor.getString(3);
                                        // For SMS the variable name holds the address, so sorting
                                        // below runs the number through getSort unless the address
                                        // is empty.
                                        name = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
                                        mCallModel.name = cursor.getString(cursor.getColumnIndex(Sms.PERSON));
                                        mCallModel.phonenumber = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
                                        mCallModel.contactphone = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
                                        // Patterns are tried in order and the first match sets the
                                        // carrier label; for example "13812345678" has 38 after
                                        // the leading 1 and matches the first. A "+86" prefix
                                        // fails every anchored pattern, so mail stays unset.
                                        if (mCallModel.phonenumber != null) {
                                            Matcher matcherCm = patternCm.matcher(mCallModel.phonenumber);
                                            Matcher matcherCu = patternCu.matcher(mCallModel.phonenumber);
                                            Matcher matcherCt = patternCt.matcher(mCallModel.phonenumber);
                                            Matcher matcherCd = patternCd.matcher(mCallModel.phonenumber);
                                            if (matcherCm.matches()) {
                                                mCallModel.mail = "中国移动";
                                            } else if (matcherCu.matches()) {
                                                mCallModel.mail = "中国联通";
                                            } else if (matcherCt.matches()) {
                                                mCallModel.mail = "中国电信";
                                            } else if (matcherCd.matches()) {
                                                mCallModel.mail = "CDMA";
                                            }
                                        }
                                        mCallModel.msg_snippet = cursor.getString(3);
                                        mCallModel.msg_type = cursor.getString(5);
                                        SimpleDateFormat sfd = new SimpleDateFormat("[MM/dd] [HH:mm]");
                                        // DATE is epoch milliseconds stored as text; it is parsed
                                        // into a java.sql.Date and formatted as bracketed
                                        // month/day and hour:minute for display, while the raw
                                        // string is kept in callTime.
                                        mCallModel.date = new Date(Long.parseLong(cursor.getString(4)));
                                        mCallModel.lasttime = (sfd.format(mCallModel.date));
                                        mCallModel.callTime = cursor.getString(4);
                                        if (name != null && !"".equals(name)) {
                                            mCallModel.sort = getSort(name);
                                        } else {
                                            mCallModel.sort = mCallModel.phonenumber.replace("+86", "");
                                        }
                                        mCallModel.st = 0;
                                        // Only type "1", the inbox type in Telephony.Sms, is kept,
                                        // so numbers that appear only in sent messages are not
                                        // offered.
                                        if (mCallModel.msg_type.equals("1")) {
                                            mList2.add(mCallModel);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("IncomingAdd", "获取短信出错" + name);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start();
        } catch (Exception e) {
            Toast.makeText(this, "请在应用权限设置中给予相应的权限，再尝试从短信添加", Toast.LENGTH_SHORT).show();
        }
    }

    private void addFromCall() {
        try {

            Cursor cursor = cResolver.query(CallLog.Calls.CONTENT_URI, new String[]
                    {
                            CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE},
                    null, null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (only) {
                        only = false;
                        out = false;
                        String name = "";
                        try {
                            while (true) {
                                try {
                                    // The call log has a lower cap than the other sources: at most
                                    // 5001 entries are read.
                                    if (!cursor.moveToNext() || mList2.size() > 5000) {
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.e("IncomingAdd", "获取通话记录出错");
                                    break;
                                }
                                // 单条记录出错时跳过该条，继续读取
                                try {
                                    if (!out) {
                                        IncomingCallModel mCallModel = new IncomingCallModel();
                                        mCallModel.phonenumber = cursor.getString(0);
                                        mCallModel.contactphone = cursor.getString(0);
                                        name = cursor.getString(1);
                                        mCallModel.name =name;
                                        // TYPE is kept as the raw integer from CallLog.Calls.
                                        mCallModel.type = cursor.getInt(2);
                                        SimpleDateFormat sfd = new SimpleDateFormat("[MM/dd] [HH:mm]");
                                        mCallModel.date = new Date(Long.parseLong(cursor.getString(3)));
                                        mCallModel.lasttime = (sfd.format(mCallModel.date));
                                        mCallModel.callTime = cursor.getString(3);
                                        if (name != null && !"".equals(name)) {
                                            mCallModel.sort = getSort(name);
                                        } else {
                                            // Calls without a cached name sort by number with a
                                            // leading "+86" removed, for example "+8613812345678"
                                            // sorts as "13812345678".
                                            mCallModel.sort = mCallModel.phonenumber.replace("+86", "");
                                        }
                                        mCallModel.st = 0;
                                        mList2.add(mCallModel);
                                    }
                                } catch (Exception e) {
                                    Log.e("IncomingAdd", "获取通话记录出错" + name);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start();
        } catch (Exception e) {
            Toast.makeText(this, "请在应用权限设置中给予相应的权限，再尝试从通话记录添加", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void clearMemory() {

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.right: {
                // Manual input rules: fewer than 3 characters does nothing; with a '*' the text
                // must be longer than 3 and end with '*'; without one any 3 or more characters are
                // accepted. For example "138*" is accepted, "13*" gets the length toast and "1*38"
                // the format toast.
                if (number == 3) {
                    String s = mEditText.getText().toString();
                    if (s != null && !"".equals(s)) {
                        char c = s.charAt(s.length() - 1);
                        if (s.length() >= 3) {
                            if (s.contains("*")) {
                                if (s.length() > 3) {
                                    if (c == '*') {
                                        IncomingCallModel mCallModel = new IncomingCallModel();
                                        mCallModel.phonenumber = s;
                                        mCallModel.st = 1;
                                        // "+86" is removed before any remaining "+", so
                                        // "+8613812345678" becomes "13812345678"; the unchanged
                                        // text stays in phonenumber.
                                        String s2 = s.replace("+86", "").replace("+", "");
                                        mCallModel.sort = s2;
                                        // Display grouping by length: 11 as 3-4-4 ("13812345678"
                                        // becomes "138 1234 5678"), 8 as 4-4, 10 as 3-3-4; other
                                        // lengths, such as "138*", leave contactphone unset.
                                        if (s2.length() == 11) {
                                            mCallModel.contactphone = s2.substring(0, 3) + " " + s2.substring(3, 7)
                                                    + " "
                                                    + s2.substring(7, 11);
                                        } else if (s2.length() == 8) {
                                            mCallModel.contactphone = s2.substring(0, 4) + " " + s2.substring(4, 8);
                                        } else if (s2.length() == 10) {
                                            mCallModel.contactphone = s2.substring(0, 3) + " " + s2.substring(3, 6)
                                                    + " " + s2.substring(6, 10);
                                        }
                                        // Each accepted entry is appended to mList with st 1 and
                                        // the whole list is passed to insertContact.
                                        mList.add(mCallModel);
                                        ObjectFactory.getInstance().getIncomingUtils(this).insertContact(mList, state, this, true);
                                    } else {
                                        Toast.makeText(this, "请输入正确的格式", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(this, "请输入3位以上", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                IncomingCallModel mCallModel = new IncomingCallModel();
                                mCallModel.phonenumber = s;
                                mCallModel.st = 1;
                                String s2 = s.replace("+86", "").replace("+", "");
                                mCallModel.contactphone = s2;
                                mCallModel.sort = s2;
                                mList.add(mCallModel);
                                ObjectFactory.getInstance().getIncomingUtils(this).insertContact(mList, state, this, true);
                            }
                        }
                    } else {
                        Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For the loaded sources nothing is inserted until at least one row has st 1;
                    // the positive button only closes the dialog so the user can keep choosing,
                    // the negative one also closes the screen.
                    if (checkNull()) {
                        new AlertDialog.Builder(IncomingAddActivity.this).setMessage("请选择一个号码哟！").setTitle("提示")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        dialog.cancel();
                                        IncomingAddActivity.this.finish();
                                    }
                                }).show();
                    } else {

                        ObjectFactory.getInstance().getIncomingUtils(this).insertContact(mList, state, this, true);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true when no row of mList has st equal to 1, including when the list is empty; rows
     * built by the loaders start at 0, so the dialog appears until some row's st becomes 1.
     */
    private boolean checkNull() {
        boolean mb = true;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).st == 1) {
                mb = false;
                break;
            }
        }
        return mb;
    }

    /**
     * Expects a number starting with 0: a second digit of 1 or 2 gives a two-digit area code,
     * otherwise three digits, for example "01012345678" gives "10" and "07551234567" gives "755".
     * Inputs shorter than 4 characters throw StringIndexOutOfBoundsException.
     */
    public String getAreaCodePrefix(String phoneNum) {

        if (phoneNum.charAt(1) == '1' || phoneNum.charAt(1) == '2') {
            // 区号为2位
            return phoneNum.substring(1, 3);
        } else {
            // 区号为3位
            return phoneNum.substring(1, 4);
        }
    }

    /**
     * Returns the first three characters, for example "138" from "13812345678"; inputs shorter
     * than 3 characters throw.
     */
    public String getMobilePrefix(String phoneNum) {

        return phoneNum.substring(0, 3);
    }

    /**
     * Returns characters 3 to 6, for example "1234" from "13812345678"; the input needs at least 7
     * characters.
     */
    public String getCenterNumber(String phoneNum) {
        return phoneNum.substring(3, 7);
    }

    /**
     * null and empty input both return false instead of throwing.
     */
    public boolean isZeroStarted(String num) {
        if (null == num || num.isEmpty())
            return false;
        return num.charAt(0) == '0';
    }

    /**
     * null and empty input both count as length 0.
     */
    public int getNumLength(String num) {
        if (null == num || num.isEmpty())
            return 0;
        return num.length();
    }

    /**
     * Only installed by the handler when the list is non-empty and the source is not manual entry.
     */
    protected void initOtherListener() {
        // listView的滚动事件
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                // The adapter is told the first visible row on every scroll callback.
                mAdapter.firstItem(firstVisibleItem);
            }
        });
        // 添加触摸字母监听器，滚动listview
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(final String s) {
                // Only the first character of the touched letter is used; a position of -1 means
                // the adapter has no entry for it and the list is not moved.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });
    }

    /**
     * 去除列表中号码重复的项
     */
    protected void checkR() {
        // Keeps the first occurrence of each number: j walks from the end down to i+1, so removing
        // index j never shifts an index not yet checked. For example A,B,A,A becomes A,B. Every
        // item reached as index i needs a non-null phonenumber or equals throws.
        for (int i = 0; i < mList.size(); i++) {
            for (int j = (mList.size() - 1); j > i; j--) {
                if (mList.get(j).phonenumber.equals(mList.get(i).phonenumber)) {
                    mList.remove(j);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created on the main thread with the no-argument constructor, so handleMessage runs on that
     * looper and mList is only changed on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 2: {
                    // An empty result shows the failure layout instead of the list; the sidebar is
                    // shown only for contacts, the one source sorted by the provider's sort key.
                    if (mList2.size() != 0) {
                        mAddLayout.setVisibility(View.VISIBLE);
                        mLayout.setVisibility(View.GONE);
                        if (number == 2) {
                            mSideBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mAddLayout.setVisibility(View.GONE);
                        mLayout.setVisibility(View.VISIBLE);
                    }
                    // mList2 is never cleared here, so its contents are appended to whatever mList
                    // already holds; checkR then removes any repeated numbers.
                    for (int i = 0; i < mList2.size(); i++) {
                        mList.add(mList2.get(i));
                        mAdapter.notifyDataSetChanged();
                    }
                    if (mList.size() != 0) {
                        if (number != 3) {
                            initOtherListener();
                        }
                    }
                    // Resetting only lets a later load start; it runs after the copy so a new
                    // worker cannot refill mList2 while it is being read.
                    only = true;
                    check = true;
                    checkR();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Builds a sort string one character at a time: pinyin4j returns tone-marked readings such as
     * "li3" and the final tone digit is dropped, and the first reading is used for characters with
     * several. For characters with no reading, such as digits or Latin letters, the array is null,
     * indexing it throws, and CharacterParser.getSelling supplies the text. For example "李明" gives
     * "liming", which ifSort turns into "LIMING".
     */
    protected String getSort(String s) {
        StringBuilder ms = new StringBuilder();
        for (int ii = 0; ii < s.length(); ii++) {
            String mm = "";
            try {
                mm = PinyinHelper.toHanyuPinyinStringArray(s.charAt(ii))[0];
                ms.append(mm.substring(0, mm.length() - 1));
            } catch (Exception e) {
                mm = mCharacterParser.getSelling(s.substring(ii,ii + 1));
                ms.append(mm);
            }
        }
        return ifSort(ms.toString());
    }


    /**
     * Upper-cases only strings made entirely of ASCII letters, so "liming" becomes "LIMING" while
     * "138abc" or an empty string is returned unchanged.
     */
    protected String ifSort(String s){
        if(s.matches("^[A-Za-z]+$")){
            s = s.toUpperCase();
        }
        return s;
    }

    @Override
    protected void onPause() {
        // A loader still reading the cursor stops building models from here on but still finishes
        // the loop and posts message 2.
        out = true;
        check =false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
