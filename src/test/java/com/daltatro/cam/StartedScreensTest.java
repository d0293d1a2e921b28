/*
 * Opens each screen reachable from DevListActivity, works it as a user would, hands its result
 * back to the list and checks the rows the list then shows. The list's controller is kept in lc so
 * back() can deliver a result and cycle pause and resume. started holds the intent of the screen
 * opened last, so its result answers that request. Covers adding by id, by LAN search and by QR
 * code, the Wi-Fi tone sender, and the settings screen.
 */
package com.daltatro.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.cam.setting.QuickSettingWifiNew;
import com.daltatro.db.Device;
import com.daltatro.jizhi.R;
import com.daltatro.util.SharedPreferencesMaganger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import x.zxing.ui.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<DevListActivity> lc;
	private Intent started;

	private DevListActivity list() {
		lc = Robolectric.buildActivity(DevListActivity.class).setup();
		return lc.get();
	}

	private <T extends Activity> T open(int item, Class<T> c) {
		// Opens the add menu directly and clicks an item in the latest popup window.
		lc.get().showMenu(null);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return start(c);
	}

	private <T extends Activity> T start(Class<T> c) {
		// The next started intent must target c; the activity is then built and set up from that
		// same intent.
		started = shadowOf(lc.get()).getNextStartedActivity();
		assertEquals(c.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(c, started).setup().get();
	}

	// the screen's result back to the list, which resumes; the list's rows then
	private String back(Activity s) throws Exception {
		assertTrue(s.isFinishing());
		// The result code and data are whatever the screen set before finishing.
		shadowOf(lc.get()).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		lc.pause().resume();
		String r = rows(lc.get());
		Thread.sleep(1600);
		Cams.idle(100);
		return r;
	}

	private static String rows(DevListActivity a) {
		Cams.idle(100);
		ViewGroup lv = a.findViewById(R.id.dev_lv);
		String s = "";
		// Unlike the row reader in DevListActivityTest, every child is scanned and only those with
		// a dev_id view count, so the header needs no fixed index.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View r = lv.getChildAt(i);
			if (r.findViewById(R.id.dev_id) != null)
				s += t(r, R.id.dev_name) + " " + t(r, R.id.dev_id) + " " + t(r, R.id.dev_state) + ";";
		}
		return s;
	}

	private static String t(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void addById() throws Exception {
		Cams.reset();
		Cams.add("A1", "wan=1");
		list();
		DeviceAddActivity s = open(R.id.add_by_id, DeviceAddActivity.class);
		s.findViewById(R.id.add_btn).performClick();
		// An empty id gives a toast and keeps the screen open.
		assertEquals(s.getString(R.string.add_id_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		set(s, R.id.add_id_et, "A1");
		set(s, R.id.add_name_et, "Door");
		s.findViewById(R.id.add_btn).performClick();
		assertEquals("Door A1 Online;", back(s));
	}

	@Test
	public void lanSearch() throws Exception {
		Cams.reset();
		// The LAN camera's hkid and codec types are expected back in the returned DevInfo, with
		// net type 2.
		Cams.add("L1", "lan=1", "hkid=7", "videotype=MJPEG", "audiotype=AAC");
		list();
		LanDevListActivity s = open(R.id.add_lan, LanDevListActivity.class);
		Cams.idle(100);
		ListView lv = s.findViewById(R.id.lan_lv);
		// Exactly one camera is found on the LAN.
		assertEquals(1, lv.getChildCount());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		DevInfo d = (DevInfo) shadowOf(s).getResultIntent().getSerializableExtra("devInfo");
		assertEquals("L1 2 7 MJPEG AAC", d.getDevid() + " " + d.getNetType() + " " + d.getHkid() + " "
				+ d.getVideotype() + " " + d.getAudioType());
		assertEquals("L1 L1 Online;", back(s));
	}

	@Test
	public void qrCode() throws Exception {
		Cams.reset();
		Cams.add("Q7", "wan=1");
		// Granted beforehand so onResume opens the camera without a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		list();
		CaptureActivity s = open(R.id.add_qr, CaptureActivity.class);
		Camera cam = ReflectionHelpers.getField(s, "camera");
		// A 640x480 NV21 frame is 307200 luminance bytes plus 153600 chroma bytes; flat gray holds
		// no code, so the screen stays open.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 128);
		shadowOf(cam).invokePreviewCallback(f);
		assertFalse(s.isFinishing());
		BitMatrix m = new QRCodeWriter().encode("Q7", BarcodeFormat.QR_CODE, 640, 480);
		// Writes the QR modules into the luminance plane, 0 for set and 255 for clear; the decoded
		// "Q7" becomes the added device.
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				f[y * 640 + x] = (byte) (m.get(x, y) ? 0 : 255);
		shadowOf(cam).invokePreviewCallback(f);
		assertEquals("Q7 Q7 Online;", back(s));
	}

	@Test
	public void wifiTones() throws Exception {
		Cams.reset();
		list();
		QuickSettingWifiNew s = open(R.id.add_wifi, QuickSettingWifiNew.class);
		ShadowToneGenerator.reset();
		set(s, R.id.wifi_name_et, "");
		// An empty network name gives a toast and plays no tone.
		s.findViewById(R.id.wifi_send_btn).performClick();
		Cams.idle(500);
		assertEquals(s.getString(R.string.wifi_name_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		set(s, R.id.wifi_name_et, "ab");
		set(s, R.id.wifi_pwd_et, "1");
		s.findViewById(R.id.wifi_send_btn).performClick();
		// After two seconds the played tone types must match this exact sequence, in order.
		Cams.idle(2000);
		List<Integer> t = new ArrayList<>();
		for (ShadowToneGenerator.Tone x : ShadowToneGenerator.getPlayedTones())
			t.add(x.type());
		assertEquals(Arrays.asList(6, 1, 6, 2, 0, 10, 3, 1), t);
	}

	@Test
	public void settings() throws Exception {
		Cams.reset();
		Cams.add("S1", "wan=1", "videotype=H264_2");
		// S1 is saved directly as "Old" before the list starts.
		DevInfo d = new DevInfo();
		d.setDevid("S1");
		d.setName("Old");
		new Device(app).insert(d);
		DevListActivity l = list();
		assertEquals("Old S1 Online;", rows(l));
		ViewGroup lv = l.findViewById(R.id.dev_lv);
		// Child 1 is the first device row, after the header.
		lv.getChildAt(1).findViewById(R.id.btn_setting).performClick();
		SettingActivity s = start(SettingActivity.class);
		set(s, R.id.setting_name_et, "Porch");
		// Choosing the sub stream stores 2 for S1 in the stream preferences.
		s.findViewById(R.id.setting_stream_sub).performClick();
		s.findViewById(R.id.setting_save_btn).performClick();
		assertEquals("Porch S1 Online;", back(s));
		assertEquals(2, SharedPreferencesMaganger.getStream(app, "S1"));
		// A fresh list shows the new name, so the rename was saved and not only shown.
		assertEquals("Porch S1 Online;", rows(list()));
	}
}
