/*
 * Hosts three pages of recommended apps, one for each class id in CIDS, with a tab above each
 * page. Tab clicks move the pager, and page changes recolour the tabs, so the two stay in step. A
 * broadcast shows or hides the bottom menu with the settings, eye-protection and incoming-call
 * shortcuts. The receiver is registered in onCreate and unregistered in clearMemory.
 */
package com.telnono.flashlight.ui.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

/**
 * The find screen: three classes of recommended apps, one tab and one page each, and a bottom menu shown
 * while a page is scrolled to its end.
 */
public class FindV28Activity extends ShareTitleActivity implements View.OnClickListener {
	/** Whether a class without banners of its own shows the ad banner. */
	public static boolean mIsMobEnable = true;
	/**
	 * An index into this array is both the page position and the tab index.
	 */
	private static final int[] CIDS = { FIND_TYPE_1_CID, FIND_TYPE_2_CID, FIND_TYPE_3_CID };
	private TextView[] tabs;
	private ViewPager vPager;
	private View menu;

	private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only status 1 shows the menu; any other value, or a missing extra, hides it.
			menu.setVisibility(intent.getIntExtra("status", 0) == 1 ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_v28);
		registerReceiver(menuReceiver, new IntentFilter("com.telnono.flashlight.menushow"));
	}

	@Override
	protected void initView() {
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.find);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		tabs = new TextView[] { (TextView) findViewById(R.id.type_1), (TextView) findViewById(R.id.type_2),
				(TextView) findViewById(R.id.type_3) };
		vPager = (ViewPager) findViewById(R.id.vPager);
		menu = findViewById(R.id.find_menu_layout);
	}

	@Override
	protected void initListener() {
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		findViewById(R.id.setting).setOnClickListener(this);
		findViewById(R.id.protect_eye).setOnClickListener(this);
		findViewById(R.id.incomingCall).setOnClickListener(this);
		// Fires both for swipes and for the setCurrentItem calls from the tabs, so selectTab runs
		// on every page change.
		vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
	}

	@Override
	protected void initData() {
		vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new BaseTypeFragment(CIDS[position]);
			}

			@Override
			public int getCount() {
				return CIDS.length;
			}
		});
		// A limit of CIDS.length - 1 = 2 keeps all three pages loaded, so no fragment is rebuilt
		// when the user moves between tabs.
		vPager.setOffscreenPageLimit(CIDS.length - 1);
		// The first page is not reported through onPageSelected, so its tab is coloured here.
		selectTab(0);
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			// The chosen tab gets the select colour and every other tab the plain one; a position
			// outside 0..2 leaves no tab marked.
			tabs[i].setTextColor(getResources().getColor(
					i == position ? R.color.find_type_text_select_color : R.color.find_type_text_color));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.type_1:
			vPager.setCurrentItem(0);
			break;
		case R.id.type_2:
			vPager.setCurrentItem(1);
			break;
		case R.id.type_3:
			vPager.setCurrentItem(2);
			break;
		case R.id.setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.protect_eye:
			startActivity(new Intent(this, ScreenFilterActivity.class));
			break;
		case R.id.incomingCall:
			startActivity(new Intent(this, IncomingCallActivity.class));
			break;
		}
	}

	@Override
	protected void clearMemory() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(menuReceiver);
	}
}
