/*
 * Builds the shared message dialog with OK bound to ok, then shows its cancel button and makes it
 * dismiss. Since OK calls ok without dismissing, ok must close the dialog itself if it should
 * close.
 */
package com.daltatro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.daltatro.jizhi.R;

/** A message with Cancel (dismisses) and OK (calls ok). */
public class xToastCancelDialog {
	public Dialog createDialog(Context ctx, int msgRes, View.OnClickListener ok) {
		final Dialog d = xToastDialog.createDialog(ctx, 0, msgRes, ok);
		View cancel = d.findViewById(R.id.dialog_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		return d;
	}
}
