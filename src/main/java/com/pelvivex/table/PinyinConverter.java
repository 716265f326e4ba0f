package com.pelvivex.table;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Sort key for names: each Chinese character becomes its first pinyin reading (tone-numbered, from
 * pinyin4j); every other character is kept as it is.
 */
public class PinyinConverter {
	public static String toPinyin(String text) {
		if (text == null)
			return null;
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c);
			} catch (Exception e) {
			}
			if (readings != null && readings.length > 0)
				key.append(readings[0]);
			else
				key.append(c);
		}
		return key.toString();
	}
}
