/*
 * Makes a short Toast from a string resource; callers still call show.
 */
package com.daltatro.ui;

import android.content.Context;
import android.widget.Toast;

public class xToast {
	public static Toast makeText(Context ctx, int resId) {
		return Toast.makeText(ctx, resId, Toast.LENGTH_SHORT);
	}
}
