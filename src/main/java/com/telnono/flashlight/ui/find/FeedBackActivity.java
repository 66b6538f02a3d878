/*
 * Collects the feedback text and a contact, posts them with the app version and device model on a
 * background thread, and shows the result on the UI thread. A successful send closes the screen;
 * after a failure the text stays for another try.
 */
package com.telnono.flashlight.ui.find;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.util.TorchTask;
import com.telnono.flashlight.util.Utils;

import org.json.JSONObject;

/**
 * Sends the user's feedback and contact to the backend (POST /app/feedback).
 */
public class FeedBackActivity extends ShareTitleActivity {
	private EditText content;
	private EditText contact;
	private TextView wordsNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
	}

	@Override
	protected void initView() {
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.fankui);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		content = (EditText) findViewById(R.id.feedback_content);
		contact = (EditText) findViewById(R.id.feedback_contach);
		wordsNum = (TextView) findViewById(R.id.words_num);
	}

	@Override
	protected void initListener() {
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This only shows the length against 200; the watcher does not cut the text.
				wordsNum.setText(s.length() + "/200");
			}
		});
		findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void initData() {
		wordsNum.setText("0/200");
	}

	private void submit() {
		// The text is trimmed first, so input of only spaces counts as empty and is refused with a
		// toast.
		String text = content.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, R.string.feedback_toask, Toast.LENGTH_SHORT).show();
			return;
		}
		// TorchTask.form builds the body from alternating key and value arguments.
		final String body = TorchTask.form("content", text, "contact", contact.getText().toString().trim(),
				"version", Utils.getVersion(this), "model", Utils.getModel(this));
		new Thread() {
			@Override
			public void run() {
				boolean sent;
				try {
					// The send counts as a success only when the JSON reply has result 0. A
					// missing field yields -1 and counts as a failure, as does any network or
					// parse exception.
					sent = new JSONObject(TorchTask.http(TorchTask.host() + "/app/feedback", body)).optInt("result",
							-1) == 0;
				} catch (Exception e) {
					sent = false;
				}
				// Copied to a final local because the Runnable below can capture only final
				// variables.
				final boolean ok = sent;
				// The toast and finish must run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FeedBackActivity.this, ok ? "感谢您的反馈" : "提交失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
						if (ok) {
							finish();
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void clearMemory() {
	}
}
