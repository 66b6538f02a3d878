/*
 * Lazily builds one process-wide factory that keeps a single TorchConstant, theme observable and
 * IncomingUtils, and hands out a fresh TorchDAO or TorchTask on each call. The bitmap cache is
 * static, so clearMemory() can empty it without the instance, and it does nothing before the first
 * getMemoryCache().
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.telnono.flashlight.ui.theme.ChangeThemeObservable;

import java.util.Collection;

/** Holds the app's shared objects: the constants, the theme observers and the bitmap cache. */
public class ObjectFactory {
	private static ObjectFactory instance;
	private static MemoryCache memoryCache;
	private final TorchConstant constant = new TorchConstant();
	private final ChangeThemeObservable changeThemeObservable = new ChangeThemeObservable();
	private IncomingUtils incomingUtils;

	public static synchronized ObjectFactory getInstance() {
		if (instance == null) {
			instance = new ObjectFactory();
		}
		return instance;
	}

	public TorchConstant getConstantUtil() {
		return constant;
	}

	public ChangeThemeObservable getChangeThemeObservable() {
		return changeThemeObservable;
	}

	public TorchDAO getTorchDAO(Context context) {
		return new TorchDAO(context);
	}

	/** One for the process: the receiver reads back what CheckIncoming found (getMsgTime, getCallName). */
	public synchronized IncomingUtils getIncomingUtils(Context context) {
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if (incomingUtils == null) {
			incomingUtils = new IncomingUtils(context);
		}
		return incomingUtils;
	}

	public TorchTask getTorchTask(Context context) {
		return new TorchTask(context);
	}

	/** An eighth of the heap, counted in bytes. */
	public synchronized MemoryCache getMemoryCache() {
		if (memoryCache == null) {
			// maxMemory() is in bytes, so a 256 MB heap gives a limit of 33554432, in the same
			// unit sizeOf reports.
			memoryCache = new MemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return memoryCache;
	}

	public static void clearMemory() {
		if (memoryCache != null) {
			memoryCache.clear();
		}
	}

	public static class MemoryCache extends LruCache<String, Bitmap> {
		public MemoryCache(int maxBytes) {
			super(maxBytes);
		}

		@Override
		public int sizeOf(String key, Bitmap bitmap) {
			// Bytes per row times rows, so a 100x100 ARGB_8888 bitmap (400-byte rows) counts as
			// 40000 against the limit.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}

		public Collection<String> keys() {
			// snapshot() returns a copy, so callers can walk the keys while the cache changes.
			return snapshot().keySet();
		}

		public void clear() {
			evictAll();
		}
	}
}
