/*
 * Shows one stored caller list, the black list when the "state" extra is 0 and the white list
 * otherwise, as a scrollable list with a letter side bar and an add popup. Loading runs in two
 * stages. getList queries the stored entries on a worker thread and posts message 2. The handler
 * then runs getName on its own thread; getName looks each number up in the phone's contacts, fills
 * in name and sort, saves the sort back and posts message 0. Message 0 splits the entries into
 * letter-led and digit-led groups and appends the digit group after the letter group in the list
 * the adapter shows. The flag first lets initData do the initial load and makes later onResume
 * calls clear the lists and reload.
 */
package com.telnono.flashlight.ui.find;

import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.IncomingCallModel;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.util.CharacterParser;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SetBlackMembersActivity extends ShareTitleActivity implements
        View.OnClickListener {
    /**
     * Read from the intent in initView; it chooses the popup title, the page title and which
     * stored list queryIncomingCallModels returns.
     */
    private int state; // [0,1] = [黑名单,白名单]
    /**
     * Screen size in pixels, written in initData; being static, it holds the size measured by the
     * most recently created instance.
     */
    public static int width = 0;
    public static int height = 0;
    private CharacterParser mCharacterParser;
    private ListView mListView;
    private LinearLayout mLayout;
    private FrameLayout mLayout2;
    /**
     * Handed to the adapter in initData; after a load it holds the letter-led entries followed by
     * the digit-led ones.
     */
    private List<IncomingCallModel> mList;// 字母开头的
    /**
     * Assigned on the worker thread in getList and only read on the handler's thread after message
     * 2 arrives; it stays null if the query returned null.
     */
    private List<IncomingCallModel> mList2;// 全部
    private List<IncomingCallModel> mList3;// 数字开头的
    private IncomingAdapter mAdapter;
    private SideBar mSideBar;

    private PopupWindow mPopupWindow;
    /**
     * first stays true until message 2 or 0 is handled, so onResume skips a reload on the initial
     * start; check is cleared by message 1 and by onPause.
     */
    private boolean first = true,check = false;
    private WindowManager.LayoutParams lParams;
    private Thread thread;
    /**
     * Digit groups of the number most recently split in getName; notFind reads them to build the
     * sort text, so getName resets them before each split.
     */
    private String subnumber1;
    private String subnumber2;
    private String subnumber3;
    /**
     * Bound to the thread that creates the activity, so all list and view changes happen there:
     * message 2 follows the raw query, message 0 follows the name lookup and message 1 switches to
     * the empty layout.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the empty layout in place of the list and clears check.
                case 1:
                    mLayout2.setVisibility(View.GONE);
                    mLayout.setVisibility(View.VISIBLE);
                    check = false;
                    break;
                // Entries whose sort starts with a digit go to mList3 and the others go straight
                // to mList; for sorts "Li", "138 1234 5678" and "Wang", mList ends as Li, Wang,
                // then "138 1234 5678" after the second loop.
                case 0:
                    if (mList2 != null) {
                        if (mList2.size() != 0) {
                            mLayout2.setVisibility(View.VISIBLE);
                            mLayout.setVisibility(View.GONE);
                            for (int i = 0; i < mList2.size(); i++) {
                                IncomingCallModel iCallModel = mList2.get(i);
                                // The first character of the sort text picks the group; numbers
                                // with no contact name get a digit-led sort from notFind.
                                char a = iCallModel.sort.charAt(0);
                                if (a >= '0' && a <= '9') {
                                    mList3.add(iCallModel);
                                } else {
                                    mList.add(iCallModel);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            if (mList3.size() != 0) {
                                for (int j = 0; j < mList3.size(); j++) {
                                    IncomingCallModel iCallModel = mList3.get(j);
                                    mList.add(iCallModel);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // No stored entries, so the empty layout is shown instead of the list.
                            mLayout2.setVisibility(View.GONE);
                            mLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    if (first) {
                        first = false;
                    }
                    // The scroll and side-bar listeners are attached only when the list has rows
                    // to scroll or jump to; a later call replaces them.
                    if (mList.size() != 0) {
                        initOtherListener();
                    }
                    break;
                case 2:
                    if (first) {
                        first = false;
                    }
                    if (mList.size() != 0) {
                        initOtherListener();
                    }
                    // The contact lookup runs here, on the handler's thread, and ends by posting
                    // message 0.
                    getName();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setblack);
    }

    @Override
    protected void initView() {
        Bundle bundle = getIntent().getExtras();
        // The caller must supply extras, as SetMembersActivity does with "state"; a missing key
        // reads as 0, the black list.
        state = bundle.getInt("state");

        // 获取屏幕高度宽度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mLayout = (LinearLayout) findViewById(R.id.black_loadingfailure);
        mLayout2 = (FrameLayout) findViewById(R.id.black_Layout2);
        mSideBar = (SideBar) findViewById(R.id.sidrbar);
        mListView = (ListView) findViewById(R.id.black_list);
        // Only the popup title depends on the list type; the popup spans the full screen width and
        // wraps its content height.
        if (state == 0) {
            mPopupWindow = IncomingPop.getPopupWindow(this, "添加黑名单",
                    displayMetrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT, state);
        } else {
            mPopupWindow = IncomingPop.getPopupWindow(this, "添加白名单",
                    displayMetrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT, state);
        }
    }

    @Override
    protected void initListener() {
        findViewById(R.id.right).setOnClickListener(this);
        // Undoes the dimming applied in onClick when the popup closes, however it is dismissed.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                lParams = getWindow().getAttributes();
                lParams.alpha = 1.0f;
                getWindow().setAttributes(lParams);
            }
        });
    }

    @Override
    protected void initData() {
        // 获取屏幕高度宽度
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Stored in the static fields so that the size stays readable after initData returns.
        width = mDisplayMetrics.widthPixels;
        height = mDisplayMetrics.heightPixels;
        // 初始化
        mCharacterParser = new CharacterParser();
        mList = new ArrayList<IncomingCallModel>();
        mList3 = new ArrayList<IncomingCallModel>();
        // The adapter is built around mList, which the handler fills on message 0.
        mAdapter = new IncomingAdapter(this, mList, 0, 0, mSideBar);

        // Focusable and outside-touchable with a background drawable lets a touch outside the
        // popup close it, which then runs the dismiss listener.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new PaintDrawable());
        // 设置title样式
        setTitleBackground(R.drawable.ic_find_title_bg);
        setTitleBackBtn(R.drawable.button_back_bg);
        // Both branches start the same load; only the title differs.
        if (state == 0) {
            setTitleName("黑名单");
            getList();
        } else {
            setTitleName("白名单");
            getList();
        }
        setTitleNameColor(getResources().getColor(R.color.find_title));
        mListView.setAdapter(mAdapter);
    }

    // 监听事件
    protected void initOtherListener() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The adapter is told the top visible row on every scroll.
                mAdapter.firstItem(firstVisibleItem);
            }
        });
        // 右侧字母管理
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });
    }

    private void getList() {
        // The query runs off the handler's thread, and its result is handed back through message 2
        // instead of touching views here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mList2 = ObjectFactory.getInstance().getIncomingUtils(
                        getApplicationContext()).queryIncomingCallModels(state);
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    @Override
    protected void clearMemory() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                mPopupWindow.showAtLocation((View) findViewById(R.id.main),
                        Gravity.BOTTOM,
                        0, 0);
                lParams = getWindow().getAttributes();
                lParams.alpha = 0.5f;
                getWindow().setAttributes(
                        lParams);
                break;
        }
    }

    protected void starCheckNull() {
        if(thread != null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (check) {
                        if (mList.size() == 0) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            });
        }
    }

    /**
     * For each entry, tries up to three contact lookups in order and stops at the first hit: a
     * LIKE match on the pattern from Utils.getLikeNumber(phonenumber), then an exact match on
     * contactphone, then an exact match on contactphone rewritten as space-separated groups. A hit
     * goes to isFind and a final miss to notFind; both save the sort. An exception for one entry
     * is logged and the loop moves on. When mList2 is null nothing runs and message 0 is not sent.
     */
    protected void getName() {
        if (mList2 != null) {
            for (int i = 0; i < mList2.size(); i++) {
                // 取得电话本中开始一项的光标
                Cursor cursor = null;
                // count becomes 1 only for an eight-digit number, which selects the two-group
                // query further down.
                int count = 0;
                try {
                    String likeNumber = Utils.getLikeNumber(mList2.get(i).phonenumber);
                    cursor = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    "sort_key"},
                            "data1 like ?", new String[]{likeNumber}, null);
                    if (cursor.moveToFirst()) {
                        isFind(cursor, i);
                    } else {
                        // Each failed cursor is closed before the variable is reused, because
                        // finally closes only the last one assigned.
                        cursor.close();
                        cursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        "sort_key"},
                                "data1=?", new String[]{
                                        mList2.get(i).contactphone}, null);
                        if (cursor.moveToFirst()) {
                            isFind(cursor, i);
                        } else {
                            // 清除上一个号码的分段
                            subnumber1 = null;
                            subnumber2 = null;
                            subnumber3 = null;
                            // Drops the +86 prefix, then splits by length: 13812345678 gives
                            // 138/1234/5678, 0101234567 gives 010/123/4567, and 12345678 gives
                            // 1234/5678. For any other length the groups stay null.
                            String trimStr = mList2.get(i).contactphone.replace("+86", "");
                            if (trimStr.length() == 11) {
                                subnumber1 = trimStr.substring(0, 3);
                                subnumber2 = trimStr.substring(3, 7);
                                subnumber3 = trimStr.substring(7, 11);
                            } else if (trimStr.length() == 8) {
                                subnumber1 = trimStr.substring(0, 4);
                                subnumber2 = trimStr.substring(4, 8);
                                count++;
                            } else if (trimStr.length() == 10) {
                                subnumber1 = trimStr.substring(0, 3);
                                subnumber2 = trimStr.substring(3, 6);
                                subnumber3 = trimStr.substring(6, 10);
                            }
                            // Three-group form, such as "138 1234 5678".
                            if (count == 0) {
                                cursor.close();
                                cursor = getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        new String[]{
                                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                "sort_key"},
                                        "data1=?",
                                        new String[]{subnumber1 + " " + subnumber2 + " " + subnumber3},
                                        null);
                                if (cursor.moveToFirst()) {
                                    isFind(cursor, i);
                                } else {
                                    notFind(i);
                                }
                            } else {
                                // Eight-digit case, using the two-group form such as "1234 5678".
                                cursor.close();
                                cursor = getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        new String[]{
                                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                "sort_key"},
                                        "data1=?",
                                        new String[]{subnumber1 + " " + subnumber2},
                                        null);
                                if (cursor.moveToFirst()) {
                                    isFind(cursor, i);
                                } else {
                                    notFind(i);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SetBlackMembers", "获取姓名出错");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Posted once after every entry has been processed, so the list is shown with all
            // names already filled in.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Takes the display name from column 0. A non-empty name uses the contact's sort_key from
     * column 1 as sort; a null or empty name falls back to the stored phonenumber. The sort is
     * then saved through updateSort, keyed by phonenumber.
     */
    private void isFind(Cursor cursor, int i) {
        String name = cursor.getString(0);
        mList2.get(i).name = cursor.getString(0);
        if (name != null && !"".equals(name)) {
            mList2.get(i).sort = cursor.getString(1);
        } else {
            mList2.get(i).sort = mList2.get(i).phonenumber;
        }
        ObjectFactory.getInstance().getIncomingUtils(this)
                .updateSort(mList2.get(i).sort, mList2.get(i).phonenumber);
    }

    /**
     * With no contact match, the number doubles as the name. The sort is the grouped form left by
     * getName, for example "1234 5678" when subnumber3 is null, or the raw phonenumber when no
     * split happened.
     */
    private void notFind(int i) {
        mList2.get(i).name = mList2.get(i).phonenumber;
        if (subnumber1 != null) {
            mList2.get(i).sort = subnumber1 + " " + subnumber2
                    + (subnumber3 != null ? " " + subnumber3 : "");
        } else {
            mList2.get(i).sort = mList2.get(i).phonenumber;
        }
        ObjectFactory.getInstance().getIncomingUtils(this)
                .updateSort(mList2.get(i).sort, mList2.get(i).phonenumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume because initData already loads; later resumes, such as
        // returning from another screen, clear all three lists and reload.
        if (!first) {
            mList.clear();
            if (mList2 != null) {
                mList2.clear();
            }
            if (mList3 != null) {
                mList3.clear();
            }
            getList();
        }
        if(thread != null){
            check = true;
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        // Clears check before the activity pauses.
        check = false;
        super.onPause();
    }
}
