/*
 * Runs VideoActivity against one camera at a time: live video and its timeout, snapshots,
 * recording, listen and talk, LED and flip, PTZ by swipe, presets, battery level, closing and time
 * formatting. Each test starts from an empty camera folder. start() builds the screen from a
 * DevInfo and a call id. The checks read the displayed bitmap, views, toasts, files in the
 * capture, record and preset folders, and the commands logged in order.
 */
package com.daltatro.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.jizhi.R;
import com.daltatro.util.FileUtil;
import com.microembed.displaymodule.DisplayManagerView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import x1.Studio.Core.OnlineService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {
	/**
	 * Kept so a test can drive the lifecycle further, as backClosesAll does with pause.
	 */
	ActivityController<VideoActivity> c;
	VideoActivity a;

	@Before
	public void setUp() throws Exception {
		Cams.reset();
		ReflectionHelpers.setStaticField(OnlineService.class, "ins", null); // no call left open by another test
	}

	/**
	 * The H264 video and G711 audio types appear as arguments in the logged call commands.
	 */
	VideoActivity start(String id, int net, int hk) {
		DevInfo d = new DevInfo();
		d.setDevid(id);
		d.setName("Cam");
		d.setVideotype("H264");
		d.setAudioType("G711");
		d.setNetType(net);
		d.setHkid(hk);
		d.setStatus(1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		i.putExtra("devInfo", d).putExtra("callid", "call0");
		return a = (c = Robolectric.buildActivity(VideoActivity.class, i).setup()).get();
	}

	VideoActivity wan(String... p) throws Exception {
		// The optional property is written as an extra line after wan=1; Properties keeps the last
		// value of a repeated key, so wan("wan=0") leaves the camera offline.
		Cams.add("A1", "wan=1", p.length > 0 ? p[0] : "");
		return start("A1", 1, 0);
	}

	Bitmap shown() {
		BitmapDrawable d = (BitmapDrawable) ((DisplayManagerView) v(R.id.displayManagerView)).currentDisplay()
				.getDrawable();
		// null until a frame has been drawn.
		return d == null ? null : d.getBitmap();
	}

	View v(int id) {
		return a.findViewById(id);
	}

	void click(int id) {
		v(id).performClick();
	}

	int vis(int id) {
		return v(id).getVisibility();
	}

	int bg(int id) {
		// The drawable resource the view's background was created from, used to check toggled
		// icons.
		return shadowOf(v(id).getBackground()).getCreatedFromResId();
	}

	int level() {
		return ((ImageView) v(R.id.dian_icon)).getDrawable().getLevel();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	boolean logged(String cmd) {
		return Cams.commands().contains(cmd);
	}

	String last(int n) {
		List<String> l = Cams.commands();
		// The last n commands as a list string, e.g. "[a, b]" for n = 2.
		return l.subList(l.size() - n, l.size()).toString();
	}

	/** The files in dir; clear empties it first. */
	File[] ls(String dir, boolean clear) {
		File[] f = new File(dir).listFiles();
		// With clear, each file is deleted and an empty array returned; a folder that does not
		// exist also gives an empty array.
		for (int i = 0; clear && f != null && i < f.length; i++)
			f[i].delete();
		return clear || f == null ? new File[0] : f;
	}

	@Test
	public void liveView() throws Exception {
		wan();
		assertTrue(logged("callWanVideo(A1, H264, 0, 1, G711)"));
		// Before the first frame nothing is shown, and the loading bar and thumbnail cover the
		// view.
		assertNull(shown());
		assertTrue(vis(R.id.load_pb) == View.VISIBLE && vis(R.id.thum_img) == View.VISIBLE);
		Cams.idle(100);
		assertEquals(160, shown().getWidth());
		assertTrue(vis(R.id.load_pb) == View.GONE && vis(R.id.thum_img) == View.GONE);
		// With frames arriving, the screen is still open after another 10.5 s.
		Cams.idle(10500);
		assertFalse(a.isFinishing());
	}

	@Test
	public void liveViewLan() throws Exception {
		Cams.add("808", "lan=1", "hkid=7", "battery=2");
		start("808", 2, 7);
		// The LAN call carries the hkid; after the first frames cmd=1117 goes out over LAN, and
		// the icon level then equals the camera's battery value.
		assertTrue(logged("callLanVideo(808, 7, H264, 0, 1, G711)"));
		Cams.idle(100);
		assertNotNull(shown());
		assertTrue(logged("sendLanDataNoFormat(808, 7, cmd=1117;)"));
		assertEquals(2, level());
	}

	@Test
	public void noFrameIn10sFails() throws Exception {
		wan("wan=0");
		// With no frame the screen stays through 9.9 s and gives up between then and 10.1 s.
		Cams.idle(9900);
		assertFalse(a.isFinishing());
		Cams.idle(200);
		assertEquals("Could not open the video", toast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void snapshot() throws Exception {
		wan();
		ls(FileUtil.capturePath, true);
		// Before any frame the photo fails and no file is written; after a frame a JPEG of the
		// frame's width is saved.
		click(R.id.video_capture_icon);
		Cams.idle(0);
		assertEquals("Photo failed", toast());
		assertEquals(0, ls(FileUtil.capturePath, false).length);
		Cams.idle(100);
		click(R.id.video_capture_icon);
		Cams.idle(0);
		assertEquals("Photo saved", toast());
		File f = ls(FileUtil.capturePath, false)[0];
		assertTrue(f.getName().endsWith(".jpg"));
		assertEquals(160, BitmapFactory.decodeStream(new FileInputStream(f)).getWidth());
	}

	@Test
	public void record() throws Exception {
		wan();
		Cams.idle(100);
		ls(FileUtil.recordPath, true);
		click(R.id.video_record_icon);
		// After 1.1 s the recording flag shows one elapsed second.
		Cams.idle(1100);
		assertEquals(View.VISIBLE, vis(R.id.recordflag_ll));
		assertEquals("00:01", ((TextView) v(R.id.recordflag_tv)).getText().toString());
		click(R.id.video_record_icon);
		assertEquals("Recording saved", toast());
		assertEquals(View.GONE, vis(R.id.recordflag_ll));
		File f = ls(FileUtil.recordPath, false)[0];
		// The recording is set up with the saved file's folder and name.
		assertTrue(logged("initAviInfo(0, 12, 4, " + FileUtil.recordPath + ", " + f.getName() + ")"));
		long n = f.length();
		Cams.idle(200);
		// The file holds whole 38400-byte frames, at least 20 of them, and does not grow once
		// recording has stopped.
		assertTrue(n >= 20 * 38400 && n % 38400 == 0 && n == f.length());
	}

	@Test
	public void listenAndTalk() throws Exception {
		// Listening and talking exclude each other: turning one on closes the other's audio call
		// and resets its icon.
		wan();
		click(R.id.video_listen_icon);
		assertEquals(R.drawable.video_listen_s, bg(R.id.video_listen_icon));
		assertEquals("[callWanAudioListen(A1, G711)]", last(1));
		click(R.id.video_speak_icon);
		assertEquals(R.drawable.video_listen, bg(R.id.video_listen_icon));
		assertEquals(R.drawable.video_speak_s, bg(R.id.video_speak_icon));
		// The closing commands name the call ids given out so far: the video took call1, listening
		// call2 and talking call3.
		assertEquals("[closeWanAudio(A1, call2), callWanAudioSay(A1, G711)]", last(2));
		click(R.id.video_listen_icon);
		assertEquals(R.drawable.video_speak, bg(R.id.video_speak_icon));
		assertEquals("[closeWanAudioSay(A1, call3), callWanAudioListen(A1, G711)]", last(2));
	}

	@Test
	public void ledAndFlip() throws Exception {
		wan();
		Cams.idle(100);
		Bitmap b = shown();
		// The LED command changes the frames, so the next shown bitmap differs.
		click(R.id.video_led_icon);
		assertEquals("[setWanPTZAutoControl(A1, 3, 0)]", last(1));
		Cams.idle(100);
		assertFalse(b.sameAs(b = shown()));
		click(R.id.video_flip_icon);
		// Flipping sends two reversal commands and also changes the shown frames.
		assertEquals("[doWanVideoReversal(A1, 1), doWanVideoReversal(A1, 2)]", last(2));
		Cams.idle(100);
		assertFalse(b.sameAs(shown()));
	}

	@Test
	public void ptzSwipe() throws Exception {
		wan();
		Cams.idle(100);
		// Down at x 300, a move to 200 and up at 100 within 20 ms make a fast fling to the left.
		for (int i = 0; i < 3; i++) // a fling to the left
			v(R.id.displayManagerView).dispatchTouchEvent(
					MotionEvent.obtain(0, i * 10, i == 0 ? 0 : i == 2 ? 1 : 2, 300 - i * 100, 200, 0));
		Cams.idle(400);
		// Within 400 ms the move command is sent and the left arrow shows; 150 ms later the stop
		// command follows and the arrow hides.
		assertTrue(logged("setWanPTZ(A1, 2, 0)") && !logged("setWanPTZ(A1, 0, 0)"));
		assertEquals(View.VISIBLE, vis(R.id.ptz_arrow_left));
		Cams.idle(150);
		assertTrue(logged("setWanPTZ(A1, 0, 0)"));
		assertEquals(View.GONE, vis(R.id.ptz_arrow_left));
	}

	@Test
	public void presets() throws Exception {
		wan();
		Cams.idle(100);
		// The preset button toggles the preset panel.
		click(R.id.video_preset_icon);
		assertEquals(View.VISIBLE, vis(R.id.SubPanelOfPresetposition));
		click(R.id.video_preset_icon);
		assertEquals(View.GONE, vis(R.id.SubPanelOfPresetposition));
		File f = new File(FileUtil.presetPath, "A1_3");
		f.delete();
		String save = "[captruePreset(" + FileUtil.presetPath + ", A1_3), setWanPreset(A1, 3, 1)]";
		// An empty preset slot captures a thumbnail into presetPath as A1_3 and saves position 3;
		// once the file exists, a click only recalls the position.
		click(R.id.BtnPosition3);
		assertTrue(f.exists());
		assertEquals("Preset position saved", toast());
		assertEquals(save, last(2));
		click(R.id.BtnPosition3);
		assertEquals("[setWanPreset(A1, 3, 2)]", last(1));
		Files.write(f.toPath(), new byte[1]);
		// A long click and replace capture the thumbnail again over the one-byte file and save the
		// position again.
		v(R.id.BtnPosition3).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.preset_replace).performClick();
		assertTrue(f.length() > 1);
		assertEquals(save, last(2));
		// A new video screen shows the saved thumbnail on button 3; its pixel must be strongly
		// blue with little red.
		wan();
		Cams.idle(10);
		int px = ((BitmapDrawable) ((ImageView) v(R.id.BtnPosition3)).getDrawable()).getBitmap().getPixel(4, 4);
		assertTrue(Color.blue(px) > 200 && Color.red(px) < 60);
		v(R.id.BtnPosition3).performLongClick();
		Cams.idle(10);
		int n = Cams.commands().size();
		TextView del = ShadowDialog.getLatestDialog().findViewById(R.id.preset_delete);
		// Delete removes the thumbnail file and sends no command.
		assertEquals(1, del.getLineCount()); // the whole word, not squeezed
		del.performClick();
		assertFalse(f.exists());
		assertEquals(n, Cams.commands().size());
	}

	@Test
	public void battery() throws Exception {
		wan("battery=3");
		// The level stays 0 until the camera answers; after the first frames cmd=1117 is sent and
		// the level becomes 3.
		assertEquals(0, level());
		Cams.idle(100);
		assertTrue(logged("sendWanDataNoFormat(A1, cmd=1117;)"));
		assertEquals(3, level());
	}

	@Test
	public void backClosesAll() throws Exception {
		wan();
		Cams.idle(100);
		click(R.id.video_listen_icon);
		click(R.id.video_record_icon);
		click(R.id.back_btn);
		assertTrue(a.isFinishing());
		c.pause();
		// Back with listening and recording on finishes the screen; the pause closes the video and
		// audio calls, and stopping the recording comes last.
		assertTrue(logged("closeWanVideo(A1, call1)") && logged("closeWanAudio(A1, call2)"));
		assertEquals("Recording saved", toast());
		assertEquals("[stopRecordClose()]", last(1));
	}

	@Test
	public void convertTime() throws Exception {
		// Seconds become mm:ss below an hour and hh:mm:ss from 3600 on; 36005 s is 10 h 0 min 5 s.
		assertEquals("00:00 00:59 59:59 01:00:00 10:00:05", wan().convertTime(0) + " " + a.convertTime(59) + " "
				+ a.convertTime(3599) + " " + a.convertTime(3600) + " " + a.convertTime(36005));
	}
}
