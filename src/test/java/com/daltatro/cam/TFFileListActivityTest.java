/*
 * Opens TFFileListActivity for a WAN and a LAN camera whose card files live in Cams folders.
 * Checks the listed files, page loading on scroll, swipe deletion, playback of a file into
 * VideoActivity with its saved recording, and leaving by back. Rows are read from child 1 on,
 * after the list header at child 0.
 */
package com.daltatro.cam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.bean.FileInfo;
import com.daltatro.jizhi.R;
import com.daltatro.util.FileUtil;
import com.microembed.displaymodule.DisplayManagerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TFFileListActivityTest {
	private TFFileListActivity act;
	private ListView lv;

	// as DevListActivity.goPlayback starts it; LAN cameras are found by hkid 7
	private void open(String id, int net) {
		// Status 1 marks the camera online; for net type 2, hkid 7 matches the LAN camera that
		// cams() writes.
		DevInfo d = new DevInfo();
		d.setDevid(id);
		d.setVideotype("H264");
		d.setAudioType("G711");
		d.setNetType(net);
		d.setHkid(net == 2 ? 7 : 0);
		d.setStatus(1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TFFileListActivity.class).putExtra("devInfo", d);
		act = Robolectric.buildActivity(TFFileListActivity.class, i).setup().get();
		lv = act.getListView();
		// Lets the first page load before tests read the list.
		Cams.idle(100);
	}

	private String rows() {
		shadowOf(getMainLooper()).idle();
		String s = "";
		// file_date shows the file name and file_size its length, as the expected texts show.
		for (int k = 1; k < lv.getChildCount(); k++)
			s += text(lv.getChildAt(k), R.id.file_date) + " " + text(lv.getChildAt(k), R.id.file_size) + ";";
		return s;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void cams() throws Exception {
		Cams.reset();
		Cams.add("A1", "wan=1");
		// One WAN camera A1 and one LAN camera L1 with hkid 7, neither with card files yet.
		Cams.add("L1", "lan=1", "hkid=7");
	}

	@Test
	public void listsFirstPageOfInternetAndLanCamera() throws Exception {
		cams();
		for (String c : new String[] { "A1", "L1" }) {
			Cams.sd(c, "20240101100000.avi", 300);
			// The zero-byte file is left out of the list, so each camera shows two rows.
			Cams.sd(c, "20240101110000.avi", 0);
			Cams.sd(c, "20240101120000.avi", 500);
		}
		for (int net = 1; net <= 2; net++) {
			open(net == 1 ? "A1" : "L1", net);
			Dialog d = ShadowDialog.getLatestDialog();
			// The loading dialog was built and is already dismissed by the time the page shows.
			assertNotNull(d.findViewById(R.id.loading_msg));
			assertFalse(d.isShowing());
			assertEquals("20240101100000.avi 300 bytes;20240101120000.avi 500 bytes;", rows());
		}
	}

	@Test
	public void scrollingToTheEndAppendsNextPage() throws Exception {
		cams();
		// f00 is empty and every other file holds 10 bytes.
		for (int i = 0; i < 51; i++)
			Cams.sd("A1", String.format("f%02d.avi", i), i == 0 ? 0 : 10);
		open("A1", 1);
		// The first page reads 50 files; f00 is skipped, so 49 rows plus the header give 50.
		assertEquals(50, lv.getCount());
		act.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// At the top of the list an idle scroll requests nothing.
		assertFalse(Cams.commands().contains("doWanSDReadData(A1, 2, 50)"));
		lv.setSelection(49);
		shadowOf(getMainLooper()).idle();
		// With the last row selected, going idle asks for page 2 of size 50, whose single file f50
		// lands at position 50.
		act.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Cams.idle(100);
		assertTrue(Cams.commands().contains("doWanSDReadData(A1, 2, 50)"));
		assertEquals(51, lv.getCount());
		assertEquals("f50.avi", ((FileInfo) lv.getItemAtPosition(50)).getfileName());
		swipeAndTap(); // a deleted row: the end of the list still asks for the next page
		lv.setSelection(49);
		shadowOf(getMainLooper()).idle();
		act.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(Cams.commands().contains("doWanSDReadData(A1, 3, 50)"));
	}

	private void swipeAndTap() {
		// Child 1 is the first file row; moving from x 300 to 100 across its middle is a left
		// swipe that must reveal the menu, whose first item deletes.
		View r = lv.getChildAt(1);
		int y = r.getTop() + r.getHeight() / 2;
		int[] a = { 0, 2, 2, 1 }, x = { 300, 200, 100, 100 };
		for (int i = 0; i < 4; i++)
			lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, a[i], x[i], y, 0));
		ViewGroup m = (ViewGroup) r.findViewById(R.id.swipe_menu);
		assertEquals(View.VISIBLE, m.getVisibility());
		m.getChildAt(0).performClick();
	}

	@Test
	public void swipeDeletesFileOnCard() throws Exception {
		cams();
		File a = Cams.sd("L1", "a.avi", 10), b = Cams.sd("L1", "b.avi", 20);
		open("L1", 2);
		// Loads the rows before swiping so that child 1 exists.
		rows();
		swipeAndTap();
		// The delete removes a.avi from the card folder and drops its row.
		assertFalse(a.exists());
		assertEquals("b.avi 20 bytes;", rows());
		// With b.avi gone from disk the next delete fails: a toast appears and the row stays.
		b.delete();
		swipeAndTap();
		assertEquals(act.getString(R.string.sdfile_del_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("b.avi 20 bytes;", rows());
	}

	@Test
	public void tapPlaysFileSavesItAndEnds() throws Exception {
		cams();
		// 2*38400+10000 = 86800 bytes; seeded random content lets the saved copy be matched byte
		// for byte.
		byte[] b = new byte[2 * 38400 + 10000]; // two whole 160x120 RGB565 frames and a shorter last piece
		new Random(1).nextBytes(b);
		Cams.sd("A1", "a.avi", 5);
		Files.write(Cams.sd("A1", "b.avi", 0).toPath(), b);
		open("A1", 1);
		rows();
		// Child 2 is b.avi, after the header and a.avi.
		lv.performItemClick(lv.getChildAt(2), 2, 0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
		// Playback from the card starts VideoActivity with islive false.
		assertFalse(i.getBooleanExtra("islive", true));
		VideoActivity v = Robolectric.buildActivity(VideoActivity.class, i).setup().get();
		ProgressBar pb = v.findViewById(R.id.record_pb);
		for (int k = 0; k < 2; k++) // frames before the UI thread hides the loading bar start one recording
			v.OnCallbackFunForDataServer("call", null, 160, 120, 0, 0);
		Cams.idle(50);
		// One 160x120 frame's worth, 38400 bytes, is counted after the first frames, and the shown
		// image has the frame's size.
		assertEquals(38400, pb.getProgress());
		Drawable shown = ((DisplayManagerView) v.findViewById(R.id.displayManagerView)).currentDisplay().getDrawable();
		assertEquals(160, shown.getIntrinsicWidth());
		assertEquals(120, shown.getIntrinsicHeight());
		Cams.idle(200);
		// After 200 ms the whole file is counted: max and progress are both 86800.
		assertEquals(b.length, pb.getMax());
		assertEquals(b.length, pb.getProgress());
		boolean saved = false;
		// Some file in the record folder must equal the played bytes.
		for (File f : new File(FileUtil.recordPath).listFiles())
			saved |= Arrays.equals(b, Files.readAllBytes(f.toPath()));
		assertTrue(saved);
		assertEquals(1, DevListActivityTest.count("initAviInfo"));
		// The end of playback shows the finish dialog, and its OK closes the video screen.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(v.getString(R.string.sdfile_play_finish), text(d.getWindow().getDecorView(), R.id.dialog_msg));
		d.findViewById(R.id.dialog_ok).performClick();
		assertTrue(v.isFinishing());
	}

	@Test
	public void backFinishes() throws Exception {
		cams();
		open("A1", 1);
		// Both the back key and the back button finish the screen.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
		open("A1", 1);
		act.findViewById(R.id.back_btn).performClick();
		assertTrue(act.isFinishing());
	}
}
