/*
 * Shows the recommendations stored for one category id, split into a banner pager and a
 * four-column grid. In onActivityCreated it loads the rows through TorchDAO and drops rows whose
 * net field does not match the current network type. It then splits the rest into banner items,
 * which have a usable appicon, and grid items, and hides grid items whose package is already
 * installed. Banners go through handlerbranner, which builds the pager, its indicator dots and a
 * 4-second auto-scroll loop; onPause stops that loop and onResume starts it again. A package-added
 * receiver, registered in onCreate and removed in onDestroy, asks the grid adapter to refresh, and
 * the grid's scroll listener broadcasts whether its last item is fully visible.
 */
package com.telnono.flashlight.ui.find;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BaseTypeFragment extends Fragment {
	/**
	 * Category id passed to queryAppByCid. It is saved in the instance-state bundle under "cid"
	 * because a recreated fragment comes through the no-argument constructor.
	 */
	private int mCid;
	private TorchDAO torchDAO;
	private List<Recommend> models;
	private List<Recommend> apps;
	private List<Recommend> banners;
	private List<Recommend> showApps;
	private GridView mGridView;
	private ImageAdapter adapter;
	private FreeViewPager mBannerViewPager;
	private LinearLayout mBannerIndicator;
	private RelativeLayout mSzqdBannerLayout; // banner for szqd
	private RelativeLayout mMobBannerLayout; // banner for mob.com
	private LinearLayout mNoDataLayout; // shown when this type has no
										// recommendations
	private MogoBannerView mMogoBanner;
	private float itemWidth;
	private DisplayImageOptions options;
	/**
	 * Page the auto-scroll runnable moves to. It is incremented without wrapping, and
	 * onPageSelected maps it back to a dot with modulo.
	 */
	private int mViewpagerposyion = 0;
	/**
	 * Indicator dots, one per banner, built by the handler only when there is more than one
	 * banner.
	 */
	private List<View> listpoint = new ArrayList<View>();
	private static final String BANNER_TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";
	private static final String BANNER_TENCENT_POS_ID = "YOUR_TENCENT_POS_ID";

	/**
	 * 当新安装一个应用时调用广播接收者的onReceiver方法， 通过这个方法获取intent里包含的数据， 安装应用名称的开始位置在
	 * 第9位
	 */
	private BroadcastReceiver installReceiver = new BroadcastReceiver() {
		/** 应用程序包名开始位置 **/
		private static final int PACKAGE_NAME_START_INDEX = 8;

		@Override
		public void onReceive(Context context, Intent intent) {
			// 安装一个程序
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// 获取安装程序的包名
				String packageName = intent.getDataString();

				// The data string has the form "package:<name>", so taking the substring from
				// index 8 drops the eight-character prefix. For example, "package:com.example.app"
				// becomes "com.example.app".
				if (packageName != null && packageName.length() > 8) {
					String packageName_ = packageName.substring(8);
					System.out.println("安装了:" + packageName_ + "包名的程序");
					if (adapter != null) {
						adapter.updateData();
					}
				}
			}
		}
	};

	public BaseTypeFragment(int cid) {
		mCid = cid;
	}

	public BaseTypeFragment() {

	}

	public void reloadData() {
		if (adapter != null) {
			adapter.updateData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the category id that onSaveInstanceState stored, since the no-argument
		// constructor leaves it at 0.
		if (savedInstanceState != null) {
			mCid = savedInstanceState.getInt("cid");
		}

		/**
		 * 注册一个广播接受者installReceiver installReceiver用来安装应用后接收安装的应用程序包名
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);// 添加动作,应用添加
		filter.addDataScheme("package");
		// The receiver is registered on the activity and must be unregistered in onDestroy. The
		// "package" scheme is needed because ACTION_PACKAGE_ADDED intents carry a package: data
		// URI, and a filter without a scheme would not match them.
		getActivity().registerReceiver(installReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The auto-scroll that onPause stopped starts again.
		if (banners != null && banners.size() > 1) {
			// Removing before posting leaves at most one pending post, so repeated resumes never
			// run two scroll loops at once.
			handlerbranner.removeCallbacks(viewpagerrunable);
			handlerbranner.postDelayed(viewpagerrunable, 4000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Any exception from unregistering is ignored, such as the IllegalArgumentException
			// thrown when the receiver is not registered.
			getActivity().unregisterReceiver(installReceiver);
		} catch (Exception e) {

		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container the fragment returns no view, and none of the view fields below are
		// set.
		if (container == null) {
			return null;
		}

		View v = inflater.inflate(R.layout.pager_find_type, container, false);

		mNoDataLayout = (LinearLayout) v.findViewById(R.id.nodata);
		mBannerViewPager = (FreeViewPager) v.findViewById(R.id.banner_viewpager);
		mBannerIndicator = (LinearLayout) v.findViewById(R.id.bannerpoints);
		mSzqdBannerLayout = (RelativeLayout) v.findViewById(R.id.szqd_banner);
		mMobBannerLayout = (RelativeLayout) v.findViewById(R.id.mob_banner);
		mMogoBanner = (MogoBannerView) v.findViewById(R.id.mogo_banner);
		mGridView = (GridView) v.findViewById(R.id.gridview);

		return v;
	}

	/* 初始化数据，更新界面 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initDate must run first: it needs the views found in onCreateView, and it fills the
		// banners list that the page listener reads.
		initDate();
		initListener();
	}

	private void initDate() {
		models = new ArrayList<Recommend>();
		torchDAO = new TorchDAO(getActivity());
		models.addAll(torchDAO.queryAppByCid(mCid));
		// With no stored rows only the no-data layout is shown, and the adapter stays null, which
		// reloadData checks for.
		if (models.isEmpty()) {
			mNoDataLayout.setVisibility(View.VISIBLE);
		} else {
			int netType = Utils.getNetWorkType(getActivity());
			// Rows with an empty net always stay. For network type 2, a row with net "3g,4g" is
			// removed while "2g,3g" stays; types 3 and 4 apply the same test with "3g" and "4g",
			// and any other type keeps every row.
			switch (netType) {
			case 2:
				for (int i = 0; i < models.size(); i++) {
					String mNet = models.get(i).net;
					if (!TextUtils.isEmpty(mNet) && (!mNet.contains("2g"))) {
						models.remove(i);
						// Stepping back keeps i on the element that shifted into the removed slot,
						// so that element is not skipped.
						i--;
					}
				}
				break;
			case 3:
				for (int i = 0; i < models.size(); i++) {
					String mNet = models.get(i).net;
					if (!TextUtils.isEmpty(mNet) && (!mNet.contains("3g"))) {
						models.remove(i);
						i--;
					}
				}
				break;
			case 4:
				for (int i = 0; i < models.size(); i++) {
					String mNet = models.get(i).net;
					if (!TextUtils.isEmpty(mNet) && (!mNet.contains("4g"))) {
						models.remove(i);
						i--;
					}
				}
				break;
			case 0:
			case 1:
			default:
				break;
			}
			apps = new ArrayList<Recommend>();
			banners = new ArrayList<Recommend>();
			// A row goes to the grid when its appicon is null, empty or ends with
			// "/app/pic/none.png"; any other icon value makes it a banner.
			for (int i = 0; i < models.size(); i++) {
				if (models.get(i).appicon == null
						|| models.get(i).appicon.equals("")
						|| models.get(i).appicon
								.endsWith("/app/pic/none.png")) {
					apps.add(models.get(i));
				} else {
					banners.add(models.get(i));
				}
			}

			if (banners == null || banners.isEmpty()) {
				// no banners global
				mSzqdBannerLayout.setVisibility(View.GONE);
				// With no banners of its own, the own banner area is hidden, and the two other
				// banner views are shown only when FindV28Activity.mIsMobEnable is set.
				if (FindV28Activity.mIsMobEnable) {
					mMobBannerLayout.setVisibility(View.VISIBLE);
					mMogoBanner.setVisibility(View.VISIBLE);
				}
			} else { // show our own banners
				// The banner list is handed to the handler, so the pager is filled on a later pass
				// of the handler's looper rather than inside this call.
				Message msg = new Message();
				msg.obj = banners;
				handlerbranner.sendMessage(msg);
			}

			ViewGroup.LayoutParams lp2 = mBannerViewPager.getLayoutParams();
			// The pager is 30% of the screen width tall, so a 1080-pixel-wide screen gives 324
			// pixels.
			lp2.height = (int) (getResources().getDisplayMetrics().widthPixels * 0.3);
			mBannerViewPager.setLayoutParams(lp2);
			mBannerViewPager.setOffscreenPageLimit(1);

			// Columns scale to 165/720 of the screen width, which is 165 pixels on a 720-pixel
			// screen and 247 on a 1080-pixel screen.
			itemWidth = Utils.getScreenWidth(getResources()) * 165 / 720;
			mGridView.setSelector(new ColorDrawable(0));
			mGridView.setColumnWidth((int) itemWidth);
			mGridView.setNumColumns(4);

			// 显示选项
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.showImageOnLoading(R.drawable.img_banner_default).build();

			showApps = new ArrayList<Recommend>();
			for (int i = 0; i < apps.size(); i++) {
				// Apps already installed on the device are left out of the grid.
				if (!hasApp(apps.get(i).applink)) {
					showApps.add(apps.get(i));
				}
			}
			adapter = new ImageAdapter(showApps, getActivity(), mCid);
			mGridView.setAdapter(adapter);
		}
	}

	private void initListener() {
		// view pager滑动监听事件
		mBannerViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onPageSelected(int arg0) {
						mViewpagerposyion = arg0;
						for (int i = 0; i < banners.size(); i++) {
							if (listpoint != null && listpoint.size() > 0) {
								ImageView imgView = (ImageView) listpoint.get(i);
								// Dot selection wraps with modulo: page 7 with 3 banners lights
								// dot 1.
								if (i == arg0 % banners.size()) {
									imgView.setBackgroundResource(R.drawable.banner_op_select);
								} else {
									imgView.setBackgroundResource(R.drawable.banner_op_normal);
								}
							}
						}
					}
				});

		/**
		 * 滑动停止后通过广播告知是否已滑到底部(最后一个item完全显示)，以便显示底部菜单
		 */
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					Intent intent = new Intent();
					intent.setAction("com.telnono.flashlight.menushow");
					intent.putExtra("status", 0);

					// 如果是底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						View lastItem = view.getChildAt(view.getChildCount() - 1);
						int[] location = new int[2];
						lastItem.getLocationOnScreen(location);
						int y = location[1];

						int showAllY = Utils
								.getScreenHeight(getActivity().getResources())
								- lastItem.getLayoutParams().height;
						// 最后一个item完全显示了
						if (showAllY == y) {
							intent.putExtra("status", 1);
						}
					} else {
						intent.putExtra("status", 0);
					}

					getActivity().sendBroadcast(intent);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handlerbranner = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ViewGroup.LayoutParams lp = mSzqdBannerLayout.getLayoutParams();
			// The own banner area is one 4.5th of the screen width tall, so a 720-pixel screen
			// gives 160 pixels.
			int height = (int) (Utils.getScreenWidth(getResources()) / 4.5);
			lp.height = height;
			mSzqdBannerLayout.setLayoutParams(lp);

			lp = mBannerViewPager.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mBannerViewPager.setLayoutParams(lp);

			banners = (List<Recommend>) msg.obj;
			String event = "";
			if (mCid == BaseActivity.FIND_TYPE_1_CID) {
				event = "left-DL";
			} else if (mCid == BaseActivity.FIND_TYPE_2_CID) {
				event = "middle-DL";
			}
			mBannerViewPager.setOffscreenPageLimit(1);
			mBannerViewPager.setAdapter(new BannerAdapter(getActivity(),
					banners, options, event));

			// A single banner gets no dots and no auto-scroll, and onResume applies the same
			// more-than-one test.
			if (banners.size() > 1) {
				listpoint.clear();
				for (int i = 0; i < banners.size(); i++) {
					ImageView button = new ImageView(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 0, 5, 0);
					if (i == 0) {
						button.setBackgroundResource(R.drawable.banner_op_select);
					} else {
						button.setBackgroundResource(R.drawable.banner_op_normal);
					}
					button.setLayoutParams(params);
					listpoint.add(button);
					mBannerIndicator.addView(button);
				}
				handlerbranner.removeCallbacks(viewpagerrunable);
				handlerbranner.postDelayed(viewpagerrunable, 4000);
			}

		};
	};

	@Override
	public void onPause() {
		super.onPause();
		// This stops the self-reposting 4-second scroll loop while the fragment is paused; onResume
		// starts it again.
		handlerbranner.removeCallbacks(viewpagerrunable);
	}

	private Runnable viewpagerrunable = new Runnable() {
		@Override
		public void run() {
			// Each run moves one page forward and re-posts itself every 4000 ms until onPause
			// removes it.
			mViewpagerposyion++;
			mBannerViewPager.setCurrentItem(mViewpagerposyion);
			handlerbranner.postDelayed(this, 4000);
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cid", mCid);
	}

	/**
	 * Returns true when PackageManager finds the package name and false when it throws
	 * NameNotFoundException.
	 */
	private boolean hasApp(String appName) {
		try {
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(appName, 0);
			if (packageInfo != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
