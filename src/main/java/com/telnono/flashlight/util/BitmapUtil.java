package com.telnono.flashlight.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

/**
 * Images of the current theme: skin 0 is the built-in drawable, another skin the file
 * "<drawable name>.png" in its folder (the built-in one when the skin lacks it). Decoded images
 * are kept in the memory cache under their resource id.
 */
public class BitmapUtil {

	/** Screen width over the width the skin's images were drawn for. */
	private static float scale = 1f;

	public static void initBitmapScaleSize(Resources res) {
		int width = ObjectFactory.getInstance().getConstantUtil().distinguishability;
		scale = width > 0 ? (float) res.getDisplayMetrics().widthPixels / width : 1f;
	}

	public static Bitmap parsingThemeBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		int theme = ObjectFactory.getInstance().getConstantUtil().currentTheme;
		if (theme != 0) {
			File file = new File(new File(StorageUtils.getThemeDownloadDirectory(context), String.valueOf(theme)),
					context.getResources().getResourceEntryName(resId) + ".png");
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null && scale != 1f) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		}
		if (bitmap != null) {
			ObjectFactory.getInstance().getMemoryCache().put(String.valueOf(resId), bitmap);
		}
		return bitmap;
	}

	public static BitmapDrawable parsingThemeBitmapDrawable(Context context, int resId) {
		return toDrawable(context, parsingThemeBitmap(context, resId));
	}

	public static Bitmap getThemeBitmap(Context context, int resId) {
		Bitmap bitmap = ObjectFactory.getInstance().getMemoryCache().get(String.valueOf(resId));
		return bitmap != null ? bitmap : parsingThemeBitmap(context, resId);
	}

	public static BitmapDrawable getThemeBitmapDrawable(Context context, int resId) {
		return toDrawable(context, getThemeBitmap(context, resId));
	}

	private static BitmapDrawable toDrawable(Context context, Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
