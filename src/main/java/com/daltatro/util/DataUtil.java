package com.daltatro.util;

import java.util.HashMap;

public class DataUtil {
	/** "k=v;k=v;" to a map; null for null or empty text. A part without "=" is skipped. */
	public static HashMap<String, String> formatData(String text) {
		if (text == null || text.isEmpty())
			return null;
		HashMap<String, String> map = new HashMap<String, String>();
		for (String pair : text.split(";")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(pair.substring(0, i), pair.substring(i + 1));
		}
		return map;
	}
}
