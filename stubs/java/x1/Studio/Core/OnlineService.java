// Stand-in for the camera SDK's P2P/LAN service (x1.Studio.Core.OnlineService) and the cameras behind it:
// answers come from simulated cameras in the folder named by the system property cameras.dir (one sub-folder
// per device id: camera.properties and an optional sd/ folder). Callbacks are posted on the main looper.
package x1.Studio.Core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.microembed.displaymodule.DisplayView;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

public class OnlineService {
	static final String TAG = "OnlineService";
	static final int W = 160, H = 120, TICK = 40;
	private static OnlineService ins;
	private IVideoDataCallBack cb;
	private final Map<String, Call> calls = new HashMap<>();
	private int nextId;
	private Call live; // the live call that sent the newest frame
	private OutputStream avi;
	private boolean rec;

	public static synchronized OnlineService getInstance() {
		if (ins == null)
			ins = new OnlineService();
		return ins;
	}

	// An open call: a live stream of generated frames, or an SD file sent in whole W x H RGB565 frames
	private class Call implements Runnable {
		final String id = newId(), dev;
		final boolean sd;
		byte[] data, frame;
		int pos, time;

		Call(String dev, String file) {
			this.dev = dev;
			sd = file != null;
			if (sd && dev != null)
				try {
					data = Files.readAllBytes(new File(dir(dev), "sd/" + file).toPath());
				} catch (IOException e) {
					Log.e(TAG, "no file " + file);
				}
			calls.put(id, this);
			post(TICK, this);
		}

		public void run() {
			Properties p = sd ? null : props(dev);
			if (calls.get(id) != this || (sd ? data == null : p == null))
				return;
			ByteBuffer b = null;
			int n = -1;
			if (!sd) {
				frame = frame(p);
				b = ByteBuffer.wrap(frame);
				n = frame.length;
				live = this;
			} else if (pos < data.length) {
				n = Math.min(W * H * 2, data.length - pos);
				b = ByteBuffer.wrap(Arrays.copyOfRange(data, pos, pos += n));
			} else
				calls.remove(id);
			cb.OnCallbackFunForDataServer(id, b, W, H, n, time += TICK);
			if (rec && avi != null && b != null)
				try {
					avi.write(b.array(), 0, n);
				} catch (IOException e) {
					Log.e(TAG, "record", e);
				}
			if (n >= 0)
				post(TICK, this);
		}
	}

	private String newId() {
		return "call" + (++nextId);
	}

	private static void post(long ms, Runnable r) {
		new Handler(Looper.getMainLooper()).postDelayed(r, ms);
	}

	private static void log(String m, Object... a) {
		String s = Arrays.toString(a);
		Log.i(TAG, m + "(" + s.substring(1, s.length() - 1) + ")");
	}

	private static File dir(String id) {
		return new File(System.getProperty("cameras.dir", "stubs/cameras"), id);
	}

	private static Properties props(String id) {
		File f = id == null ? null : new File(dir(id), "camera.properties");
		if (f == null || !f.isFile())
			return null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			return null;
		}
		return p;
	}

	private static String[] ids() {
		String[] a = dir("").list();
		if (a == null)
			return new String[0];
		Arrays.sort(a);
		return a;
	}

	// The camera whose hkid matches (LAN forms address cameras by hkid)
	private static String byHk(int hk) {
		for (String id : ids()) {
			Properties p = props(id);
			if (p != null && String.valueOf(hk).equals(p.getProperty("hkid")))
				return id;
		}
		return null;
	}

	private static int n(Properties p, String k) {
		return Integer.parseInt(p.getProperty(k, "0").trim());
	}

	private static boolean on(Properties p, String k) {
		return n(p, k) == 1;
	}

	private static String vt(Properties p) {
		return p.getProperty("videotype", "H264");
	}

	private static String at(Properties p) {
		return p.getProperty("audiotype", "G711");
	}

	private static File[] sd(String id) {
		File[] f = id == null ? null : new File(dir(id), "sd").listFiles();
		if (f == null)
			return new File[0];
		Arrays.sort(f);
		return f;
	}

	// RGB565 frame: background bright with the LED on, dark off; red square at the PTZ position; blue
	// block in the top-left corner; flipx/flipy mirror the whole picture
	private static byte[] frame(Properties p) {
		boolean led = on(p, "led"), fx = on(p, "flipx"), fy = on(p, "flipy");
		int px = W / 2 + n(p, "ptzx") * 8, py = H / 2 + n(p, "ptzy") * 8;
		byte[] f = new byte[W * H * 2];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int sx = fx ? W - 1 - x : x, sy = fy ? H - 1 - y : y, i = (y * W + x) * 2;
				int c = Math.abs(sx - px) < 8 && Math.abs(sy - py) < 8 ? 0xF800
						: sx < 16 && sy < 16 ? 0x001F : led ? 0xFFFF : 0x2104;
				f[i] = (byte) c;
				f[i + 1] = (byte) (c >> 8);
			}
		return f;
	}

	// Applies a command to a camera's state and writes it back to camera.properties
	private static void change(String id, char what, int a, int b) {
		Properties p = props(id);
		if (p == null)
			return;
		switch (what) {
		case 'A':
			p.setProperty("alarm", "" + a);
			break;
		case 'L':
			if (a == 3)
				p.setProperty("led", on(p, "led") ? "0" : "1");
			break;
		case 'F':
			String k = a == 1 ? "flipx" : "flipy";
			p.setProperty(k, on(p, k) ? "0" : "1");
			break;
		case 'P':
			int x = n(p, "ptzx") + (a == 1 ? 1 : a == 2 ? -1 : 0), y = n(p, "ptzy") + (a == 3 ? 1 : a == 4 ? -1 : 0);
			p.setProperty("ptzx", "" + Math.max(-9, Math.min(9, x)));
			p.setProperty("ptzy", "" + Math.max(-6, Math.min(6, y)));
			break;
		case 'S':
			String v = p.getProperty("preset" + a);
			if (b == 1)
				p.setProperty("preset" + a, n(p, "ptzx") + "," + n(p, "ptzy"));
			else if (b == 2 && v != null) {
				p.setProperty("ptzx", v.split(",")[0]);
				p.setProperty("ptzy", v.split(",")[1]);
			}
			break;
		}
		try (OutputStream o = new FileOutputStream(new File(dir(id), "camera.properties"))) {
			p.store(o, null);
		} catch (IOException e) {
			Log.e(TAG, "save " + id, e);
		}
	}

	public void setCallBackData(IVideoDataCallBack c) {
		log("setCallBackData", c);
		cb = c;
	}

	// ---- status ----
	public void getDevStatusEx(String ids, int count) {
		log("getDevStatusEx", ids, count);
		for (String kv : ids.split(";"))
			if (kv.contains("="))
				state(kv.substring(kv.indexOf('=') + 1));
	}

	public void getState(String devid) {
		log("getState", devid);
		state(devid);
	}

	private void state(String id) {
		Properties p = props(id);
		boolean up = p != null && on(p, "wan");
		String s = "devid=" + id + ";" + (up && p.getProperty("pwd") != null ? "pwd=" + p.getProperty("pwd") + ";" : "")
				+ "status=" + (up ? 1 : 0) + ";" + (p != null ? "devtype=" + vt(p) + ";audiotype=" + at(p) + ";" : "");
		post(0, () -> cb.OnCallbackFunForComData(119, 1, s.length(), s));
	}

	public void refreshLan() {
		log("refreshLan");
		for (String id : ids()) {
			Properties p = props(id);
			if (p != null && on(p, "lan")) {
				String v = vt(p), a = at(p);
				int hk = n(p, "hkid"), ch = n(p, "channels");
				post(0, () -> cb.OnCallbackFunForLanDate(id, v, hk, ch, 1, a));
			}
		}
	}

	public int doCheckAccessPwd(String a, String b) {
		log("doCheckAccessPwd"); // passwords stay out of the log
		return Objects.equals(a, b) ? 1 : 0;
	}

	public String getLanSysInfo(int cmd, String devid) {
		log("getLanSysInfo", cmd, devid);
		if (cmd == 202) {
			long size = 0;
			for (File f : sd(devid))
				size += f.length();
			return "size=" + size + ";";
		}
		Properties p = props(devid);
		return "alarm=" + (p != null && on(p, "alarm") ? 1 : 0) + ";";
	}

	public void sendWanDataNoFormat(String devid, String cmd) {
		log("sendWanDataNoFormat", devid, cmd);
		battery(devid, cmd, true);
	}

	public void sendLanDataNoFormat(String devid, int hkid, String cmd) {
		log("sendLanDataNoFormat", devid, hkid, cmd);
		battery(byHk(hkid), cmd, false);
	}

	private void battery(String id, String cmd, boolean wan) {
		Properties p = props(id);
		if (p == null || !cmd.contains("cmd=1117;"))
			return;
		int b = n(p, "battery");
		String s = "devid=" + id + ";battery=" + b + ";", v = vt(p), a = at(p);
		post(0, () -> {
			if (wan)
				cb.OnCallbackFunForComData(107, b, 1132, s);
			else
				cb.OnCallbackFunForLanDate(id, v, b, 1132, 1, a);
		});
	}

	// ---- camera state ----
	public void setWanAlam(String devid, int value) {
		log("setWanAlam", devid, value);
		change(devid, 'A', value, 0);
	}

	public void setLanAlam(String devid, int hkid, int value) {
		log("setLanAlam", devid, hkid, value);
		change(byHk(hkid), 'A', value, 0);
	}

	public void setWanPTZAutoControl(String devid, int cmd, int value) {
		log("setWanPTZAutoControl", devid, cmd, value);
		change(devid, 'L', cmd, value);
	}

	public void setLanPTZAutoControl(int hkid, int cmd, int value) {
		log("setLanPTZAutoControl", hkid, cmd, value);
		change(byHk(hkid), 'L', cmd, value);
	}

	public void doWanVideoReversal(String devid, short value) {
		log("doWanVideoReversal", devid, value);
		change(devid, 'F', value, 0);
	}

	public void doLanVideoReversal(int hkid, short value) {
		log("doLanVideoReversal", hkid, value);
		change(byHk(hkid), 'F', value, 0);
	}

	public void setWanPTZ(String devid, int code, int speed) {
		log("setWanPTZ", devid, code, speed);
		change(devid, 'P', code, speed);
	}

	public void setLanPTZ(int hkid, int code, int speed) {
		log("setLanPTZ", hkid, code, speed);
		change(byHk(hkid), 'P', code, speed);
	}

	public void setWanPreset(String devid, int pos, int value) {
		log("setWanPreset", devid, pos, value);
		change(devid, 'S', pos, value);
	}

	public void setLanPreset(int hkid, int pos, int value) {
		log("setLanPreset", hkid, pos, value);
		change(byHk(hkid), 'S', pos, value);
	}

	// ---- live video, capture, recording ----
	public String callWanVideo(String devid, String videoType, int channel, int stream, String audioType) {
		// videoType, channel, stream and audioType are ignored in this stub: every live call gets
		// the same generated 160 x 120 RGB565 frames, whereas the SDK delivers the camera's own
		// video.
		log("callWanVideo", devid, videoType, channel, stream, audioType);
		return openLive(up(devid, "wan"));
	}

	public String callLanVideo(String devid, int hkid, String videoType, int channel, int stream, String audioType) {
		log("callLanVideo", devid, hkid, videoType, channel, stream, audioType);
		return openLive(up(byHk(hkid), "lan"));
	}

	// The camera when it is reachable that way (wan=1 / lan=1), else null: its call sends no frames
	private static String up(String id, String k) {
		Properties p = props(id);
		return p != null && on(p, k) ? id : null;
	}

	private String openLive(String dev) {
		calls.values().removeIf(c -> !c.sd && Objects.equals(c.dev, dev)); // one live call per camera
		return new Call(dev, null).id;
	}

	public void closeWanVideo(String devid, String callId) {
		log("closeWanVideo", devid, callId);
		calls.remove(callId);
	}

	public void closeLanVideo(String callId) {
		log("closeLanVideo", callId);
		calls.remove(callId);
	}

	public void capture(String path, String name) {
		log("capture", path, name);
		int r = snap(path, name) == null ? -1 : 0;
		post(0, () -> cb.OnCallbackFunForRegionMonServer(r));
	}

	public Bitmap captruePreset(String path, String name) {
		log("captruePreset", path, name);
		return snap(path, name);
	}

	// Saves the current live frame as a JPEG
	private Bitmap snap(String path, String name) {
		if (live == null || !calls.containsValue(live))
			return null;
		Bitmap b = DisplayView.toBitmap(live.frame, W, H);
		try (OutputStream o = new FileOutputStream(new File(path, name))) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		} catch (IOException e) {
			return null;
		}
		return b;
	}

	public void initAviInfo(int videoType, int fps, int audioType, String path, String name) {
		log("initAviInfo", videoType, fps, audioType, path, name);
		try {
			avi = new FileOutputStream(new File(path, name));
		} catch (IOException e) {
			Log.e(TAG, "initAviInfo", e);
		}
	}

	public void aviRecordVideo() {
		log("aviRecordVideo");
		rec = true;
	}

	public void aviRecordAudio() {
		log("aviRecordAudio");
	}

	public void stopRecordClose() {
		log("stopRecordClose");
		rec = false;
		try {
			if (avi != null)
				avi.close();
		} catch (IOException e) {
			Log.e(TAG, "stopRecordClose", e);
		}
		avi = null;
	}

	// ---- audio ----
	public String callWanAudioSay(String devid, String audioType) {
		// The audio calls here only log and hand back a fresh id from the shared call counter;
		// unlike the SDK, no sound is carried either way, and the matching close calls below do
		// nothing else.
		log("callWanAudioSay", devid, audioType);
		return newId();
	}

	public String callLanAudioSay(int hkid, String audioType) {
		log("callLanAudioSay", hkid, audioType);
		return newId();
	}

	public String callWanAudioListen(String devid, String audioType) {
		log("callWanAudioListen", devid, audioType);
		return newId();
	}

	public String callLanAudioListen(int hkid, String audioType) {
		log("callLanAudioListen", hkid, audioType);
		return newId();
	}

	public void closeWanAudioSay(String devid, String callId) {
		log("closeWanAudioSay", devid, callId);
	}

	public void closeLanAudioSay(String callId) {
		log("closeLanAudioSay", callId);
	}

	public void closeWanAudio(String devid, String callId) {
		log("closeWanAudio", devid, callId);
	}

	public void closeLanAudio(String callId) {
		log("closeLanAudio", callId);
	}

	// ---- SD card ----
	public void doWanSDReadData(String devid, int page, int size) {
		log("doWanSDReadData", devid, page, size);
		readSd(devid, page, size, true);
	}

	public void doLanReadSdData(int hkid, int page, int size) {
		log("doLanReadSdData", hkid, page, size);
		readSd(byHk(hkid), page, size, false);
	}

	private void readSd(String id, int page, int size, boolean wan) {
		File[] f = sd(id);
		int end = Math.min(f.length, page * size);
		for (int i = Math.max(0, (page - 1) * size); i < end; i++) {
			String s = "name=" + f[i].getName() + ";size=" + f[i].length() + ";";
			boolean last = i == end - 1;
			post(0, () -> {
				if (wan)
					cb.OnCallbackFunForComData(304, last ? 1 : 0, s.length(), s);
				else
					cb.OnCallbackFunForLanDate("304", s, last ? 1 : 2, 0, 0, "");
			});
		}
	}

	public int doWanDeleteSdFile(String devid, String name) {
		log("doWanDeleteSdFile", devid, name);
		return delete(devid, name);
	}

	public int doLanDeleteSdFile(int hkid, String name) {
		log("doLanDeleteSdFile", hkid, name);
		return delete(byHk(hkid), name);
	}

	private static int delete(String id, String name) {
		return id != null && new File(dir(id), "sd/" + name).delete() ? 0 : -1;
	}

	public String callWanSdData(String devid, int hkid, String name, int start) {
		log("callWanSdData", devid, hkid, name, start);
		return new Call(devid, name).id;
	}

	public String callLanSdData(String devid, int hkid, String name, int start) {
		log("callLanSdData", devid, hkid, name, start);
		return new Call(byHk(hkid), name).id;
	}

	// ---- calls that only log ----
	public void regionVideoDataServer() {
		log("regionVideoDataServer");
	}

	public void regionAudioDataServer() {
		log("regionAudioDataServer");
	}

	public void getWanSysDevInfo(String devid, int cmd) {
		log("getWanSysDevInfo", devid, cmd);
	}

	public void getLanSysDevInfo(int hkid, String devid, int cmd) {
		log("getLanSysDevInfo", hkid, devid, cmd);
	}

	public void doRegWanService() {
		log("doRegWanService");
	}

	public void getWanListItemEX() {
		log("getWanListItemEX");
	}
}
