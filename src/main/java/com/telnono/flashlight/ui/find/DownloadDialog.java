/*
 * A dialog in the Theme_dialog style that shows an app's icon and name. Its download button queues
 * the app through TorchApplication and then closes the dialog.
 */
package com.telnono.flashlight.ui.find;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.TorchApplication;

/**
 * Shows an app that is not installed, with a button that downloads it.
 */
public class DownloadDialog extends Dialog {

	/**
	 * The activity serves as the dialog's context, and the icon is loaded through the shared
	 * ImageLoader with the options the caller passes.
	 */
	public DownloadDialog(Activity activity, final Recommend model, DisplayImageOptions options) {
		super(activity, R.style.Theme_dialog);
		setContentView(R.layout.dialog_download_v28);
		ImageLoader.getInstance().displayImage(model.icon, (ImageView) findViewById(R.id.icon), options);
		((TextView) findViewById(R.id.name)).setText(model.appname);
		findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TorchApplication.startDownload(model);
				dismiss();
			}
		});
	}
}
