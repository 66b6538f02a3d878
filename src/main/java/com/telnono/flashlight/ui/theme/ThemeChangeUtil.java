/*
 * Applies a theme and fetches new ones. change writes six values to the theme preferences, copies
 * them into the shared TorchConstant, runs every attached observer synchronously and then sends
 * message 1 to the given handler. Because of that order, observers already see the new values.
 * fetchOnlineTheme downloads one skin not yet held, on a worker thread. Back on the handler's
 * thread, it applies that skin with changeDownloaded or shows a failure toast.
 */
package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.TorchTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Switches the theme (preferences "themes", the constant holder, the observers, then message 1
 * to the handler) and fetches new skins from the backend.
 */
public class ThemeChangeUtil {
	private Context context;

	public ThemeChangeUtil(Context context) {
		this.context = context;
	}

	public void changeDefault(Handler handler) {
		// Skin id 0 is the built-in one. Using the screen's own width as distinguishability makes
		// BitmapUtil's scale 1.
		change(0, 1, context.getResources().getColor(R.color.tran_black), context.getResources().getColor(R.color.orange),
				context.getResources().getColor(R.color.kuaijie), context.getResources().getDisplayMetrics().widthPixels, handler);
	}

	public void changeDownloaded(Skin skin, Handler handler) {
		change(skin.id, skin.code, skin.normal, skin.light, skin.shortcut, skin.distinguishability, handler);
	}

	private void change(int id, int code, int normal, int light, int shortcut, int distinguishability, Handler handler) {
		// commit writes synchronously, so the preferences are stored before the observers run.
		context.getSharedPreferences(BaseActivity.SP_NAME_THEME, Context.MODE_PRIVATE).edit()
				.putInt(BaseActivity.SP_KEY_SKIN, id).putInt(BaseActivity.SP_KEY_THEME_CODE, code)
				.putInt(BaseActivity.SP_KEY_THEME_TEXT_NORMAL, normal).putInt(BaseActivity.SP_KEY_THEME_TEXT_LIGHT, light)
				.putInt(BaseActivity.SP_KEY_THEME_TEXT_KUAIJIE, shortcut)
				.putInt(BaseActivity.SP_KEY_THEME_DISTINGUISHABILIY, distinguishability).commit();
		TorchConstant constant = ObjectFactory.getInstance().getConstantUtil();
		constant.currentTheme = id;
		constant.themeCode = code;
		constant.textNormal = normal;
		constant.textLight = light;
		constant.shortcut = shortcut;
		constant.distinguishability = distinguishability;
		ObjectFactory.getInstance().getChangeThemeObservable().notifyChangeTheme();
		handler.sendEmptyMessage(1);
	}

	/**
	 * On a worker thread, downloads the first skin of the backend's list not held yet into the
	 * theme folder and saves it; back on the handler's thread, changes to it unless in the
	 * background.
	 */
	public void fetchOnlineTheme(final boolean background, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Skin skin = null;
				try {
					skin = downloadNewSkin();
				} catch (Exception e) {
					L.e("TorchLog", "skins: " + e);
				}
				// Any failure, or a list with no new skin, leaves result null.
				final Skin result = skin;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// In the background the result is dropped, but a downloaded skin stays
						// saved and unzipped.
						if (background) {
							return;
						}
						if (result != null) {
							changeDownloaded(result, handler);
						} else {
							Toast.makeText(context, R.string.loader_theme_failure, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private Skin downloadNewSkin() throws Exception {
		JSONArray array = new JSONObject(TorchTask.http(TorchTask.host() + "/app/skins.json", null)).getJSONArray("list");
		TorchDAO dao = ObjectFactory.getInstance().getTorchDAO(context);
		List<Skin> held = dao.querySKin();
		// The label sends an id already held straight to the next list entry. Only the first new
		// id is taken, so at most one skin is fetched per call.
		next: for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			for (Skin s : held) {
				if (s.id == o.getInt("id")) {
					continue next;
				}
			}
			Skin skin = new Skin();
			skin.id = o.getInt("id");
			// Fields read with get, and every colour passed through Color.parseColor, throw when
			// missing or malformed, and that fails the whole fetch. The opt fields default to 0 or
			// an empty string.
			skin.code = o.optInt("code");
			skin.name = o.optString("name");
			skin.normal = Color.parseColor(o.getString("normal"));
			skin.light = Color.parseColor(o.getString("light"));
			skin.shortcut = Color.parseColor(o.getString("shortcut"));
			skin.distinguishability = o.optInt("distinguishability");
			skin.url = o.getString("url");
			unzip(skin.url, new File(StorageUtils.getThemeDownloadDirectory(context), String.valueOf(skin.id)));
			// The skin is saved only after the unzip succeeds, so a failed download is tried again
			// on the next fetch.
			dao.saveSkin(skin);
			return skin;
		}
		return null;
	}

	private void unzip(String url, File dir) throws Exception {
		// The whole archive is held in memory before unpacking.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		TorchTask.fetch(url, null, zip);
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		byte[] b = new byte[8192];
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			if (entry.isDirectory()) {
				continue;
			}
			// Folders in the archive are flattened: an entry "a/b/c.png" is written as dir/c.png,
			// the name BitmapUtil reads. A later entry with the same file name overwrites it.
			FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			out.close();
		}
		in.close();
	}
}
