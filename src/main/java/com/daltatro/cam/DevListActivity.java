/*
 * Shows the camera device list and keeps it current. Devices come from the local database, from
 * WAN status replies and from LAN discovery callbacks, and all are merged into deviceInfoMap by
 * device id. updateDevList and handler message 3 rebuild deviceDataList from that map, and the
 * adapter draws that list. A refresh marks every device offline, asks the service for WAN statuses
 * and a LAN scan, and after two seconds reloads alarm states and ends. Row taps and row buttons
 * set the shared devInfo field, check the access password, then open the video, settings or
 * playback screen.
 */
package com.daltatro.cam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.cam.setting.QuickSettingWifiNew;
import com.daltatro.db.Device;
import com.daltatro.jizhi.R;
import com.daltatro.ui.DensityUtil;
import com.daltatro.ui.PullToRefreshSwipeMenuListView;
import com.daltatro.ui.PullToRefreshSwipeMenuListView.IXListViewListener;
import com.daltatro.ui.PullToRefreshSwipeMenuListView.OnMenuItemClickListener;
import com.daltatro.ui.pulltorefresh.RefreshTime;
import com.daltatro.ui.swipemenulistview.SwipeMenu;
import com.daltatro.ui.swipemenulistview.SwipeMenuCreator;
import com.daltatro.ui.swipemenulistview.SwipeMenuItem;
import com.daltatro.ui.xDeviceListAdapter;
import com.daltatro.ui.xLoadingDialog;
import com.daltatro.ui.xToast;
import com.daltatro.ui.xToastCancelDialog;
import com.daltatro.ui.xToastDialog;
import com.daltatro.ui.xToastEditDialog;
import com.daltatro.util.DataUtil;
import com.daltatro.util.SharedPreferencesMaganger;
import com.daltatro.util.TerminalGroupComparator;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import x.zxing.ui.CaptureActivity;

import x1.Studio.Core.IVideoDataCallBack;
import x1.Studio.Core.OnlineService;

/**
 * 设备列表主界面
 */
public class DevListActivity extends Activity implements IXListViewListener,
		IVideoDataCallBack {
	public static final int REBOOT_CODE = 3;
	public static final int REFRESH_CODE = 4;
	/**
	 * Request code for the settings screen; onActivityResult reads a renamed alias back under it.
	 */
	public static final int SETTING_CODE = 2;
	/**
	 * Request code shared by the QR scan, manual add and LAN list screens; each of them may return
	 * a DevInfo that is put into the map.
	 */
	public static final int ADD_CODE = 20140510;
	private static String TAG = "DevListActivity";
	/**
	 * playVideo resets this to false before each call, and the first video data callback sets it
	 * to true, so VideoActivity opens only once per call.
	 */
	private boolean isPlayVideo = false;
	/**
	 * Stops refreshes from overlapping; startRefresh sets it and only handler message 4 clears it.
	 */
	private boolean isRefresh = false;
	private RelativeLayout topRl;
	private PullToRefreshSwipeMenuListView devLv;
	/**
	 * Device currently acted on; the delete dialog, both password listeners, goSetting, goVideo
	 * and playVideo read this field, so a click handler must set it before any of them runs.
	 */
	private DevInfo devInfo;
	private Intent intent;
	/**
	 * Id of the last WAN or LAN video call, first taken from the launch intent; the timeout closes
	 * it and goVideo passes it to VideoActivity.
	 */
	private String callId;
	private int devCount = 0;
	private Dialog deleteDialog;
	private Dialog inputDialog;
	private Dialog waitDiolag;
	private int xOffset, yOffset;
	/**
	 * Set to false by a row tap and to true by the settings button before a password dialog opens;
	 * the dialog listeners read it to choose settings or video.
	 */
	private boolean isGosetting = false;
	private int addCode = 0;
	private LayoutInflater mInflater;
	private Device device;
	private Dialog callDialog;
	private xDeviceListAdapter adapter;
	/**
	 * dataSource
	 */
	private ArrayList<DevInfo> deviceDataList = new ArrayList<DevInfo>();
	/**
	 * Holds one DevInfo per device id, so repeated reports from the database, WAN and LAN update
	 * one entry instead of adding rows; deviceDataList is always rebuilt from its values.
	 */
	private HashMap<String, DevInfo> deviceInfoMap = new HashMap<String, DevInfo>();
	private OnlineService ons;
	private PopupWindow popWind;
	private String addInputPwd;
	private boolean isExit = false;
	public SwipeMenuCreator creator;
	/**
	 * Built in onCreate on the main thread; service callbacks post here so list changes run on
	 * that thread.
	 */
	private MainActivityHandler mainHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devlist);
		// 获取启动intent
		intent = getIntent();
		devInfo = (DevInfo) intent.getSerializableExtra("devInfo");
		if (devInfo != null) {
			callId = devInfo.getCallId();
		}
		// Runs first because the delete dialog, the call dialog and devLv are used by every later
		// step.
		initView();
		initOns();
		// Created before the refresh, whose status callbacks and alarm reload post to this handler.
		mainHandler = new MainActivityHandler();
		// Loads the database devices before initSwipeList builds the adapter, so the adapter is
		// handed the loaded list object.
		getDeviceListFormDB();
		initSwipeList();
		// Needs both the adapter and mainHandler, which are created just above.
		startRefresh(null);
		initAddMenu();
	}

	@Override
	protected void onResume() {
		// Registers this activity again as the service callback receiver each time it comes back
		// to the front.
		initOns();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key gets default handling; only Back does anything,
		// through the two-press rule in exit.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			exit();
		}
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Hides the call dialog and drops any pending 15-second video timeout, so the timeout
		// cannot fire after the screen is left.
		mainHandler.sendEmptyMessage(0);
		playHandler.removeMessages(0);
		super.onPause();
	}

	private void initOns() {
		ons = OnlineService.getInstance();
		ons.setCallBackData(this);
	}

	public void showMenu(View v) {
		popUpMyOverflow();
	}

	public void popUpMyOverflow() {
		// popWind is built by initAddMenu, the last step of onCreate.
		popWind.showAsDropDown(findViewById(R.id.top_line), 0, 0);
	}

	/**
	 * 关闭设备列表界面
	 */
	public void exit() {
		// The first Back press shows a toast and arms the flag, which a Timer thread clears after
		// 2000 ms; a second press inside that window finishes. Example: presses at 0 s and 1.5 s
		// close the screen, while presses at 0 s and 2.5 s only show the toast again.
		if (!isExit) {
			isExit = true; // 准备退出
			xToast.makeText(this, R.string.exit).show();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			};
			Timer tExit = new Timer();
			tExit.schedule(task, 2000); // 2秒后取消退出状态
		} else {
			this.finish();
		}
	}

	/**
	 * 初始化UI控件
	 */
	private void initView() {
		topRl = (RelativeLayout) findViewById(R.id.devlist_top);
		waitDiolag = xLoadingDialog.createLoadingDialog(this);
		// A second loading dialog used only while a video call is placed; mainHandler messages 1
		// and 0 show and hide it.
		callDialog = xLoadingDialog.createLoadingDialog(this);
		// 设备删除操作
		deleteDialog = new xToastCancelDialog().createDialog(this,
				R.string.device_delelte_msg, new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();
						// Deletes the device held in devInfo, set by the swipe menu or the delete
						// button. The map entry is removed and the list rebuilt only when the
						// database delete succeeds, so a failed delete leaves the row in place.
						String deviceId = devInfo.getDevid();
						boolean result = device.del(deviceId);
						if (result) {
							DevInfo dInfo = deviceInfoMap.get(deviceId);
							if (dInfo != null) {
								deviceInfoMap.remove(deviceId);
							}
							updateDevList();
						}
					}
				});
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		devLv = (PullToRefreshSwipeMenuListView) findViewById(R.id.dev_lv);
	}

	/**
	 * 视频显示操作句柄
	 */
	Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				callDialog.dismiss();
				xToast.makeText(DevListActivity.this, R.string.video_fail)
						.show();
				if (callId != null) {
					// Net type 1 closes a WAN call by device id and call id; any other type closes
					// a LAN call by call id alone.
					if (devInfo.getNetType() == 1) {
						ons.closeWanVideo(devInfo.getDevid(), callId);
					} else {
						ons.closeLanVideo(callId);
					}
				}
				break;
			case 1:
				callDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 视频播放
	 */
	private void playVideo() {
		initOns();
		// The dialog is shown through mainHandler message 1 and is not shown a second time if it
		// is already up.
		if (!callDialog.isShowing()) {
			mainHandler.sendEmptyMessage(1);
		}
		// Video and audio data servers are registered before the call is placed, so the first
		// frame can reach OnCallbackFunForDataServer.
		ons.regionVideoDataServer();
		ons.regionAudioDataServer();
		if (devInfo != null) {
			isPlayVideo = false;
			if (devInfo.getNetType() == 1) {
				System.out.println("互联网");
				// The stream argument is the saved per-device stream only for video type "H264_2";
				// every other type passes 1.
				callId = ons.callWanVideo(devInfo.getDevid(),
						devInfo.getVideotype(), 0,
						devInfo.getVideotype().equals("H264_2") ? SharedPreferencesMaganger
								.getStream(this, devInfo.getDevid()) : 1,
						devInfo.getAudioType());
				devInfo.setNetType(1);
			} else {
				callId = ons.callLanVideo(devInfo.getDevid(), devInfo.getHkid(),
						devInfo.getVideotype(), 0,
						devInfo.getVideotype().equals("H264_2") ? SharedPreferencesMaganger
								.getStream(this, devInfo.getDevid()) : 1,
						devInfo.getAudioType());
			}
			// This timeout is cancelled by goVideo when the first frame arrives, or by onPause;
			// otherwise after 15000 ms playHandler closes the call and shows a failure toast.
			playHandler.sendEmptyMessageDelayed(0, 15000);
		}
	}

	private void playVideo(DevInfo devInfo) {
		this.devInfo = devInfo;
		playVideo();
	}

	private void initAddMenu() {
		View popView = getLayoutInflater().inflate(R.layout.pupop_item_add,
				null);
		// The popup fills the screen and takes focus; setting a background together with outside
		// touch lets touches outside it close it.
		popWind = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popWind.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		popWind.setOutsideTouchable(true);
		popWind.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	/**
	 * 滑动菜单
	 */
	private void initSwipeList() {
		// Each row gets exactly one swipe item, Delete, so the only index the menu listener
		// handles is 0.
		creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				openItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				openItem.setWidth(DensityUtil.dip2px(DevListActivity.this, 80));
				openItem.setTitle(R.string.device_delete);
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}
		};
		devLv.setPullRefreshEnable(true);
		devLv.setXListViewListener(this);
		// Each row button carries its row index in its view tag, and the four listener classes
		// below parse that tag to find the device.
		adapter = new xDeviceListAdapter(this, deviceDataList,
				new DeleteBtnOnlick(), new AlarmBtnOnlick(),
				new PlaybackBtnOnlick(), new SettingBtnOnlick());
		devLv.setAdapter(adapter);
		devLv.setMenuCreator(creator);
		// 侧边删除响应事件
		devLv.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0: {
					devInfo = deviceDataList.get(position);
					showDeleteDialog();
				}
					break;
				}
			}
		});
		devLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions are one ahead of list indexes here, so position 1 reads index 0.
				devInfo = deviceDataList.get(position - 1);
				// Offline rows only show a toast. With no WAN password the video opens at once.
				// For a device in the database, a stored password that passes doCheckAccessPwd
				// (result 1) opens video, otherwise the update-password dialog opens. A device not
				// in the database has its state requested and the add-password dialog opens.
				if (devInfo.getStatus() == 1) {
					isGosetting = false;
					if (devInfo.getWanPassword() != null) {
						if (device.isExist(devInfo.getDevid())) {// 先判断是否在数据库中
							if (ons.doCheckAccessPwd(device
									.GetPassword(devInfo.getDevid()), device
									.GetWanPassword(devInfo.getDevid())) == 1) {
								goVideo();
							} else {
								inputDialog = xToastEditDialog.createDialog(
										DevListActivity.this,
										R.string.video_update_pwd_tip,
										new onUpdatePwdOnClickListener());
								inputDialog.show();
							}
						} else {
							// Asks for fresh state while the user types, so the WAN password can
							// arrive through updateWanListStatus.
							ons.getState(devInfo.getDevid());
							inputDialog = xToastEditDialog.createDialog(
									DevListActivity.this,
									R.string.video_update_pwd_input,
									new onAddDevicePwdOnClickListener());
							inputDialog.show();
						}
					} else {
						goVideo();
					}
				} else {
					xToast.makeText(DevListActivity.this,
							R.string.device_isoffline).show();
				}
			}
		});
	}

	/**
	 * 设备删除窗口
	 */
	public void showDeleteDialog() {
		deleteDialog.show();
	}

	/**
	 * 访问密码修改操作
	 */
	class onUpdatePwdOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The dialog's views can still be read after dismiss; on a mismatch the same dialog is
			// shown again so the user can retry.
			inputDialog.dismiss();
			EditText pwdEdit = (EditText) inputDialog
					.findViewById(x.Studio.Ali.R.id.msg_edit);
			// 访问密码
			if (ons.doCheckAccessPwd(pwdEdit.getText().toString(), device
					.GetWanPassword(devInfo.getDevid())) == 1) {
				if (isGosetting) {
					goSetting();
				} else {
					playVideo();
				}
				// The typed password is stored on devInfo, in the map and in the database only
				// after the video call or settings screen has been started.
				devInfo.setPassword(pwdEdit.getText().toString());
				deviceInfoMap.put(devInfo.getDevid(), devInfo);
				device.updatePwd(devInfo.getDevid(), pwdEdit.getText()
						.toString());
			} else {
				inputDialog.show();
			}
		}
	}

	/**
	 * 获取SDCARD的容量信息
	 */
	private boolean getTFInfo(String devid) {
		boolean ret = false;
		try {
			// The reply comes back as a String and is parsed; ret is true only if it has a "size"
			// entry other than "0", and any exception leaves it false. Example: size=0 gives
			// false.
			String result = ons.getLanSysInfo(202, devid);
			HashMap<String, String> map = DataUtil.formatData(result);
			if (map != null && map.get("size") != null
					&& !"0".equals(map.get("size"))) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 从数据库获取设备列表
	 */
	public void getDeviceListFormDB() {
		// The Device helper is kept in the field for all later database calls.
		device = new Device(this);
		deviceDataList = device.GetDevList();
		for (DevInfo info : deviceDataList) {
			Log.e(TAG, info.getDevid() + ".." + info.getStatus());
			// Every stored device starts with status 0 until a WAN or LAN reply marks it online.
			info.setStatus(0);
			deviceInfoMap.put(info.getDevid(), info);
		}
	}

	/**
	 * 从互联网获取指定设备状态
	 */
	public void updateWanStatus(String devid) {
		// For one newly added device, asks for its WAN state now and starts a LAN scan 1500 ms
		// later on a daemon Timer.
		ons.getState(devid);
		final Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// 局域网
				ons.refreshLan();
			}
		};
		// 1.5秒后刷新局域网
		timer.schedule(task, 1500);
	}

	/**
	 * 从服务器获取设备状态协议
	 */
	public void updateWanStatus() {
		String info = "";
		try {
			for (int i = 0; i < deviceDataList.size(); i++) {
				// Builds an indexed request; for ids A and B the text is "devid0=A;devid1=B;" and
				// the count is 2. The WAN request is sent only for a non-empty list, but the LAN
				// scan always runs.
				info += "devid" + i + "=" + deviceDataList.get(i).getDevid()
						+ ";";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (deviceDataList.size() > 0) {
			ons.getDevStatusEx(info, deviceDataList.size());
		}
		// 局域网
		ons.refreshLan();
	}

	private void dealLanDevInfos(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {
		Log.e(TAG, "局域网设备回掉 devid:" + devid + ",stats:" + stats + ",hkid:"
				+ hkid + ",devType:" + devType);
		// 将局域网设备加入deviceList
		DevInfo devInfo = new DevInfo();
		devInfo.setDevid(devid);
		devInfo.setName(devid);
		devInfo.setVideotype(devType);
		devInfo.setHkid(hkid);
		devInfo.setChannel(channal);
		devInfo.setStatus(1);
		ons.getLanSysDevInfo(hkid, devid, 0);
		ons.getLanSysDevInfo(hkid, devid, 108);
		devInfo.setAudioType(audioType);
		devInfo.setNetType(2);
		if (deviceInfoMap.get(devid) == null) {
			deviceInfoMap.put(devInfo.getDevid(), devInfo);
		} else {
			DevInfo existInfo = deviceInfoMap.get(devid);
			existInfo.setHkid(hkid);
			existInfo.setStatus(1);
			// 连接类型
			existInfo.setNetType(2);
			existInfo.setVideotype(devType);
			existInfo.setAudioType(audioType);
		}
		notifyLanDevList();
	}

	/**
	 * 更新设备列表数据源并以合适的方式通知列表更新显示
	 */
	public void notifyLanDevList() {
		Log.e(TAG, "更新局域网设备");
		updateDevList();
	}

	/**
	 * 更新在线列表
	 */
	public void updateDevList() {
		if (deviceDataList == null)
			deviceDataList = new ArrayList<DevInfo>();
		// Clears and refills the list, online entries first then the others, before sorting. Any
		// status other than 1 is forced to 0, so a status of 2 shows as offline.
		deviceDataList.clear();
		ArrayList<DevInfo> onlineList = new ArrayList<DevInfo>();
		ArrayList<DevInfo> offlineList = new ArrayList<DevInfo>();
		Set<String> keySet = deviceInfoMap.keySet();
		Iterator<String> it = keySet.iterator();
		while (it.hasNext()) {
			String key = it.next();
			DevInfo info = deviceInfoMap.get(key);
			if (1 == info.getStatus()) {
				onlineList.add(info);
			} else {
				info.setStatus(0);
				offlineList.add(info);
			}
		}
		deviceDataList.addAll(onlineList);
		deviceDataList.addAll(offlineList);
		deviceDataList = SortByOnlineState(deviceDataList);
		if (adapter != null) {
			Log.d(TAG, "---------更新局域网设备列表---------");
			// Points the adapter at the current list object before redrawing.
			adapter.DataSource = deviceDataList;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 更新报警列表
	 */
	private void updateAlarmState() {
		for (DevInfo devInfo : deviceDataList) {
			// 获取摄像头联动报警状态 0：无效1：有效
			if (ons.getLanSysInfo(213, devInfo.getDevid()).contains("1")) {
				devInfo.setAlarm(1);
			} else {
				devInfo.setAlarm(2);
			}
		}
		adapter.notifyDataSetChanged();
		// Ends the refresh only after the alarm states are loaded, through message 4.
		stopRefresh();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		startRefresh(null);
	}

	/**
	 * Called with null from code and with the clicked view from the layout; a second call is
	 * ignored while isRefresh is true.
	 */
	public void startRefresh(View v) {
		if (!isRefresh) {
			isRefresh = true;
			// Message 6 swaps the refresh icon for the progress bar.
			mainHandler.sendEmptyMessage(6);
			Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm",
							Locale.getDefault());
					RefreshTime.setRefreshTime(getApplicationContext(),
							df.format(new Date()));
					mainHandler.sendEmptyMessage(5);
				}
			};
			// After a fixed 2 seconds, whatever has answered by then, message 5 reloads the alarm
			// states and then ends the refresh; message 4 clears isRefresh so another can start.
			timer.schedule(task, 2000);
			// 将在线状态设置为不在线
			if (deviceDataList != null) {
				for (DevInfo info : deviceDataList) {
					info.setStatus(0);
				}
			}
			// Redraws now so every row shows offline until replies arrive; the adapter must
			// already exist, as set up by initSwipeList.
			adapter.notifyDataSetChanged();
			updateWanStatus();
		}
	}

	private void stopRefresh() {
		mainHandler.sendEmptyMessage(4);
	}

	/**
	 * 上拉刷新
	 */
	@Override
	public void onLoadMore() {
	}

	class DeleteBtnOnlick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The row index comes from the button's view tag, set by the adapter.
			int index = Integer.parseInt(v.getTag().toString());
			System.out.println("index=" + index);
			devInfo = deviceDataList.get(index);
			deleteDialog.show();

		}
	}

	class AlarmBtnOnlick implements OnClickListener {
		@Override
		public void onClick(View v) {
			final ImageView iv = (ImageView) v.findViewById(R.id.img_tool_armin);
			final TextView tv = (TextView) v.findViewById(R.id.tv_tool_armin);
			final int index = Integer.parseInt(v.getTag().toString());
			DevInfo devInfo = deviceDataList.get(index);
			if (devInfo.getStatus() == 0) {
				xToastDialog
						.createDialog(DevListActivity.this, 0,
								R.string.device_isoffline, null).show();
			} else {
				// 设置撤防，布防
				final int value = devInfo.getAlarm() == 1 ? 2 : 1;
				if (value == 1) {
					iv.setBackgroundResource(R.drawable.device_tool_disarming);
					tv.setText(R.string.device_tool_unarmin);
				} else {
					iv.setBackgroundResource(R.drawable.device_tool_armin);
					tv.setText(R.string.device_tool_armin);
				}
				deviceDataList.get(index).setAlarm(value);
				if (devInfo.getNetType() == 1) {
					ons.setWanAlam(devInfo.getDevid(), value);
				} else {
					ons.setLanAlam(devInfo.getDevid(), devInfo.getHkid(), value);
				}
			}
		}
	}

	class PlaybackBtnOnlick implements OnClickListener {
		@Override
		public void onClick(View v) {
			int index = Integer.parseInt(v.getTag().toString());
			System.out.println("index=" + index);
			DevInfo devInfo = deviceDataList.get(index);
			// Playback needs status 1 and a storage reply from getTFInfo with a nonzero size; each
			// failed check shows its own message.
			if (devInfo.getStatus() != 1) {
				xToastDialog
						.createDialog(DevListActivity.this, 0,
								R.string.device_isoffline, null).show();
			} else if (!getTFInfo(devInfo.getDevid())) {
				xToastDialog
						.createDialog(DevListActivity.this, 0,
								R.string.setting_tfinfo_noexist, null).show();
			} else {
				goPlayback(devInfo);
			}
		}
	}

	class SettingBtnOnlick implements OnClickListener {
		@Override
		public void onClick(View v) {
			int index = Integer.parseInt(v.getTag().toString());
			devInfo = deviceDataList.get(index);
			// Follows the same password steps as a row tap, but with isGosetting true, so success
			// opens settings.
			if (devInfo.getStatus() == 1) {
				isGosetting = true;
				if (devInfo.getWanPassword() != null) {
					if (device.isExist(devInfo.getDevid())) {// 先判断是否在数据库中
						if (ons.doCheckAccessPwd(device
								.GetPassword(devInfo.getDevid()), device
								.GetWanPassword(devInfo.getDevid())) == 1) {
							goSetting();
						} else {
							inputDialog = xToastEditDialog.createDialog(
									DevListActivity.this,
									R.string.video_update_pwd_tip,
									new onUpdatePwdOnClickListener());
							inputDialog.show();
						}
					} else {
						ons.getState(devInfo.getDevid());
						inputDialog = xToastEditDialog.createDialog(
								DevListActivity.this,
								R.string.video_update_pwd_input,
								new onAddDevicePwdOnClickListener());
						inputDialog.show();
					}
				} else {
					goSetting();
				}
			} else {
				xToast.makeText(DevListActivity.this, R.string.device_isoffline)
						.show();
			}
		}
	}

	class onAddDevicePwdOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			inputDialog.dismiss();
			EditText pwdEdit = (EditText) inputDialog
					.findViewById(x.Studio.Ali.R.id.msg_edit);
			// 访问密码
			if (devInfo.getWanPassword() != null) {
				if (ons.doCheckAccessPwd(pwdEdit.getText().toString(),
						devInfo.getWanPassword()) == 1) {
					Log.e("onAddDevicePwdOnClickListener", "访问密码正确");
					if (isGosetting) {
						goSetting();
					} else {
						playVideo();
					}
					devInfo.setPassword(pwdEdit.getText().toString());
					deviceInfoMap.put(devInfo.getDevid(), devInfo);
					device.insert(devInfo);
				} else {
					Log.e("onAddDevicePwdOnClickListener", "访问密码错误");
					inputDialog.show();
				}
			} else {
				if (isGosetting) {
					goSetting();
				} else {
					playVideo();
				}
			}
		}
	}

	private void goSetting() {
		Intent i = new Intent();
		i.setClass(DevListActivity.this, SettingActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		i.putExtras(mBundle);
		// Started for a result so that a rename made in settings reaches onActivityResult.
		startActivityForResult(i, SETTING_CODE);
	}

	private void goPlayback(DevInfo devInfo) {
		Intent i = new Intent();
		i.setClass(this, TFFileListActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		i.putExtras(mBundle);
		// Started without a result; playback does not change the list.
		startActivity(i);
	}

	private String getSelectedDatesString() {
		Date date = new Date();
		SimpleDateFormat sDay = new SimpleDateFormat("yyyyMMdd");
		return sDay.format(date);
	}

	public void goAdddev(View v) {
	}

	public void goScanQr(View v) {
		// Each add entry closes the popup first, then waits for a device under ADD_CODE.
		popWind.dismiss();
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		startActivityForResult(intent, ADD_CODE);
	}

	public void hideAdd(View v) {
		popWind.dismiss();
	}

	public void goAdd(View v) {
		popWind.dismiss();
		Intent intent = new Intent();
		intent.setClass(this, DeviceAddActivity.class);
		startActivityForResult(intent, ADD_CODE);
	}

	public void goLan(View v) {
		popWind.dismiss();
		Intent intent = new Intent();
		intent.setClass(this, LanDevListActivity.class);
		startActivityForResult(intent, ADD_CODE);
	}

	/**
	 * 语音配置Wifi界面
	 * 
	 * @param v
	 */
	public void goVoiceWifi(View v) {
		popWind.dismiss();
		Intent intent = new Intent();
		intent.setClass(this, QuickSettingWifiNew.class);
		// Started without a result, so a device set up here appears only through later refreshes.
		startActivity(intent);
	}

	private void goVideo() {
		// Clears every playHandler message, including the pending 15-second timeout, so it cannot
		// close the call after VideoActivity opens.
		playHandler.removeCallbacksAndMessages(null);
		Intent i = new Intent();
		i.setClass(DevListActivity.this, VideoActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		mBundle.putString("callid", callId);
		i.putExtras(mBundle);
		startActivity(i);
	}

	/**
	 * 从Activity接受数据
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data Intent does nothing. A rename for an unknown id only rebuilds the list. A
		// returned device replaces any entry with the same id, and its status is then requested.
		switch (requestCode) {
		case SETTING_CODE:
			if (data != null) {
				String deviceid = data.getStringExtra("mDeviceId");
				String newName = data.getStringExtra("newAlias");
				DevInfo existInfo = deviceInfoMap.get(deviceid);
				if (existInfo != null) {
					existInfo.setName(newName);
				}
				updateDevList();
			}
			break;
		case ADD_CODE:
			if (data != null) {
				DevInfo devInfo = (DevInfo) data
						.getSerializableExtra("devInfo");
				if (devInfo != null) {
					String resultItemStr = devInfo.getDevid();
					Log.e("returnNewDevice", resultItemStr);
					deviceInfoMap.put(resultItemStr, devInfo);
					updateDevList();
					updateWanStatus(devInfo.getDevid());
				}
			}
			break;
		}
	}

	/**
	 * 处理返回的数据
	 * 
	 * @param Type
	 * @param Result
	 * @param AttachValueBufSize
	 * @param AttachValueBuf
	 */
	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		// 附带数据可能含有设备密码，不写入日志
		Log.e("OnCallbackFunForComData", Type + "..." + Result);
		// Type 0 makes the service register with the WAN server.
		if (Type == 0) {
			// 登录服务器
			ons.doRegWanService();
		}
		// 刷新互联网列表通知
		if (Type == 113) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Result 1 asks for the WAN device list; result 0 hides the wait dialog and
					// shows the delete-failure toast.
					switch (Result) {
					case 1:
						// 获取设备列表
						ons.getWanListItemEX();
						break;
					case 0:
						waitDiolag.dismiss();
						xToast.makeText(DevListActivity.this,
								R.string.device_delelte_fail).show();
						break;
					default:
						break;
					}
				}
			});
		}
		// 互联网设备状态回调
		if (Type == 119) {
			// Status text is parsed later on the main thread by updateWanListStatus.
			mainHandler.post(new updateWanListStatus(AttachValueBuf));
		}
	}

	/**
	 * 处理视频
	 */
	@Override
	public void OnCallbackFunForDataServer(String deviceId, ByteBuffer buffer,
			int type, int length, int flag, int timestamp) {
		// Only the first data callback after playVideo acts, and every later frame is ignored.
		if (!isPlayVideo) {
			isPlayVideo = true;
			playHandler.sendEmptyMessage(1);
			goVideo();
		}
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
	}

	@Override
	public void OnCallbackFunForIPRateData(String rateData) {
	}

	/**
	 * 局域网回调
	 */
	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {
		if (devid.length() > 3 || !devid.contains("null")) {
			// The posted update always carries status 1, not the stats argument.
			mainHandler.post(new updateLanListView(devid, devType, hkid,
					channal, 1, audioType));
		}
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int state) {
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String deviceId,
			byte[] data, int type, int length, int flag, int timestamp,
			int frameIndex) {
	}

	/**
	 * 设备列表排序
	 * 
	 * @param list
	 * @return
	 */
	public ArrayList<DevInfo> SortByOnlineState(ArrayList<DevInfo> list) {
		// Sorts the input in place and returns that same object, an empty list included, so the
		// list held by the adapter stays valid after the last device is deleted.
		if (list != null && !list.isEmpty()) {
			Collections.sort(list, new TerminalGroupComparator());
		}
		return list;
	}

	/**
	 * Holds the callback arguments so that dealLanDevInfos runs later on mainHandler's thread.
	 */
	private class updateLanListView implements Runnable {
		String devid, devType, audioType;
		int hkid, channal, status;

		public updateLanListView(String devid, String devType, int hkid,
				int channal, int status, String audioType) {
			this.devid = devid;
			this.devType = devType;
			this.hkid = hkid;
			this.channal = channal;
			this.status = status;
			this.audioType = audioType;
		}

		@Override
		public void run() {
			dealLanDevInfos(devid, devType, hkid, channal, status, audioType);
		}
	}

	private class updateWanListStatus implements Runnable {
		String devmessage;

		public updateWanListStatus(String devmessage) {
			this.devmessage = devmessage;
		}

		@Override
		public void run() {
			// Reads devid, pwd, status, devtype and audiotype from the parsed reply; a non-null
			// pwd is written to the database even for an unknown id.
			HashMap<String, String> map = DataUtil.formatData(devmessage);
			String devid = map.get("devid");
			String pwd = map.get("pwd");
			String status = map.get("status");
			String devType = map.get("devtype");
			String audioType = map.get("audiotype");
			DevInfo existInfo = deviceInfoMap.get(devid);
			Log.e(TAG, "设备状态回掉 devid:" + devid + ",stats:" + status);
			if (pwd != null)
				device.updateWanPwd(devid, pwd);
			if (existInfo != null) {
				existInfo.setWanPassword(pwd);
				// An entry already found on the LAN (net type 2) keeps its LAN connection data and
				// only gets call type 1 when status is "1"; otherwise the WAN values overwrite it.
				if (existInfo.getNetType() != 2) {
					existInfo.setStatus(Integer.valueOf(status));
					existInfo.setNetType(1);
					existInfo.setDevid(devid);
					existInfo.setVideotype(devType);
					existInfo.setAudioType(audioType);
					if (1 == existInfo.getStatus()) {
						existInfo.setCallType(1);
						ons.getWanSysDevInfo(existInfo.getDevid(), 0);
						ons.getWanSysDevInfo(existInfo.getDevid(), 108);
					}
				} else {
					if ("1".equals(status)) {
						existInfo.setCallType(1);
					}
				}
			} else {
				// An unknown id becomes a new WAN entry with no name set.
				DevInfo devInfo = new DevInfo();
				devInfo.setDevid(devid);
				devInfo.setVideotype(devType);
				devInfo.setAudioType(audioType);
				devInfo.setNetType(1);
				devInfo.setStatus(Integer.valueOf(status));
				devInfo.setWanPassword(pwd);
				if (1 == devInfo.getStatus()) {
					devInfo.setCallType(1);
					ons.getWanSysDevInfo(devInfo.getDevid(), 0);
					ons.getWanSysDevInfo(devInfo.getDevid(), 108);
				}
				deviceInfoMap.put(devid, devInfo);
			}
			// Message 3 rebuilds and redraws the list from the updated map.
			mainHandler.sendEmptyMessage(3);
		}
	}

	class MainActivityHandler extends Handler {
		/**
		 * With no Looper given, the handler binds to the thread that creates it, here the main
		 * thread in onCreate.
		 */
		public MainActivityHandler() {
		}

		public MainActivityHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 关闭提示窗口
				callDialog.dismiss();
				break;
			case 1:// 显示提示窗口
				callDialog.show();
				break;
			case 3:
				// The list is cleared and refilled in place. SortByOnlineState sorts that same
				// object, so the adapter's reference stays valid without reassigning DataSource.
				deviceDataList.clear();
				ArrayList<DevInfo> onlineList = new ArrayList<DevInfo>();
				ArrayList<DevInfo> offlineList = new ArrayList<DevInfo>();

				Set<String> keySet = deviceInfoMap.keySet();
				Iterator<String> it = keySet.iterator();
				while (it.hasNext()) {
					String key = it.next();
					DevInfo info = deviceInfoMap.get(key);
					if (1 == info.getStatus()) {
						onlineList.add(info);
					} else {
						info.setStatus(0);
						offlineList.add(info);
					}
				}
				deviceDataList.addAll(onlineList);
				deviceDataList.addAll(offlineList);
				deviceDataList = SortByOnlineState(deviceDataList);
				if (adapter != null) {
					Log.d(TAG, "---------更新外网设备列表---------");
					adapter.notifyDataSetChanged();
				}
				break;
			case 4:
				// Clears isRefresh, restores the refresh icon, shows the saved refresh time and
				// closes the list's pull header.
				isRefresh = false;
				findViewById(R.id.refresh_img).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh_pb).setVisibility(View.GONE);
				devLv.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
				devLv.stopRefresh();
				break;
			case 5:
				// Sent by the refresh timer; updateAlarmState then sends message 4.
				updateAlarmState();
				break;
			case 6: 
				findViewById(R.id.refresh_img).setVisibility(View.GONE);
				findViewById(R.id.refresh_pb).setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
