package com.daltatro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daltatro.jizhi.R;

/** A message with an OK button; also builds the other x*Dialogs. */
public class xToastDialog {
	static Dialog build(Context ctx, int layout) {
		Dialog d = new Dialog(ctx);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(layout);
		return d;
	}

	/** ui_dialog_msg with its message (every caller passes titleRes 0); OK calls ok, or dismisses when ok is null. */
	public static Dialog createDialog(Context ctx, int titleRes, int msgRes, View.OnClickListener ok) {
		final Dialog d = build(ctx, R.layout.ui_dialog_msg);
		((TextView) d.findViewById(R.id.dialog_msg)).setText(msgRes);
		d.findViewById(R.id.dialog_ok).setOnClickListener(ok != null ? ok : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		return d;
	}
}
