package com.daltatro.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.os.Environment;

/** Folders for snapshots, recordings and preset pictures. */
public class FileUtil {
	private static final String ROOT = Environment.getExternalStorageDirectory() + "/jizhi/";
	public static String capturePath = ROOT + "capture/";
	public static String recordPath = ROOT + "record/";
	public static String presetPath = ROOT + "preset/";

	public static void CheckFilePath(String dir) {
		new File(dir).mkdirs();
	}

	/** Time stamp (yyyyMMddHHmmss) + ".jpg" for a photo, else + ".avi". */
	public static String getFileName(boolean photo) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + (photo ? ".jpg" : ".avi");
	}
}
