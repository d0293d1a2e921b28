// Stand-in for the video renderer's display (com.microembed.displaymodule.DisplayView): shows RGB565 frames.
package com.microembed.displaymodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class DisplayView extends ImageView {
	public DisplayView(Context context) {
		super(context);
	}

	public void displayVideo(byte[] data, int w, int h, int x) {
		if (w <= 0 || h <= 0 || data.length < w * h * 2)
			return;
		setImageBitmap(toBitmap(data, w, h));
	}

	// RGB565 (little-endian) to a Bitmap; pixels go in as colours so it works in every Robolectric graphics mode
	public static Bitmap toBitmap(byte[] data, int w, int h) {
		int[] c = new int[w * h];
		for (int i = 0; i < c.length; i++) {
			int v = (data[2 * i] & 0xFF) | (data[2 * i + 1] & 0xFF) << 8;
			c[i] = 0xFF000000 | (v & 0xF800) << 8 | (v & 0x7E0) << 5 | (v & 0x1F) << 3;
		}
		return Bitmap.createBitmap(c, w, h, Bitmap.Config.RGB_565);
	}
}
