package com.daltatro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A device's stored picture: table "thumbnail" (devid, image BLOB) in jizhi.db. */
public class Thumbnail {
	private final Context context;
	private Bitmap bitmap;

	public Thumbnail(Context context) {
		this.context = context;
	}

	/** This, holding the decoded image, or null when none is stored or it does not decode. */
	public Thumbnail Get(String devid) {
		SQLiteDatabase db = Device.open(context);
		Cursor c = db.query("thumbnail", new String[] { "image" }, "devid=?", new String[] { devid },
				null, null, null);
		byte[] b = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		db.close();
		bitmap = b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
		return bitmap == null ? null : this;
	}

	public Bitmap GetBitmap() {
		return bitmap;
	}
}
