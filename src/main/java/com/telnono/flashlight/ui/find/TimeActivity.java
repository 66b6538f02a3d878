/*
 * Shows a web page in a WebView, with a progress bar and a text label visible until a page
 * finishes loading. initView sets up the WebView client and initData sets the title and starts the
 * load, so the client is in place before the page's events arrive. Links tapped inside the page
 * are handed to another app rather than opened in place.
 */
package com.telnono.flashlight.ui.find;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

/**
 * <p>
 * 敬请期待界面
 */
public class TimeActivity extends ShareTitleActivity {
	private WebView mwdbview;
	private TextView textview;
	private ProgressBar progressBar1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_time);
	}

	@Override
	protected void initView() {
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		mwdbview = (WebView) findViewById(R.id.webView1);
		textview = (TextView) findViewById(R.id.textView1);
		mwdbview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 链接交给外部浏览器打开
				Intent in = new Intent("android.intent.action.VIEW",
						Uri.parse(url));
				try {
					startActivity(in);
				} catch (ActivityNotFoundException e) {
					// No app handles the link, so it is not opened.
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides both loading indicators as soon as any page load finishes.
				progressBar1.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {

		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		setTitleName(R.string.time_c);
		mwdbview.loadUrl("http://m.baidu.com/hv/suishou/index.html");
	}

	@Override
	protected void clearMemory() {

	}

}
