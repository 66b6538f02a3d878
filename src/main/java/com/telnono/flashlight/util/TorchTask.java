/*
 * Runs the backend calls on new threads and returns the results as Handler messages: getBranner
 * sends what 36 with the parsed recommend list, and fetchFlashScreen sends what 37 with the flash
 * screen list. Both rely on http(), which reads a whole response as UTF-8 text through fetch(),
 * and fetchFlashScreen builds its query string with form(). getBranner also stores the apps per
 * class through TorchDAO, while fetchFlashScreen only parses.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.os.Handler;

import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.Recommend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the app's backend: recommended apps (message 36) and flash screens (message 37).
 */
public class TorchTask {
	private Context context;

	public TorchTask(Context context) {
		this.context = context;
	}

	/** The backend's address, the one setting (system property flashlight.backend). */
	public static String host() {
		// Setting the property before a call points every request at another host; without it, the
		// default host is used.
		return System.getProperty("flashlight.backend", "http://www.app-host.example:807");
	}

	public void getBranner(final Handler handler, String tag) {
		new Thread() {
			@Override
			public void run() {
				List<Recommend> list = new ArrayList<Recommend>();
				try {
					JSONArray array = new JSONObject(http(host() + "/app/recommend.json", null)).getJSONArray("list");
					// Insertion-ordered grouping keeps the classes in the order they first appear
					// in the response.
					Map<Integer, List<Recommend>> byCid = new LinkedHashMap<Integer, List<Recommend>>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						Recommend r = new Recommend();
						r.appname = o.optString("appname");
						r.applink = o.optString("applink");
						r.appdown = o.optString("appdown");
						r.icon = o.optString("icon");
						r.appicon = o.optString("appicon");
						r.net = o.optString("net");
						r.appclassname = o.optString("appclassname");
						r.cid = o.optInt("cid");
						list.add(r);
						if (!byCid.containsKey(r.cid)) {
							byCid.put(r.cid, new ArrayList<Recommend>());
						}
						byCid.get(r.cid).add(r);
					}
					TorchDAO dao = ObjectFactory.getInstance().getTorchDAO(context);
					for (Map.Entry<Integer, List<Recommend>> e : byCid.entrySet()) {
						// Each class's rows are replaced separately, so classes absent from this
						// response keep their stored apps.
						dao.saveAppByCid(e.getKey(), e.getValue());
					}
				} catch (Exception e) {
					L.e("TorchTask", "recommend: " + e);
				}
				// Sent on both success and failure; after an error, the list holds whatever was
				// parsed before it.
				handler.obtainMessage(36, list).sendToTarget();
			}
		}.start();
	}

	public void fetchFlashScreen(final Handler handler, final String version, final String androidVersion,
			final String model, final String deviceId, final String imsi, final String wifiOrMobile) {
		new Thread() {
			@Override
			public void run() {
				List<FlashScreenModel> list = new ArrayList<FlashScreenModel>();
				try {
					JSONArray array = new JSONObject(http(host() + "/app/flashscreen.json?"
							+ form("version", version, "androidversion", androidVersion, "model", model,
									"deviceid", deviceId, "imsi", imsi, "net", wifiOrMobile), null)).getJSONArray("list");
					String now = String.valueOf(System.currentTimeMillis());
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						FlashScreenModel f = new FlashScreenModel();
						f.pic = o.optString("pic");
						f.name = o.optString("name");
						f.appName = o.optString("appName");
						f.appdown = o.optString("appdown");
						f.applink = o.optString("applink");
						f.showCount = o.optInt("showCount");
						// One timestamp, as a millisecond string, for the whole batch.
						f.insertTime = now;
						list.add(f);
					}
				} catch (Exception e) {
					// On any error the receiver gets an empty list, never a partial one.
					list.clear();
					L.e("TorchTask", "flash screen: " + e);
				}
				handler.obtainMessage(37, list).sendToTarget();
			}
		}.start();
	}

	/** key1, value1, key2, value2 … as an url-encoded form (a null value is sent empty). */
	public static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		try {
			// kv needs an even count, because an odd one reads past the end. For example,
			// form("a", "x y", "b", null) gives "a=x+y&b=".
			for (int i = 0; i < kv.length; i += 2) {
				sb.append(i == 0 ? "" : "&").append(kv[i]).append('=')
						.append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return sb.toString();
	}

	/** GET (post == null) or POST of a form; returns the body as text. */
	public static String http(String url, String post) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fetch(url, post, out);
		return out.toString("UTF-8");
	}

	/** Writes the answer's body to out and closes it; an error status throws. */
	public static void fetch(String url, String post, OutputStream out) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		try {
			if (post != null) {
				// Setting doOutput turns the request into a POST that carries the form body.
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(post.getBytes("UTF-8"));
			}
			// For an error status this throws IOException, so nothing is written to out.
			InputStream in = c.getInputStream();
			byte[] b = new byte[8192];
			// Loops until read returns -1 at the end of the stream.
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			in.close();
		} finally {
			// out is closed even on failure, so callers must not write to it afterwards.
			out.close();
			c.disconnect();
		}
	}
}
