package com.daltatro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.daltatro.jizhi.R;

/** A message, a password field (msg_edit) and OK (calls ok). */
public class xToastEditDialog {
	public static Dialog createDialog(Context ctx, int msgRes, View.OnClickListener ok) {
		Dialog d = xToastDialog.createDialog(ctx, 0, msgRes, ok);
		d.findViewById(R.id.msg_edit).setVisibility(View.VISIBLE);
		return d;
	}
}
