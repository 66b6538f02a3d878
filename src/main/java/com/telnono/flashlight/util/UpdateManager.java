/*
 * Checks for a newer release: checkAppUpdate fetches version.json on a background thread and
 * stores the result through TorchDAO. It then posts back to the caller's thread to compare the
 * result with the installed version and show showUpdateDialog. The dialog's confirm button hands a
 * download request to TorchApplication.
 */
package com.telnono.flashlight.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.ui.TorchApplication;

import org.json.JSONObject;

/**
 * Asks the backend for the latest version and offers the download when it is newer.
 */
public class UpdateManager {
	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/** showLatest: asked for by the user, who then hears of a missing network or an up-to-date app. */
	public void checkAppUpdate(final Context context, final boolean showLatest) {
		// With no connected network, only a user-requested check says so; automatic checks return
		// silently.
		if (Utils.getAPNType(context) == -1) {
			if (showLatest) {
				Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the UI thread where the Toast and dialog appear.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject o = new JSONObject(TorchTask.http(TorchTask.host() + "/app/version.json", null));
					final Update update = new Update();
					// version is required: without it getString throws, the error is logged and
					// nothing is shown, even when showLatest is set.
					update.version = o.getString("version");
					update.url = o.optString("url");
					update.content = o.optString("content");
					ObjectFactory.getInstance().getTorchDAO(context).saveVersionUpdate(update);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Versions are compared part by part as numbers, so an installed "4.9"
							// against a fetched "4.10" opens the dialog.
							if (Utils.isUpdate(Utils.getVersion(context), update.version)) {
								showUpdateDialog(update, context);
							} else if (showLatest) {
								Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					L.e("UpdateManager", "version: " + e);
				}
			}
		}.start();
	}

	public void showUpdateDialog(final Update update, final Context context) {
		final Dialog dialog = new Dialog(context, R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_version_update);
		((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText("发现新版本 " + update.version);
		((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(update.content);
		dialog.findViewById(R.id.ibtn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The update goes down the same download path as a recommended app, with this
				// package as applink and the fetched url as appdown.
				Recommend r = new Recommend();
				r.appname = context.getString(R.string.app_name);
				r.applink = context.getPackageName();
				r.appdown = update.url;
				r.icon = "";
				TorchApplication.startDownload(r);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
