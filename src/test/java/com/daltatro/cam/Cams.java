/*
 * Gives each test a fresh temporary camera folder, named by the cameras.dir system property.
 * Helpers write a camera's properties and card files, read properties back, advance the main
 * looper and collect the messages logged under the OnlineService tag.
 */
package com.daltatro.cam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.shadows.ShadowLog;

/** A test's own camera folder for the camera SDK stand-in (cameras.dir), and looper and log helpers. */
final class Cams {
	static File dir;

	static void reset() throws IOException {
		// A new temp folder on each reset, so cameras written by earlier tests do not appear.
		dir = Files.createTempDirectory("cams").toFile();
		System.setProperty("cameras.dir", dir.getPath());
	}

	/** add("A1", "wan=1", "pwd=123") writes the camera's camera.properties. */
	static File add(String id, String... props) throws IOException {
		File cam = new File(dir, id);
		cam.mkdirs();
		// FileWriter truncates, so a second add for the same id replaces all of its properties.
		try (FileWriter w = new FileWriter(new File(cam, "camera.properties"))) {
			for (String p : props) {
				w.write(p + "\n");
			}
		}
		return cam;
	}

	static File sd(String id, String name, int size) throws IOException {
		File sd = new File(new File(dir, id), "sd");
		sd.mkdirs();
		File f = new File(sd, name);
		// The file holds size zero-valued bytes, under <dir>/<id>/sd.
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	static String prop(String id, String key) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(new File(dir, id), "camera.properties"))) {
			p.load(in);
		}
		// null when the key is absent.
		return p.getProperty(key);
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs each task that falls due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The commands the stand-in logged, in order. */
	static List<String> commands() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OnlineService")) {
			out.add(item.msg);
		}
		return out;
	}
}
