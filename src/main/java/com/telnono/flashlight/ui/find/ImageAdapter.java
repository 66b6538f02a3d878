/*
 * Shows one class of recommended apps as a grid of icons and names. A tap launches the app when it
 * is installed and otherwise opens a DownloadDialog. updateData removes the apps that have since
 * been installed from the list the adapter was given, then refreshes the grid.
 */
package com.telnono.flashlight.ui.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.util.Utils;

import java.util.Iterator;
import java.util.List;

/**
 * The grid of recommended apps of one class; a tap opens the app, or offers its download.
 */
public class ImageAdapter extends BaseAdapter {
	/**
	 * Caches images in memory and on disk; the options are shared by every instance and also
	 * passed on to the download dialog.
	 */
	private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).build();
	private List<Recommend> apps;
	private Context context;

	public ImageAdapter(List<Recommend> apps, Context context, int cid) {
		this.apps = apps;
		this.context = context;
	}

	/** Starts the installed app of that package; false when there is none. */
	static boolean openApp(Context context, String packageName) {
		// The intent is null when the package is not installed or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/** Drops the apps installed meanwhile. */
	public void updateData() {
		// Removing through the iterator avoids a ConcurrentModificationException. The list belongs
		// to the caller, so the caller also sees the removals.
		for (Iterator<Recommend> it = apps.iterator(); it.hasNext();) {
			if (Utils.isInstall(context, it.next().applink)) {
				it.remove();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_apps, parent, false);
		}
		final Recommend app = apps.get(position);
		((TextView) convertView.findViewById(R.id.item_text)).setText(app.appname);
		ImageLoader.getInstance().displayImage(app.icon, (ImageView) convertView.findViewById(R.id.item_image),
				OPTIONS);
		// The listener is set again on each bind, so a recycled row always acts on the app it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!openApp(context, app.applink)) {
					// The cast requires the adapter's context to be an Activity.
					new DownloadDialog((Activity) context, app, OPTIONS).show();
				}
			}
		});
		return convertView;
	}
}
