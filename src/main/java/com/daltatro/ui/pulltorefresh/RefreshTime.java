/*
 * Stores and reads one string, the last refresh time, under "time" in the private preferences file
 * "ui_refresh_time". It reads back as "" when never set, and apply writes it in the background.
 */
package com.daltatro.ui.pulltorefresh;

import android.content.Context;
import android.content.SharedPreferences;

/** The last refresh time, kept in preferences. */
public class RefreshTime {
	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("ui_refresh_time", Context.MODE_PRIVATE);
	}

	public static String getRefreshTime(Context ctx) {
		return prefs(ctx).getString("time", "");
	}

	public static void setRefreshTime(Context ctx, String time) {
		prefs(ctx).edit().putString("time", time).apply();
	}
}
