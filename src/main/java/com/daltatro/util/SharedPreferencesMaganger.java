/*
 * Keeps one int per device id in the private "stream" preferences file; an id never set reads as
 * 1.
 */
package com.daltatro.util;

import android.content.Context;

/** Per-device video stream choice, preferences file "stream", key = devid. */
public class SharedPreferencesMaganger {
	public static int getStream(Context context, String devid) {
		return context.getSharedPreferences("stream", Context.MODE_PRIVATE).getInt(devid, 1);
	}

	public static void setStream(Context context, String devid, int stream) {
		// apply() writes to disk in the background, but getStream sees the new value at once.
		context.getSharedPreferences("stream", Context.MODE_PRIVATE).edit().putInt(devid, stream).apply();
	}
}
