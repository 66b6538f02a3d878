/*
 * A settings screen with four mutually exclusive switches (black list, white list, contacts and
 * all), stored in the "IncomingCall" preferences. Each switch has its own boolean key, and
 * SP_KEY_INCOMING_SETMEMBERS_STATE mirrors the active one as 1 to 4, or 0 when none is on.
 * initData restores the switches from the booleans. onClick toggles them through
 * closeOtherToggleFlash, which lights one icon and clears the other three booleans, and onPause
 * turns a state of 0 into 3. The black and white rows open SetBlackMembersActivity with state 0 or
 * 1.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

public class SetMembersActivity extends ShareTitleActivity implements
        View.OnClickListener {
    /**
     * Icons for the black, white, contacts and all switches, in that order; they pair with isFlash
     * to isFlash4 and with the BLACK, WHITE, CONTACT and ALL keys.
     */
    private ImageView mToggleFlash, mToggleFlash2, mToggleFlash3,
            mToggleFlash4;
    private LinearLayout mBlackLayout, mWhiteLayout;
    /**
     * Copies of the stored booleans, refreshed in initData and on each click; the saved
     * preference, not the field, decides what a click does.
     */
    private boolean isFlash = false;
    private boolean isFlash2 = false;
    private boolean isFlash3 = false;
    private boolean isFlash4 = false;
    private SharedPreferences mSharedPreferences;
    public static final String SP_KEY_INCOMING_SETMEMBERS = "set_members";
    /**
     * Int code of the active switch: 0 none, 1 black, 2 white, 3 contacts, 4 all.
     */
    public static final String SP_KEY_INCOMING_SETMEMBERS_STATE = "set_members_state";
    public static final String SP_KEY_INCOMING_SETMEMBERS_BLACK = "set_members_black";
    public static final String SP_KEY_INCOMING_SETMEMBERS_WHITE = "set_members_white";
    public static final String SP_KEY_INCOMING_SETMEMBERS_CONTACT = "set_members_contact";
    public static final String SP_KEY_INCOMING_SETMEMBERS_ALL = "set_members_all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setmembers);
    }

    @Override
    protected void initView() {
        mToggleFlash = (ImageView) findViewById(R.id.toggle_flash);
        mToggleFlash2 = (ImageView) findViewById(R.id.toggle_flash2);
        mToggleFlash3 = (ImageView) findViewById(R.id.toggle_flash3);
        mToggleFlash4 = (ImageView) findViewById(R.id.toggle_flash4);
        mBlackLayout = (LinearLayout) findViewById(R.id.black_Layout);
        mWhiteLayout = (LinearLayout) findViewById(R.id.white_Layout);
    }

    @Override
    protected void initListener() {
        mToggleFlash.setOnClickListener(this);
        mToggleFlash2.setOnClickListener(this);
        mToggleFlash3.setOnClickListener(this);
        mToggleFlash4.setOnClickListener(this);
        mBlackLayout.setOnClickListener(this);
        mWhiteLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // 获取配置文件信息
        mSharedPreferences = getSharedPreferences(
                "IncomingCall", Context.MODE_PRIVATE);
        isFlash = mSharedPreferences.getBoolean(
                SP_KEY_INCOMING_SETMEMBERS_BLACK, false);
        isFlash2 = mSharedPreferences.getBoolean(
                SP_KEY_INCOMING_SETMEMBERS_WHITE, false);
        // Only the contacts switch defaults to true, so with nothing saved the screen opens with
        // it on and state 3 written.
        isFlash3 = mSharedPreferences.getBoolean(
                SP_KEY_INCOMING_SETMEMBERS_CONTACT, true);
        isFlash4 = mSharedPreferences.getBoolean(
                SP_KEY_INCOMING_SETMEMBERS_ALL, false);

        // The first true flag in the order black, white, contacts, all wins. Its state code is
        // rewritten, and closeOtherToggleFlash clears the other booleans, so several true flags
        // collapse to one. If none is true, no icon is set here.
        if (isFlash) {
            mSharedPreferences.edit()
                    .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 1).commit();
            closeOtherToggleFlash(mToggleFlash);
        } else if (isFlash2) {
            mSharedPreferences.edit()
                    .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 2).commit();
            closeOtherToggleFlash(mToggleFlash2);
        } else if (isFlash3) {
            mSharedPreferences.edit()
                    .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 3).commit();
            closeOtherToggleFlash(mToggleFlash3);
        } else if (isFlash4) {
            mSharedPreferences.edit()
                    .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 4).commit();
            closeOtherToggleFlash(mToggleFlash4);
        }

        // 设置title样式
        setTitleBackground(R.drawable.ic_find_title_bg);
        setTitleBackBtn(R.drawable.button_back_bg);
        setTitleName("设置成员");
        setTitleNameColor(getResources().getColor(R.color.find_title));
    }

    @Override
    protected void clearMemory() {
    }

    // 关闭其他ToggleButton
    private void closeOtherToggleFlash(ImageView imageView) {
        switch (imageView.getId()) {
            case R.id.toggle_flash:
                mToggleFlash.setImageResource(R.drawable.ic_togglebtn_yes);
                mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash4.setImageResource(R.drawable.ic_togglebtn_no);
                // Each key is written in its own commit, which is one synchronous write apiece.
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_WHITE, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_CONTACT, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_ALL, false)
                        .commit();
                break;
            case R.id.toggle_flash2:
                mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_yes);
                mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash4.setImageResource(R.drawable.ic_togglebtn_no);
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_BLACK, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_CONTACT, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_ALL, false)
                        .commit();
                break;
            case R.id.toggle_flash3:
                mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_yes);
                mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash4.setImageResource(R.drawable.ic_togglebtn_no);
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_BLACK, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_WHITE, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_ALL, false)
                        .commit();
                break;
            case R.id.toggle_flash4:
                mToggleFlash4.setImageResource(R.drawable.ic_togglebtn_yes);
                mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_no);
                mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_no);
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_BLACK, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_WHITE, false)
                        .commit();
                mSharedPreferences.edit()
                        .putBoolean(SP_KEY_INCOMING_SETMEMBERS_CONTACT, false)
                        .commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggle_flash:
                // Reads the saved flag, not the field. If it is on, the switch turns off and the
                // state becomes 0. If it is off, the others are cleared first, then this flag and
                // state 1 are saved.
                isFlash = mSharedPreferences.getBoolean(
                        SP_KEY_INCOMING_SETMEMBERS_BLACK, false);
                if (isFlash) {
                    mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 0)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_BLACK, false)
                            .commit();
                } else {
                    closeOtherToggleFlash(mToggleFlash);
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_BLACK, true)
                            .commit();
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 1)
                            .commit();
                }
                break;
            case R.id.toggle_flash2:
                // Same pattern as the black switch, with state 2.
                isFlash2 = mSharedPreferences.getBoolean(
                        SP_KEY_INCOMING_SETMEMBERS_WHITE, false);
                if (isFlash2) {
                    mToggleFlash2.setImageResource(R.drawable.ic_togglebtn_no);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 0)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_WHITE, false)
                            .commit();
                } else {
                    closeOtherToggleFlash(mToggleFlash2);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 2)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_WHITE, true)
                            .commit();
                }
                break;
            case R.id.toggle_flash3:
                // The default of true matches initData, so a contacts switch that was never saved
                // counts as on, and the first tap turns it off.
                isFlash3 = mSharedPreferences.getBoolean(
                        SP_KEY_INCOMING_SETMEMBERS_CONTACT, true);
                if (isFlash3) {
                    mToggleFlash3.setImageResource(R.drawable.ic_togglebtn_no);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 0)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_CONTACT,
                                    false).commit();
                } else {
                    closeOtherToggleFlash(mToggleFlash3);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 3)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_CONTACT,
                                    true).commit();
                }
                break;
            case R.id.toggle_flash4:
                // Same pattern as the black switch, with state 4.
                isFlash4 = mSharedPreferences.getBoolean(
                        SP_KEY_INCOMING_SETMEMBERS_ALL, false);
                if (isFlash4) {
                    mToggleFlash4.setImageResource(R.drawable.ic_togglebtn_no);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 0)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_ALL, false)
                            .commit();
                } else {
                    closeOtherToggleFlash(mToggleFlash4);
                    mSharedPreferences.edit()
                            .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 4)
                            .commit();
                    mSharedPreferences.edit()
                            .putBoolean(SP_KEY_INCOMING_SETMEMBERS_ALL, true)
                            .commit();
                }
                break;
            // Both rows open the same list screen; the extra selects the black list (0) or the
            // white list (1).
            case R.id.black_Layout:
                Intent intent = new Intent(this, SetBlackMembersActivity.class);
                intent.putExtra("state", 0);
                startActivity(intent);
                break;
            case R.id.white_Layout:
                Intent intent2 = new Intent(this, SetBlackMembersActivity.class);
                intent2.putExtra("state", 1);
                startActivity(intent2);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Leaving with no switch on falls back to state 3 and shows a short toast. Only the int is
        // written and the CONTACT boolean keeps its value, so the icons shown next time still come
        // from the booleans.
        if (mSharedPreferences.getInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 0) == 0) {
            mSharedPreferences.edit()
                    .putInt(SP_KEY_INCOMING_SETMEMBERS_STATE, 3).commit();
            Toast.makeText(SetMembersActivity.this, "默认屏蔽陌生号码", Toast.LENGTH_SHORT)
                    .show();
        }
        super.onPause();
    }
}
