/*
 * Drives DevListActivity under Robolectric against cameras described in Cams folders and devices
 * saved through Device. Helpers read the list's rows back as text, tap or click inside rows,
 * answer the app's dialogs and check which activity starts next. Each test resets the camera
 * folder, saves the devices it needs and starts the list. It then asserts on rows, database
 * contents, camera properties and logged commands.
 */
package com.daltatro.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.cam.setting.QuickSettingWifiNew;
import com.daltatro.db.Device;
import com.daltatro.jizhi.R;
import com.daltatro.ui.pulltorefresh.RefreshTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import x.zxing.ui.CaptureActivity;

/**
 * The tall screen gives room for every row to be laid out as a child view, which rows() and row()
 * read by index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DevListActivityTest {
	/**
	 * A new helper over the application context on each call; tests use it to seed and inspect
	 * saved devices.
	 */
	static Device db() {
		return new Device(RuntimeEnvironment.getApplication());
	}

	/**
	 * Names are "n" plus the id, so a saved A1 shows as "nA1" in rows.
	 */
	static void save(String... ids) {
		for (String id : ids) {
			DevInfo d = new DevInfo();
			d.setDevid(id);
			d.setName("n" + id);
			db().insert(d);
		}
	}

	private static DevListActivity start() {
		DevListActivity a = Robolectric.buildActivity(DevListActivity.class).setup().get();
		// setup() runs create, start and resume; the 500 ms idle lets the work the start posted to
		// the main looper run before assertions.
		Cams.idle(500);
		return a;
	}

	static ListView lv(Activity a) {
		// Idles first so that updates posted to the main looper reach the list before its children
		// are read.
		Cams.idle(50);
		return (ListView) a.findViewById(R.id.dev_lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// the rows as "name id state;", in list order
	static String rows(Activity a) {
		String s = "";
		// Child 0 is the list header (it holds header_time), so rows start at 1; an empty list
		// yields "".
		for (int i = 1; i < lv(a).getChildCount(); i++) {
			View r = lv(a).getChildAt(i);
			s += text(r, R.id.dev_name) + " " + text(r, R.id.dev_id) + " " + text(r, R.id.dev_state) + ";";
		}
		return s;
	}

	static View row(Activity a, String id) {
		ListView l = lv(a);
		int i = 1;
		// Scans children from 1; an id with no row ends in a NullPointerException once getChildAt
		// passes the last child.
		while (!text(l.getChildAt(i), R.id.dev_id).equals(id))
			i++;
		return l.getChildAt(i);
	}

	static View click(Activity a, String id, int btn) {
		View b = row(a, id).findViewById(btn);
		b.performClick();
		return b;
	}

	static void tap(Activity a, String id) {
		View r = row(a, id);
		// The child index is passed as the position, which matches the adapter position because
		// the header is child 0 and the list is not scrolled.
		lv(a).performItemClick(r, lv(a).indexOfChild(r), 0);
	}

	static Intent dev(String id, String name) {
		DevInfo d = new DevInfo();
		d.setDevid(id);
		d.setName(name);
		return new Intent().putExtra("devInfo", d);
	}

	static Dialog dialog(int msg) {
		// Checks only the most recent dialog, so the expected one must be the last shown.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(d.getContext().getString(msg), text(d.getWindow().getDecorView(), R.id.dialog_msg));
		return d;
	}

	static void ok(int msg, String input) {
		Dialog d = dialog(msg);
		// A null input leaves the edit field alone, for confirmation dialogs that take no text.
		if (input != null)
			((EditText) d.findViewById(R.id.msg_edit)).setText(input);
		d.findViewById(R.id.dialog_ok).performClick();
	}

	static Intent next(Activity a, Class<?> c) {
		// Consumes the next started intent, so two calls check two successive starts.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static void afterTimer() throws Exception {
		// A real sleep, not looper time: the refresh ends on a timer of about 2 s that idling
		// alone does not advance; the 100 ms idle then runs what it posted.
		Thread.sleep(2300);
		Cams.idle(100);
	}

	static long count(String cmd) {
		// Prefix match, so "getDevStatusEx" counts every status query whatever its arguments.
		return Cams.commands().stream().filter(c -> c.startsWith(cmd)).count();
	}

	@Test
	public void listOnlineFirst() throws Exception {
		// A1 has no wan flag and is offline, B2 is online over WAN, and L3 is never saved but
		// appears through its lan flag; only saved ids go into the status query, as devid0 and
		// devid1 with count 2.
		Cams.reset();
		Cams.add("A1");
		Cams.add("B2", "wan=1");
		Cams.add("L3", "lan=1", "hkid=3");
		save("A1", "B2");
		DevListActivity a = start();
		assertTrue(Cams.commands().contains("getDevStatusEx(devid0=A1;devid1=B2;, 2)"));
		String s = rows(a);
		// The two online rows may come in either order, so only the offline row's place, last, is
		// fixed.
		assertTrue(s, s.endsWith(";nA1 A1 Offline;") && s.contains("nB2 B2 Online;") && s.contains("L3 L3 Online;"));
	}

	@Test
	public void alarmStatesAtStart() throws Exception {
		Cams.reset();
		// alarm=1 shows the button as "Disarm" and alarm=2 as "Arm".
		Cams.add("A", "wan=1", "alarm=1");
		Cams.add("D", "wan=1", "alarm=2");
		save("A", "D");
		DevListActivity a = start();
		// The alarm labels are loaded by the start's refresh, which ends on the timer.
		afterTimer();
		assertEquals("Disarm", text(row(a, "A"), R.id.tv_tool_armin));
		assertEquals("Arm", text(row(a, "D"), R.id.tv_tool_armin));
	}

	@Test
	public void refresh() throws Exception {
		Cams.reset();
		Cams.add("A1", "alarm=2");
		save("A1");
		DevListActivity a = start();
		afterTimer(); // the start's refresh
		// Rewrites A1 as online and armed, so the pull below has new state to load.
		Cams.add("A1", "wan=1", "alarm=1");
		ListView l = lv(a);
		// Actions 0, 2, 2, 1 are down, move, move and up at x 100; y going from 10 to 400 pulls
		// the list down to start a refresh.
		for (int[] e : new int[][] { { 0, 10 }, { 2, 60 }, { 2, 400 }, { 1, 400 } })
			l.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		// Online state shows as soon as the pull is released while the spinner stays until the
		// timer ends; this is the second status query.
		assertEquals("nA1 A1 Online;", rows(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_pb).getVisibility());
		assertEquals(2L, count("getDevStatusEx"));
		afterTimer();
		assertEquals(View.GONE, a.findViewById(R.id.refresh_pb).getVisibility());
		// After the timer the armed state reads "Disarm", and the saved refresh time appears in
		// the header text.
		assertEquals("Disarm", text(row(a, "A1"), R.id.tv_tool_armin));
		String time = RefreshTime.getRefreshTime(a);
		assertFalse(time.isEmpty());
		assertEquals(a.getString(R.string.ui_refresh_time, time), text(l, R.id.header_time));
		// The refresh image starts a third query without a pull.
		a.findViewById(R.id.refresh_img).performClick();
		assertEquals(3L, count("getDevStatusEx"));
	}

	@Test
	public void tapOpensVideo() throws Exception {
		Cams.reset();
		Cams.add("W", "wan=1");
		Cams.add("O");
		save("W", "O");
		DevListActivity a = start();
		// An offline camera gets a toast and starts nothing; an online one starts VideoActivity,
		// which opens a WAN call on setup.
		tap(a, "O");
		assertEquals(a.getString(R.string.device_isoffline), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(a, "W");
		Intent i = next(a, VideoActivity.class);
		Robolectric.buildActivity(VideoActivity.class, i).setup();
		Cams.idle(100);
		assertTrue(count("callWanVideo(W") > 0);
	}

	@Test
	public void accessPassword() throws Exception {
		Cams.reset();
		Cams.add("P", "wan=1", "pwd=123");
		Cams.add("S", "wan=1", "pwd=new");
		save("S");
		db().updatePwd("S", "old");
		DevListActivity a = start();
		// P arrives as an add result and is not saved yet; tapping it asks for the access
		// password.
		a.onActivityResult(DevListActivity.ADD_CODE, Activity.RESULT_OK, dev("P", null));
		Cams.idle(100);
		tap(a, "P");
		// A wrong password brings the same prompt back and still saves nothing.
		ok(R.string.video_update_pwd_input, "bad");
		dialog(R.string.video_update_pwd_input);
		assertFalse(db().isExist("P"));
		// With the right password the video screen starts only after the looper runs, carrying a
		// callid, and the password is stored.
		ok(R.string.video_update_pwd_input, "123");
		assertNull(shadowOf(a).getNextStartedActivity());
		Cams.idle(100);
		assertNotNull(next(a, VideoActivity.class).getStringExtra("callid"));
		assertEquals("123", db().GetPassword("P"));
		// S was saved with "old" while the camera now has "new", so tapping it shows the
		// password-update prompt; the entry replaces the stored password.
		tap(a, "S");
		ok(R.string.video_update_pwd_tip, "new");
		assertEquals("new", db().GetPassword("S"));
		Cams.idle(100);
		next(a, VideoActivity.class);
	}

	@Test
	public void deleteThenRefresh() throws Exception {
		Cams.reset();
		Cams.add("A1", "wan=1");
		save("A1");
		DevListActivity a = start();
		afterTimer(); // the start's refresh
		// Deleting saved A1 after confirmation removes it from the database and empties the list.
		click(a, "A1", R.id.btn_delete);
		ok(R.string.device_delelte_msg, null);
		assertFalse(db().isExist("A1"));
		assertEquals("", rows(a));
		// A new LAN camera appears on the next manual refresh, and the spinner is gone after the
		// timer.
		Cams.add("L", "lan=1", "hkid=2");
		a.findViewById(R.id.refresh_img).performClick();
		afterTimer();
		assertEquals(View.GONE, a.findViewById(R.id.refresh_pb).getVisibility());
		// not saved: del fails, the row stays
		click(a, "L", R.id.btn_delete);
		ok(R.string.device_delelte_msg, null);
		assertEquals("L L Online;", rows(a));
	}

	@Test
	public void swipeDelete() throws Exception {
		Cams.reset();
		// A and B are saved but have no camera folder, so both are offline.
		save("A", "B");
		DevListActivity a = start();
		View r = row(a, "B");
		// Touches at B's vertical middle, sliding x from 300 to 100, swipe the row left and show
		// its swipe menu, whose first item deletes.
		int y = r.getTop() + r.getHeight() / 2;
		for (int[] e : new int[][] { { 0, 300 }, { 2, 200 }, { 2, 100 }, { 1, 100 } })
			lv(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], y, 0));
		((ViewGroup) r.findViewById(R.id.swipe_menu)).getChildAt(0).performClick();
		ok(R.string.device_delelte_msg, null);
		assertFalse(db().isExist("B"));
		assertEquals("nA A Offline;", rows(a));
	}

	@Test
	public void alarm() throws Exception {
		Cams.reset();
		// W starts disarmed, L is an unsaved LAN camera, and O is offline.
		Cams.add("W", "wan=1", "alarm=2");
		Cams.add("L", "lan=1", "hkid=6", "alarm=2");
		Cams.add("O");
		save("W", "O");
		DevListActivity a = start();
		// Each click toggles the state written to the camera: alarm 2 becomes 1 with label
		// "Disarm" and the disarming icon, then goes back to 2 and "Arm".
		View b = click(a, "W", R.id.btn_alarm);
		assertEquals("Disarm", text(b, R.id.tv_tool_armin));
		assertEquals(R.drawable.device_tool_disarming,
				shadowOf(b.findViewById(R.id.img_tool_armin).getBackground()).getCreatedFromResId());
		assertEquals("1", Cams.prop("W", "alarm"));
		click(a, "W", R.id.btn_alarm);
		assertEquals("Arm", text(b, R.id.tv_tool_armin));
		assertEquals("2", Cams.prop("W", "alarm"));
		click(a, "L", R.id.btn_alarm);
		assertEquals("1", Cams.prop("L", "alarm"));
		// An offline camera gets the offline dialog instead of a command.
		click(a, "O", R.id.btn_alarm);
		dialog(R.string.device_isoffline);
	}

	@Test
	public void playback() throws Exception {
		Cams.reset();
		Cams.add("S", "wan=1");
		// Only S has a card folder with a file; N has none and gets the no-card dialog without
		// starting anything.
		Cams.sd("S", "a.avi", 10);
		Cams.add("N", "wan=1");
		save("S", "N");
		DevListActivity a = start();
		click(a, "N", R.id.btn_playback);
		dialog(R.string.setting_tfinfo_noexist);
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, "S", R.id.btn_playback);
		// S opens the card file list with its DevInfo passed as "devInfo".
		assertEquals("S", ((DevInfo) next(a, TFFileListActivity.class).getSerializableExtra("devInfo")).getDevid());
	}

	@Test
	public void settingName() throws Exception {
		Cams.reset();
		Cams.add("W", "wan=1");
		save("W");
		DevListActivity a = start();
		click(a, "W", R.id.btn_setting);
		Intent i = next(a, SettingActivity.class);
		// SettingActivity runs on the intent the list started; receiveResult hands its result back
		// as the system would, which renames the row.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, i).setup().get();
		((EditText) s.findViewById(R.id.setting_name_et)).setText("Hall");
		s.findViewById(R.id.setting_save_btn).performClick();
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("Hall W Online;", rows(a));
	}

	@Test
	public void addMenu() throws Exception {
		Cams.reset();
		Cams.add("N", "wan=1");
		DevListActivity a = start();
		// The popup is read from the private field popWind.
		PopupWindow p = ReflectionHelpers.getField(a, "popWind");
		int[] ids = { R.id.add_by_id, R.id.add_lan, R.id.add_qr, R.id.add_wifi };
		Class<?>[] cls = { DeviceAddActivity.class, LanDevListActivity.class, CaptureActivity.class,
				QuickSettingWifiNew.class };
		Intent add = null;
		// Walks the menu backwards so the last intent checked is the add-by-id one, whose result
		// is delivered next; each item click also closes the popup.
		for (int k = 3; k >= 0; k--) {
			a.findViewById(R.id.menu_btn).performClick();
			assertTrue(p.isShowing());
			p.getContentView().findViewById(ids[k]).performClick();
			assertFalse(p.isShowing());
			add = next(a, cls[k]);
		}
		// The returned device is queried with getState and shown online under its new name.
		shadowOf(a).receiveResult(add, Activity.RESULT_OK, dev("N", "New"));
		assertTrue(Cams.commands().contains("getState(N)"));
		assertEquals("New N Online;", rows(a));
	}

	@Test
	public void backTwiceExits() throws Exception {
		Cams.reset();
		DevListActivity a = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only shows the exit toast.
		a.dispatchKeyEvent(back);
		assertEquals(a.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		// Once the timer has passed, the next back only warns again; a third back inside the
		// window finishes.
		afterTimer();
		a.dispatchKeyEvent(back);
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(back);
		assertTrue(a.isFinishing());
	}
}
