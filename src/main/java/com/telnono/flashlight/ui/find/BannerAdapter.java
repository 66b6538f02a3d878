/*
 * Pages banner images without end: getCount reports Integer.MAX_VALUE and each position maps to a
 * banner by modulo. A tap logs the analytics event with the app name as its label, then launches
 * the installed app or queues its download.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.TorchApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Endless pager of banners (position modulo their count); a tap records the event and opens or downloads
 * the app.
 */
public class BannerAdapter extends PagerAdapter {
	private Context context;
	private List<Recommend> banners;
	private DisplayImageOptions options;
	private String event;

	public BannerAdapter(Context context, List<Recommend> banners, DisplayImageOptions options, String event) {
		this.context = context;
		this.banners = banners;
		this.options = options;
		this.event = event;
	}

	@Override
	public int getCount() {
		// With this count the pager can move a very long way from its current item without
		// reaching an end.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// banners must not be empty, since modulo by zero throws. With three banners, position 7
		// shows banner 7 % 3 = 1, the second one.
		final Recommend banner = banners.get(position % banners.size());
		View view = LayoutInflater.from(context).inflate(R.layout.bannerimage, container, false);
		ImageLoader.getInstance().displayImage(banner.appicon, (ImageView) view.findViewById(R.id.imageViewbanner),
				options);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, event, banner.appname);
				// openApp returns false when the package has no launch intent, and that case leads
				// to a download.
				if (!ImageAdapter.openApp(context, banner.applink)) {
					TorchApplication.startDownload(banner);
				}
			}
		});
		container.addView(view);
		// The page view itself is returned as the key object, which is what isViewFromObject and
		// destroyItem expect.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
