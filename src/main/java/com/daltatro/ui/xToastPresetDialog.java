/*
 * Builds a title-less preset dialog whose replace and delete buttons each dismiss it, then call
 * the matching listener with the clicked view. Both listeners are called without a null check, so
 * callers must pass both.
 */
package com.daltatro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.daltatro.jizhi.R;

/** Replace or delete a preset position; either button closes the dialog. */
public class xToastPresetDialog {
	public static Dialog createDialog(Context ctx, final View.OnClickListener replace,
			final View.OnClickListener delete) {
		final Dialog d = xToastDialog.build(ctx, R.layout.ui_dialog_preset);
		d.findViewById(R.id.preset_replace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				replace.onClick(v);
			}
		});
		d.findViewById(R.id.preset_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				delete.onClick(v);
			}
		});
		return d;
	}
}
