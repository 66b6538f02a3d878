/*
 * Holds one ad with optional text, image, HTML, URL, video and audio parts, and saves it to or
 * rebuilds it from the private preferences file mogoAd. saveLaunchAd replaces whatever ad was
 * stored there, and getLaunchAd reads it back under the same keys, using the has_launch flag to
 * tell whether anything was saved. Only one ad is kept at a time.
 */
package com.telnono.flashlight.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MogoAd {
	public String clk_url;
	public int ad_type;
	public int clk_type;
	public int w;
	public int h;
	public boolean rm;
	/**
	 * Stored as a string set, so duplicate tracking URLs collapse and their order is not kept when
	 * read back.
	 */
	public String[] imp_track;
	public String[] clk_track;
	public Text txt;
	public Image img;
	public HTML html;
	public HTML_URL html_url;
	public Video video;
	public Audio audio;

	@Override
	public String toString() {
		return "MogoAd [clk_url=" + clk_url + ", ad_type=" + ad_type
				+ ", clk_type=" + clk_type + ", w=" + w + ", h=" + h + ", rm="
				+ rm + ", imp_track=" + Arrays.toString(imp_track)
				+ ", clk_track=" + Arrays.toString(clk_track) + ", txt=" + txt
				+ ", img=" + img + ", html=" + html + ", html_url=" + html_url
				+ ", video=" + video + ", audio=" + audio + "]";
	}

	public static class Text {
		public String title;
		public String text;
		public String icon;

		@Override
		public String toString() {
			return "Text [title=" + title + ", text=" + text + ", icon=" + icon
					+ "]";
		}
	}

	public static class Image {
		public String src;

		@Override
		public String toString() {
			return "Image [src=" + src + "]";
		}
	}

	public static class HTML {
		public String snippet;

		@Override
		public String toString() {
			return "HTML [snippet=" + snippet + "]";
		}
	}

	public static class HTML_URL {
		public String url;

		@Override
		public String toString() {
			return "HTML_URL [url=" + url + "]";
		}
	}

	public static class Video {
		public String url;

		@Override
		public String toString() {
			return "Video [url=" + url + "]";
		}
	}

	public static class Audio {
		public String url;
		public String len;

		@Override
		public String toString() {
			return "Audio [url=" + url + ", len=" + len + "]";
		}
	}

	/**
	 * Writes this ad under the keys getLaunchAd reads. Any exception is printed and swallowed; for
	 * example, a null imp_track or clk_track makes Arrays.asList throw before the editor is
	 * cleared, so the earlier ad stays in place.
	 */
	public void saveLaunchAd(Context context) {
		try {
			SharedPreferences share_pre_fer = context.getSharedPreferences(
					"mogoAd", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = share_pre_fer.edit();

			Set<String> setImp = new HashSet<String>(Arrays.asList(imp_track));
			Set<String> setClk = new HashSet<String>(Arrays.asList(clk_track));
			// Core fields are committed first, after the earlier ad's keys are cleared, and each
			// present part is committed on its own. A failure partway keeps the earlier commits, and
			// an absent part writes nothing.
			editor.clear().putBoolean("has_launch", true)
					.putString("clk_url", clk_url).putInt("ad_type", ad_type)
					.putInt("clk_type", clk_type).putInt("w", w).putInt("h", h)
					.putBoolean("rm", rm).putStringSet("imp_track", setImp)
					.putStringSet("clk_track", setClk).commit();

			// A part whose fields are all null or empty is still written, but getLaunchAd treats
			// it as absent.
			if (txt != null) {
				editor.putString("txt.title", txt.title)
						.putString("txt.text", txt.text)
						.putString("txt.icon", txt.icon).commit();
			}

			if (img != null) {
				editor.putString("img.src", img.src).commit();
			}

			if (html != null) {
				editor.putString("html.snippet", html.snippet).commit();
			}

			if (html_url != null) {
				editor.putString("html_url.url", html_url.url).commit();
			}

			if (video != null) {
				editor.putString("video.url", video.url).commit();
			}

			if (audio != null) {
				editor.putString("audio.url", audio.url)
						.putString("audio.len", audio.len).commit();
			}

			setImp.clear();
			setClk.clear();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when has_launch is unset or any read throws, for example when a tracking set is
	 * missing and getStringSet yields null. Otherwise the ad is rebuilt, with each missing string
	 * reading as an empty string rather than null.
	 */
	public static MogoAd getLaunchAd(Context context) {
		MogoAd mogoAd = null;
		try {
			SharedPreferences share_pre_fer = context.getSharedPreferences(
					"mogoAd", Context.MODE_PRIVATE);
			// The flag is set only by saveLaunchAd's first commit, so a cleared or never-written
			// file yields null.
			boolean hasLaunchAd = share_pre_fer.getBoolean("has_launch", false);
			if (hasLaunchAd) {
				Set<String> impSet = share_pre_fer.getStringSet("imp_track",
						null);
				// Set order is not defined, so the arrays may come back in a different order from
				// the one saved.
				String[] sImpArray = new String[impSet.size()];
				impSet.toArray(sImpArray);
				Set<String> clkSet = share_pre_fer.getStringSet("clk_track",
						null);
				String[] sClkArray = new String[clkSet.size()];
				clkSet.toArray(sClkArray);
				mogoAd = new MogoAd();
				mogoAd.clk_url = share_pre_fer.getString("clk_url", "");
				mogoAd.ad_type = share_pre_fer.getInt("ad_type", 0);
				mogoAd.clk_type = share_pre_fer.getInt("clk_type", 0);
				mogoAd.w = share_pre_fer.getInt("w", 0);
				mogoAd.h = share_pre_fer.getInt("h", 0);
				mogoAd.rm = share_pre_fer.getBoolean("rm", false);
				mogoAd.imp_track = sImpArray;
				mogoAd.clk_track = sClkArray;

				String txt_title = share_pre_fer.getString("txt.title", "");
				String txt_text = share_pre_fer.getString("txt.text", "");
				String txt_icon = share_pre_fer.getString("txt.icon", "");
				// Text is rebuilt if any of its three strings is non-empty; with a stored title
				// "A" and no text or icon, text and icon become empty strings.
				if (!TextUtils.isEmpty(txt_title) || !TextUtils.isEmpty(txt_text)
						|| !TextUtils.isEmpty(txt_icon)) {
					Text txt = new Text();
					txt.title = txt_title;
					txt.text = txt_text;
					txt.icon = txt_icon;
					mogoAd.txt = txt;
				}

				// Image, HTML, URL and video parts each come back only when their single string is
				// non-empty.
				String img_src = share_pre_fer.getString("img.src", "");
				if (!TextUtils.isEmpty(img_src)) {
					Image img = new Image();
					img.src = img_src;
					mogoAd.img = img;
				}

				String html_snippet = share_pre_fer.getString("html.snippet",
						"");
				if (!TextUtils.isEmpty(html_snippet)) {
					HTML html = new HTML();
					html.snippet = html_snippet;
					mogoAd.html = html;
				}

				String html_url_url = share_pre_fer
						.getString("html_url.url", "");
				if (!TextUtils.isEmpty(html_url_url)) {
					HTML_URL html_url = new HTML_URL();
					html_url.url = html_url_url;
					mogoAd.html_url = html_url;
				}

				String video_url = share_pre_fer.getString("video.url", "");
				if (!TextUtils.isEmpty(video_url)) {
					Video video = new Video();
					video.url = video_url;
					mogoAd.video = video;
				}

				String audio_url = share_pre_fer.getString("audio.url", "");
				String audio_len = share_pre_fer.getString("audio.len", "");
				// Audio, like Text, appears when either field is non-empty; a stored len with no
				// url still yields an Audio whose url is empty.
				if (!TextUtils.isEmpty(audio_url)
						|| !TextUtils.isEmpty(audio_len)) {
					Audio audio = new Audio();
					audio.url = audio_url;
					audio.len = audio_len;
					mogoAd.audio = audio;
				}
				// The sets returned by getStringSet are owned by SharedPreferences and must not be modified.

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mogoAd;
	}
}
