/*
 * Builds a title-less dialog from the loading layout with a message, R.string.loading by default.
 * Touching outside does not close it; the caller shows and dismisses it.
 */
package com.daltatro.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.daltatro.jizhi.R;

/** A spinner and a message. */
public class xLoadingDialog {
	public static Dialog createLoadingDialog(Context ctx) {
		return createLoadingDialog(ctx, R.string.loading);
	}

	public static Dialog createLoadingDialog(Context ctx, int msgRes) {
		Dialog d = xToastDialog.build(ctx, R.layout.ui_dialog_loading);
		((TextView) d.findViewById(R.id.loading_msg)).setText(msgRes);
		d.setCanceledOnTouchOutside(false);
		return d;
	}
}
