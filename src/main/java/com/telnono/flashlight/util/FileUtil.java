package com.telnono.flashlight.util;

import java.io.File;

public class FileUtil {
	/** Deletes the file, or the folder with all it holds. */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
