package com.telnono.flashlight.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/** Spells Chinese text in pinyin. */
public class CharacterParser {
	private static CharacterParser instance;

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/** Each character's first reading without its tone digit ("张三" → "zhangsan"); other characters stay as they are. */
	public String getSelling(String chs) {
		StringBuilder spelling = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(chs.charAt(i));
			if (pinyin != null && pinyin.length > 0) {
				spelling.append(pinyin[0], 0, pinyin[0].length() - 1);
			} else {
				spelling.append(chs.charAt(i));
			}
		}
		return spelling.toString();
	}
}
