/*
 * Converts dp to pixels using the screen density, rounded to nearest: 50 dp at density 2.0 gives
 * 100.
 */
package com.daltatro.ui;

import android.content.Context;

public class DensityUtil {
	public static int dip2px(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
