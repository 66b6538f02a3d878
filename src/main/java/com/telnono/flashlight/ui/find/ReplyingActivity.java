/*
 * Settings screen for the text sent as a reply to incoming calls and for its on/off switch, both
 * kept in the private "IncomingCall" preferences under the public key constants. initData loads
 * the saved text and switch state into the views, onClick flips the stored switch, and onPause
 * writes the edited text back, substituting a default message when it is blank. The findViewById
 * calls in initView can only find the views once onCreate has set the content view.
 */
package com.telnono.flashlight.ui.find;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

public class ReplyingActivity extends ShareTitleActivity implements
        View.OnClickListener {
    public static final String SP_KEY_INCOMING_REPLYING = "replying";

    public static final String SP_KEY_INCOMING_REPLYING_TEXT = "replying_text";

    /**
     * Cached switch state. onClick reads the preference again instead, so the stored value is what
     * decides.
     */
    private boolean isFlash = true;

    private TextView mCountView;
    private EditText mEditText;
    private ImageView mToggleFlash;

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replying);
    }

    @Override
    protected void initView() {
        mCountView = (TextView) findViewById(R.id.replying_count);
        mToggleFlash = (ImageView) findViewById(R.id.toggle_flash);
        mEditText = (EditText) findViewById(R.id.replying_content);
    }

    @Override
    protected void initListener() {
        mToggleFlash.setOnClickListener(this);
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The counter shows the current length over 30, e.g. 12 characters give "12/30";
                // nothing in this class limits the length.
                mCountView
                        .setText(new StringBuilder(String.valueOf(mEditText.length())).append("/30")
                                .toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void initData() {
        setTitleBackground(R.drawable.ic_find_title_bg);
        setTitleBackBtn(R.drawable.button_back_bg);
        setTitleName("回复短信");
        setTitleNameColor(getResources().getColor(R.color.find_title));

        mSharedPreferences =
                getSharedPreferences("IncomingCall", MODE_PRIVATE);
        // This is null only when no text was ever saved; after the first onPause a value always
        // exists.
        String text =
                mSharedPreferences.getString(SP_KEY_INCOMING_REPLYING_TEXT,
                        null);
        if (text != null) {
            mEditText.setText(text);
        }

        // A missing key counts as true. True shows ic_togglebtn_no and false shows
        // ic_togglebtn_yes, the same mapping onClick uses.
        isFlash = mSharedPreferences.getBoolean(SP_KEY_INCOMING_REPLYING, true);
        if (!isFlash) {
            mToggleFlash.setImageResource(R.drawable.ic_togglebtn_yes);
        } else {
            mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
        }
    }

    @Override
    protected void clearMemory() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.toggle_flash:
            isFlash =
                    mSharedPreferences.getBoolean(
                            ReplyingActivity.SP_KEY_INCOMING_REPLYING, true);
            // Going from true to false shows the permission toast and the yes image, then stores
            // false; the other way stores true with the no image. commit() writes synchronously,
            // so the next click reads the new value.
            if (isFlash) {
                Toast.makeText(this, "请注意在应用权限里授予发送短信的权限，如已打开可无视本信息",Toast.LENGTH_SHORT).show();
                mToggleFlash.setImageResource(R.drawable.ic_togglebtn_yes);
                mSharedPreferences.edit()
                        .putBoolean(ReplyingActivity.SP_KEY_INCOMING_REPLYING,
                                false).commit();
            } else {
                mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
                mSharedPreferences.edit()
                        .putBoolean(ReplyingActivity.SP_KEY_INCOMING_REPLYING,
                                true).commit();
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        // Only the trimmed text is tested, but the untrimmed text is what gets stored: " hi " is
        // saved with its spaces, while "  " is replaced by the default message.
        String text = mEditText.getText().toString().trim();
        if (text.length() == 0) {
            // 防止随便加了一个空格就会回复空文本
            mSharedPreferences
                    .edit()
                    .putString(ReplyingActivity.SP_KEY_INCOMING_REPLYING_TEXT,
                            "我正在忙，无法接听电话，稍后回拨，请见谅！").commit();
        } else {
            mSharedPreferences
                    .edit()
                    .putString(ReplyingActivity.SP_KEY_INCOMING_REPLYING_TEXT,
                            mEditText.getText().toString()).commit();
        }
        super.onPause();
    }
}
