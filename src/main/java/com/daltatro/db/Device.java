/*
 * Stores saved devices in the device table of jizhi.db, keyed by devid. Each instance opens one
 * writable handle in its constructor through open, which also creates the thumbnail table that
 * Thumbnail reads. Every lookup, update and delete selects rows with "devid=?", so ids are passed
 * as arguments rather than put into SQL text.
 */
package com.daltatro.db;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltatro.bean.DevInfo;

/** Saved devices, table "device" in jizhi.db. */
public class Device {
	private final SQLiteDatabase db;

	public Device(Context context) {
		db = open(context);
	}

	/** Opens jizhi.db, creating both the device and the thumbnail table on first use. */
	static SQLiteDatabase open(Context context) {
		// Version 1 with an empty onUpgrade: the tables are created only when the database file is
		// first made.
		return new SQLiteOpenHelper(context, "jizhi.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE device (devid TEXT PRIMARY KEY, name TEXT, password TEXT, wanPassword TEXT)");
				d.execSQL("CREATE TABLE thumbnail (devid TEXT PRIMARY KEY, image BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldV, int newV) {
			}
		}.getWritableDatabase();
	}

	/**
	 * Returns every saved row with only the four stored fields set; status, alarm and the rest
	 * stay at their defaults. With no ORDER BY, the order is whatever SQLite returns.
	 */
	public ArrayList<DevInfo> GetDevList() {
		ArrayList<DevInfo> list = new ArrayList<DevInfo>();
		Cursor c = db.query("device", new String[] { "devid", "name", "password", "wanPassword" },
				null, null, null, null, null);
		while (c.moveToNext()) {
			DevInfo d = new DevInfo();
			d.setDevid(c.getString(0));
			d.setName(c.getString(1));
			d.setPassword(c.getString(2));
			d.setWanPassword(c.getString(3));
			list.add(d);
		}
		c.close();
		return list;
	}

	public boolean isExist(String devid) {
		return DatabaseUtils.queryNumEntries(db, "device", "devid=?", new String[] { devid }) > 0;
	}

	public String GetPassword(String devid) {
		return get("password", devid);
	}

	public String GetWanPassword(String devid) {
		return get("wanPassword", devid);
	}

	/**
	 * column is one of the fixed names that GetPassword and GetWanPassword pass in.
	 */
	private String get(String column, String devid) {
		Cursor c = db.query("device", new String[] { column }, "devid=?", new String[] { devid },
				null, null, null);
		// Null both when no row has this devid and when the stored column is null.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	public void insert(DevInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("devid", info.getDevid());
		cv.put("name", info.getName());
		cv.put("password", info.getPassword());
		cv.put("wanPassword", info.getWanPassword());
		// Replace on conflict makes insert an upsert: a second insert for the same devid
		// overwrites all four columns.
		db.insertWithOnConflict("device", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean del(String devid) {
		// True only when a row was actually removed.
		return db.delete("device", "devid=?", new String[] { devid }) > 0;
	}

	public void updatePwd(String devid, String pwd) {
		set(devid, "password", pwd);
	}

	public void updateWanPwd(String devid, String pwd) {
		set(devid, "wanPassword", pwd);
	}

	public void updateName(String devid, String name) {
		set(devid, "name", name);
	}

	/**
	 * Updating a devid that has no row changes nothing and raises no error.
	 */
	private void set(String devid, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		db.update("device", cv, "devid=?", new String[] { devid });
	}
}
