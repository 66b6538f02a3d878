/*
 * Runs the ad network calls on their own threads. getAdsMogoBanner waits the given delay, fetches
 * one ad as JSON, parses it into a MogoAd and posts message 1 with it. On an empty reply or a
 * failure, message 1 carries null instead. showAdsMogo and clickAdsMogo hand their URL lists to
 * track, which requests them one after another.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.os.Handler;

import com.telnono.flashlight.model.MogoAd;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the banner ad from the ad endpoint (message 1 with a MogoAd, null when none) and sends its
 * impression and click tracking.
 */
public class MogoTask {
	/**
	 * Created on first use; instances hold no state of their own.
	 */
	private static MogoTask instance;

	public static MogoTask getInstance() {
		if (instance == null) {
			instance = new MogoTask();
		}
		return instance;
	}

	/** The request is cancelled by interrupting the returned thread; it then sends nothing. */
	public Thread getAdsMogoBanner(Context context, final Handler handler, final long delayMs) {
		Thread request = new Thread() {
			@Override
			public void run() {
				MogoAd ad = null;
				try {
					// An interrupt during this sleep lands in the InterruptedException branch. One
					// that comes later is caught by the isInterrupted check below, so a cancelled
					// request never posts.
					sleep(delayMs);
					ad = parse(new JSONObject(TorchTask.http(TorchTask.host() + "/ad.json", null)));
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					L.e("MogoTask", "ad: " + e);
				}
				if (!isInterrupted())
					handler.obtainMessage(1, ad).sendToTarget();
			}
		};
		request.start();
		return request;
	}

	private static MogoAd parse(JSONObject o) {
		// An empty object means no ad, so the handler gets null.
		if (o.length() == 0) {
			return null;
		}
		MogoAd ad = new MogoAd();
		ad.clk_url = o.optString("clk_url");
		ad.ad_type = o.optInt("ad_type");
		ad.clk_type = o.optInt("clk_type");
		ad.w = o.optInt("w");
		ad.h = o.optInt("h");
		ad.rm = o.optBoolean("rm");
		ad.imp_track = strings(o.optJSONArray("imp_track"));
		ad.clk_track = strings(o.optJSONArray("clk_track"));
		JSONObject p;
		// Each nested part is built only when its object is present, so absent parts stay null.
		if ((p = o.optJSONObject("txt")) != null) {
			ad.txt = new MogoAd.Text();
			ad.txt.title = p.optString("title");
			ad.txt.text = p.optString("text");
			ad.txt.icon = p.optString("icon");
		}
		if ((p = o.optJSONObject("img")) != null) {
			ad.img = new MogoAd.Image();
			ad.img.src = p.optString("src");
		}
		if ((p = o.optJSONObject("html")) != null) {
			ad.html = new MogoAd.HTML();
			ad.html.snippet = p.optString("snippet");
		}
		if ((p = o.optJSONObject("html_url")) != null) {
			ad.html_url = new MogoAd.HTML_URL();
			ad.html_url.url = p.optString("url");
		}
		if ((p = o.optJSONObject("video")) != null) {
			ad.video = new MogoAd.Video();
			ad.video.url = p.optString("url");
		}
		if ((p = o.optJSONObject("audio")) != null) {
			ad.audio = new MogoAd.Audio();
			ad.audio.url = p.optString("url");
			ad.audio.len = p.optString("len");
		}
		return ad;
	}

	private static String[] strings(JSONArray array) {
		// A missing array gives an empty one, so imp_track and clk_track are never null after
		// parse.
		String[] out = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < out.length; i++) {
			out[i] = array.optString(i);
		}
		return out;
	}

	public void showAdsMogo(String[] impTrack) {
		track(impTrack);
	}

	public void clickAdsMogo(String[] clkTrack) {
		track(clkTrack);
	}

	/** Requests each tracking URL off the main thread. */
	private void track(final String[] urls) {
		new Thread() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						// A failing URL is only logged; the rest are still requested.
						TorchTask.http(url, null);
					} catch (Exception e) {
						L.e("MogoTask", "track " + url + ": " + e);
					}
				}
			}
		}.start();
	}
}
