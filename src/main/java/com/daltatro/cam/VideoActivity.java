/*
 * Plays one device's video, either as a live stream or, when the "islive" extra is false, as a
 * playback of a recorded file. OnlineService sends decoded frames into the OnlineService
 * callbacks, which paint them into a single DisplayManagerView. The first frame cancels a 10 s
 * failure timer and hides the loading spinner and the thumbnail. Buttons, swipes and eight preset
 * slots call OnlineService. Each device call uses the WAN variant with the device id when
 * devInfo.getNetType() is 1, and otherwise the LAN variant, mostly with hkid. onResume registers
 * the callback and starts the live call, and onPause closes every stream and stops recording.
 * Several Handlers keep UI work on the main thread and sequence delayed steps: the 3 s bar
 * auto-hide, the record clock, and the PTZ arrow reset after 500 ms.
 */
package com.daltatro.cam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.microembed.displaymodule.DisplayManagerView;
import com.microembed.displaymodule.DisplayView;
import com.daltatro.bean.DevInfo;
import com.daltatro.db.Thumbnail;
import com.daltatro.jizhi.R;
import com.daltatro.ui.xToast;
import com.daltatro.ui.xToastDialog;
import com.daltatro.ui.xToastPresetDialog;
import com.daltatro.util.CueTone;
import com.daltatro.util.FileUtil;
import com.daltatro.util.SharedPreferencesMaganger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.nio.ByteBuffer;

import x1.Studio.Core.IVideoDataCallBack;
import x1.Studio.Core.OnlineService;

public class VideoActivity extends Activity implements IVideoDataCallBack,
		DisplayManagerView.OnDisplayManagerViewListener {

	private ImageView recordBtn;
	private ImageView speakBtn;
	private ImageView captureBtn;
	private ImageView listenBtn;
	private ImageView filpBtn;
	private ImageView presetBtn;
	private LinearLayout recordFlag;
	private TextView recordTimeTv;
	private TextView viewTimeTv;
	private ImageView dianIcon;
	private TextView idTitle;
	private ImageView thumImg;
	public Dialog dialog;
	private DisplayManagerView _displayManager;
	private ProgressBar loadPb;
	private ProgressBar recordPb;
	private LinearLayout subPanelOfPresetposition;
	private CueTone curTone;
	private OnlineService ons;
	private DevInfo devInfo;
	/**
	 * Id of the video call. It is returned by playVideo for live view or taken from the "callid"
	 * extra for playback. closeVideo needs it, and startRecord only records when it is non-null.
	 */
	private String callID;
	private boolean isSpeak = false;
	private boolean isListen = false;
	private boolean isRecord = false;
	/**
	 * Non-null only while a listen call is open; closeListen uses it and then clears it back to
	 * null.
	 */
	private String audioCallID;
	/**
	 * Non-null only while a talk call is open; closeSpeak uses it and then clears it back to null.
	 */
	private String audioSayID;
	private boolean IsPresetCall = true;
	/**
	 * The replace flag and the delete flag below are one-shot switches set from the long-press
	 * dialog. The next onPresetClick reads its flag and resets it.
	 */
	private boolean IsReplacePostion = false;
	private boolean IsDeletePostion = false;
	private boolean isShowUI = true;
	private Dialog presetDialog;
	private boolean isLive;
	/**
	 * Maximum of recordPb; playSize is compared against it as the running sum of received frame
	 * sizes.
	 */
	private int fileSize = 0;
	private int playSize = 0;
	private ReceiveHandler receiveHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		// The launching intent must carry extras with a serializable "devInfo", because
		// getExtras() and devInfo are used without null checks.
		devInfo = (DevInfo) getIntent().getExtras().getSerializable("devInfo");
		isLive = getIntent().getExtras().getBoolean("islive", true);
		fileSize = getIntent().getExtras().getInt("filesize");
		callID = getIntent().getExtras().getString("callid");
		System.out.println("IsVideo................." + callID);
		curTone = new CueTone(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持高亮
		initView();
		// Failure timeout: unless OnCallbackFunForDataServer removes this message on the first
		// frame, handler shows a failure toast after 10 s and closes the screen.
		handler.sendEmptyMessageDelayed(0, 10000);
		// Created on the main thread, so callback results posted to it run on the UI thread.
		receiveHandler = new ReceiveHandler();
	}

	private void playVideo() {
		if (devInfo != null) {
			if (devInfo.getNetType() == 1) {
				System.out.println("互联网");
				// The stream argument is the per-device value stored in preferences for "H264_2"
				// devices and 1 for every other video type. callID is overwritten on each
				// onResume.
				callID = ons.callWanVideo(devInfo.getDevid(),
						devInfo.getVideotype(),
						0,
						devInfo.getVideotype().equals("H264_2") ? SharedPreferencesMaganger
								.getStream(this, devInfo.getDevid()) : 1,
						devInfo.getAudioType());
				devInfo.setNetType(1);
			} else {
				callID = ons.callLanVideo(devInfo.getDevid(),
						devInfo.getHkid(),
						devInfo.getVideotype(),
						0,
						devInfo.getVideotype().equals("H264_2") ? SharedPreferencesMaganger
								.getStream(this, devInfo.getDevid()) : 1,
						devInfo.getAudioType());
			}
		}
	}

	private void initView() {
		try {
			// This runs before the views are looked up. The show branch of showUI only touches
			// views by id and schedules the 3 s hide, so it does not need the fields.
			showUI(true);
			loadPb = (ProgressBar) findViewById(R.id.load_pb);
			dianIcon = (ImageView) findViewById(R.id.dian_icon);
			thumImg = (ImageView) findViewById(R.id.thum_img);
			idTitle = (TextView) findViewById(R.id.video_idtitle);
			recordTimeTv = (TextView) findViewById(R.id.recordflag_tv);
			viewTimeTv = (TextView) findViewById(R.id.viewtime_tv);
			recordPb = (ProgressBar) findViewById(R.id.record_pb);
			// Playback progress is measured in the same units as the frame Size values summed in
			// OnCallbackFunForDataServer.
			recordPb.setMax(fileSize);
			// Playback hides the control bar and the signal icon, shows the progress bar, and
			// titles the screen with the device id rather than its name.
			if (!isLive) {
				findViewById(R.id.buttom_ll).setVisibility(View.GONE);
				recordPb.setVisibility(View.VISIBLE);
				dianIcon.setVisibility(View.GONE);
				idTitle.setText(devInfo.getDevid());
			} else {
				idTitle.setText(devInfo.getName());
			}
			recordFlag = (LinearLayout) findViewById(R.id.recordflag_ll);
			_displayManager = ((DisplayManagerView) findViewById(R.id.displayManagerView));
			_displayManager.setDisplayNum(1);
			_displayManager.setLayout(1);
			_displayManager.setOnDisplayManagerViewListener(this);
			_displayManager.setExclusive(true);
			listenBtn = (ImageView) findViewById(R.id.video_listen_icon);
			speakBtn = (ImageView) findViewById(R.id.video_speak_icon);
			captureBtn = (ImageView) findViewById(R.id.video_capture_icon);
			recordBtn = (ImageView) findViewById(R.id.video_record_icon);
			filpBtn = (ImageView) findViewById(R.id.video_flip_icon);
			presetBtn = (ImageView) findViewById(R.id.video_preset_icon);
			subPanelOfPresetposition = (LinearLayout) findViewById(R.id.SubPanelOfPresetposition);
			// These are queued rather than called, so slot images load first and then the
			// listeners are bound, both after onCreate returns.
			presetHandler.sendEmptyMessage(0);
			presetHandler.sendEmptyMessage(1);
			// A stored thumbnail stands in for the video until uiHandler case 2 clears it on the
			// first frame.
			Thumbnail thum = new Thumbnail(this).Get(devInfo.getDevid());
			if (thum != null) {
				thumImg.setImageBitmap(thum.GetBitmap());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void capture(View v) {
		// showUI(true) restarts the auto-hide timer, so the bars stay up for 3 s after each button
		// press.
		curTone.playKeySound(1);
		showUI(true);
		FileUtil.CheckFilePath(FileUtil.capturePath);
		ons.capture(FileUtil.capturePath, FileUtil.getFileName(true));
	}

	public void speak(View v) {
		showUI(true);
		// Talk and listen are exclusive: opening one closes the other before the toggle below
		// runs.
		if (isListen)
			closeListen();
		if (isSpeak) {
			closeSpeak();
		} else {
			openSpeak();
		}
	}

	private void openSpeak() {
		isSpeak = true;
		speakBtn.setBackgroundResource(R.drawable.video_speak_s);
		if (devInfo.getNetType() == 1) {
			audioSayID = ons.callWanAudioSay(devInfo.getDevid(),
					devInfo.getAudioType());
		} else {
			audioSayID = ons.callLanAudioSay(devInfo.getHkid(),
					devInfo.getAudioType());
		}
	}

	private void closeSpeak() {
		isSpeak = false;
		speakBtn.setBackgroundResource(R.drawable.video_speak);
		if (audioSayID != null) {
			if (devInfo.getNetType() == 1) {
				ons.closeWanAudioSay(devInfo.getDevid(), audioSayID);
			} else {
				ons.closeLanAudioSay(audioSayID);
			}
			audioSayID = null;
		}
	}

	public void listen(View v) {
		showUI(true);
		if (isSpeak)
			closeSpeak();
		if (isListen) {
			closeListen();
		} else {
			openListen();
		}
	}

	private void openListen() {
		isListen = true;
		listenBtn.setBackgroundResource(R.drawable.video_listen_s);
		if (devInfo.getNetType() == 1) {
			audioCallID = ons.callWanAudioListen(devInfo.getDevid(),
					devInfo.getAudioType());
		} else {
			// When a recording is running on a LAN connection, audio recording is added before the
			// listen call is opened.
			if (isRecord)
				ons.aviRecordAudio();
			audioCallID = ons.callLanAudioListen(devInfo.getHkid(),
					devInfo.getAudioType());
		}
	}

	private void closeListen() {
		isListen = false;
		listenBtn.setBackgroundResource(R.drawable.video_listen);
		if (audioCallID != null) {
			if (devInfo.getNetType() == 1) {
				ons.closeWanAudio(devInfo.getDevid(), audioCallID);
			} else {
				ons.closeLanAudio(audioCallID);
			}
			audioCallID = null;
		}
	}

	private void closeVideo() {
		// Each of the three close calls is guarded, so onPause can call all of them even when
		// nothing is open.
		Log.e("callId", callID + "");
		if (callID != null) {
			if (devInfo.getNetType() == 1) {
				ons.closeWanVideo(devInfo.getDevid(), callID);
			} else {
				ons.closeLanVideo(callID);
			}
		}
	}

	public void record(View v) {
		showUI(true);
		if (!isRecord) {
			startRecord();
		} else {
			stopRecord();
		}
	}

	private void startRecord() {
		// isRecord, the record flag and the clock are set even when callID is null. In that case
		// no AVI is started, and stopRecord still resets them all.
		isRecord = true;
		// Routed through uiHandler because startRecord can also run from
		// OnCallbackFunForDataServer, and the view must change on the UI thread.
		uiHandler.sendEmptyMessage(3);
		String path = FileUtil.recordPath;
		FileUtil.CheckFilePath(path);
		countTimeHandler.sendEmptyMessage(0);
		String fileName = FileUtil.getFileName(false);
		// The audio code defaults to 3 and becomes 4 for "G711". The video code defaults to 0 and
		// becomes 1 for "MJPEG". Both go to initAviInfo together with the fixed 12.
		int m_audioType = 3;
		int m_videoType = 0;
		if (callID != null) {
			if (devInfo.getVideotype().equals("MJPEG")) {
				m_videoType = 1;
			}
			if (devInfo.getAudioType().equals("G711")) {
				m_audioType = 4;
			}
			ons.initAviInfo(m_videoType, 12, m_audioType, path, fileName);
			ons.aviRecordVideo();
			recordBtn.setBackgroundResource(R.drawable.video_record_s);
			if (isListen) {
				// Audio recording starts 1 s after video recording when listening is on.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ons.aviRecordAudio();// 开始录制音频
					}
				}, 1000);
			}
		}
	}

	private void stopRecord() {
		// The guard lets onPause call stopRecord unconditionally, and it shows the success toast
		// only when a recording was running.
		if (isRecord) {
			isRecord = false;
			recordFlag.setVisibility(View.GONE);
			xToast.makeText(this, R.string.video_record_success).show();
			ons.stopRecordClose();// 停止录制,会关闭录制视频和录制音频
			recordBtn.setBackgroundResource(R.drawable.video_record);
			countTimeHandler.removeMessages(0);
			// The next recording's clock restarts from 00:00.
			recordTime = 0;
		}
	}

	private int recordTime = 0;
	private int viewTime = 180;

	/**
	 * Case 0 counts the recording time up once per second until stopRecord removes the message.
	 * Case 1 counts viewTime down from 180 s and closes the screen when it reaches 0.
	 */
	Handler countTimeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				recordTimeTv.setText(convertTime(recordTime));
				recordTime++;
				countTimeHandler.sendEmptyMessageDelayed(0, 1000);
				break;
			case 1:
				viewTimeTv.setText(convertTime(viewTime));
				viewTime--;
				countTimeHandler.sendEmptyMessageDelayed(1, 1000);
				if (viewTime == 0) {
					goBack(null);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Formats seconds as mm:ss, or as hh:mm:ss from one hour upward. For example, 65 gives
	 * "01:05", 3725 gives "01:02:05", and 36000 gives "10:00:00" because no pad is added at 10 or
	 * more.
	 */
	public String convertTime(int time) {
		long total = time;
		long hour = total / 3600;
		long minute = (total % 3600) / 60;
		long second = total % 60;
		String secondPad = "";
		String minutePad = "";
		String hourPad = "";
		if (second < 10)
			secondPad = "0";
		if (minute < 10)
			minutePad = "0";
		if (hour < 10)
			hourPad = "0";
		if (hour >= 1) {
			return hourPad
					+ String.valueOf(hour) + ":" + minutePad +

					String.valueOf(minute) + ":" + secondPad +

					String.valueOf(second);
		} else {
			return minutePad +

			String.valueOf(minute) + ":" + secondPad +

			String.valueOf(second);
		}
	}

	/************************* 灯控 ********************************/

	public void led(View v) {
		// The auto-control code 3 and value 0 are sent as they are; LAN uses hkid and WAN uses the
		// device id.
		if (devInfo.getNetType() == 1) {
			ons.setWanPTZAutoControl(devInfo.getDevid(), 3, 0);
		} else {
			ons.setLanPTZAutoControl(devInfo.getHkid(), 3, 0);
		}
	}

	/************************* 镜像翻转 ********************************/

	public void filp(View v) {
		if (devInfo.getNetType() == 1) {
			// Each tap sends both reversal codes, 1 then 2, in that order.
			ons.doWanVideoReversal(devInfo.getDevid(), (short) 1);
			ons.doWanVideoReversal(devInfo.getDevid(), (short) 2);
		} else {
			ons.doLanVideoReversal(devInfo.getHkid(), (short) 1);
			ons.doLanVideoReversal(devInfo.getHkid(), (short) 2);
		}

	}

	/************************************* 预置位 *********************************/

	public void preset(View v) {
		showUI(true);
		// The panel is also hidden by the 3 s auto-hide, which showUI(true) above has just
		// restarted.
		if (subPanelOfPresetposition.getVisibility() == View.GONE) {
			subPanelOfPresetposition.setVisibility(View.VISIBLE);
		} else {
			subPanelOfPresetposition.setVisibility(View.GONE);
		}
	}

	Handler presetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				getPostionPoint();
				break;
			case 1:
				bindPresetEvent();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * message what is the PTZ code forwarded to the device. what 0 also hides all four swipe
	 * arrows before it is forwarded like the other codes.
	 */
	Handler ptzHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				findViewById(R.id.ptz_arrow_right).setVisibility(View.GONE);
				findViewById(R.id.ptz_arrow_left).setVisibility(View.GONE);
				findViewById(R.id.ptz_arrow_up).setVisibility(View.GONE);
				findViewById(R.id.ptz_arrow_down).setVisibility(View.GONE);
			}
			System.out.println("ptz=" + msg.what);
			if (devInfo.getNetType() == 1) {
				ons.setWanPTZ(devInfo.getDevid(), msg.what, 0);
			} else {
				ons.setLanPTZ(devInfo.getHkid(), msg.what, 0);
			}
			super.handleMessage(msg);
		}
	};

	Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showUI(false);
				break;
			case 1:
				// obj is the boxed int that sendMsg posts, which is the cumulative playSize.
				int completeSize = (Integer) msg.obj;
				recordPb.setProgress(completeSize);
				break;
			// Runs once per first-frame detection. Hiding loadPb here is what ends the first-frame
			// branch in OnCallbackFunForDataServer. For live view it also sends the "cmd=1117;"
			// command to the device.
			case 2:
				if (isLive) {
					if (devInfo.getNetType() == 1) {
						ons.sendWanDataNoFormat(devInfo.getDevid(),
								"cmd=1117;");
					} else {
						System.out.println(devInfo.getHkid() + ",.............");
						ons.sendLanDataNoFormat(devInfo.getDevid(),
								devInfo.getHkid(), "cmd=1117;");
					}
				}
				loadPb.setVisibility(View.GONE);
				thumImg.setImageBitmap(null);
				thumImg.setVisibility(View.GONE);
				break;
			case 3:
				recordFlag.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 获得预置位点
	 * */
	private void getPostionPoint() {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Slots 1 to 8 map to presetPath + devid + "_" + n. A slot with a saved file shows that
		// image scaled to 160×120, and a slot without one shows the default drawable.
		for (int i = 1; i < 9; i++) {
			int id = getPostionId(i);
			File file = new File(FileUtil.presetPath + devInfo.getDevid() + "_"
					+ i);
			Bitmap VideoBitmap = null;
			if (file.exists()) {
				VideoBitmap = getImageThumbnail("" + file, 160, 120, options);
			} else {
				VideoBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.fs_player_postion);
			}
			ImageView iv = (ImageView) findViewById(id);
			iv.setImageBitmap(VideoBitmap);
		}
	}

	private Bitmap getImageThumbnail(String imagePath, int width, int height,
			BitmapFactory.Options options) {

		// With inJustDecodeBounds false this decodes the full image, but it serves here only to
		// fill outWidth and outHeight.
		BitmapFactory.decodeFile(imagePath, options);
		int h = options.outHeight;
		int w = options.outWidth;
		int beWidth = w / width;
		int beHeight = h / height;
		int be = 0;
		// The sample size is the smaller of the two ratios, with a minimum of 1. A 640×480 file
		// gives 4 and 4, so it decodes at about 160×120. A 100×80 file gives 0, which is raised to
		// 1.
		if (beWidth < beHeight) {
			be = beWidth;
		} else {
			be = beHeight;
		}
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		// 重新读入图片，读取缩放后的bitmap
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		// Center-crops to exactly width×height and recycles the intermediate bitmap.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * Maps slot 1 to 8 to its ImageView id; any other index gives 0.
	 */
	private int getPostionId(int index) {
		int id = 0;
		switch (index) {
		case 1:
			id = R.id.BtnPosition1;
			break;
		case 2:
			id = R.id.BtnPosition2;
			break;
		case 3:
			id = R.id.BtnPosition3;
			break;
		case 4:
			id = R.id.BtnPosition4;
			break;
		case 5:
			id = R.id.BtnPosition5;
			break;
		case 6:
			id = R.id.BtnPosition6;
			break;
		case 7:
			id = R.id.BtnPosition7;
			break;
		case 8:
			id = R.id.BtnPosition8;
			break;
		}
		return id;
	}

	/**
	 * 绑定预置位点
	 * */
	private void bindPresetEvent() {
		// A tap runs onPresetClick. A long press opens the replace/delete dialog, which also ends
		// in onPresetClick with the pressed view.
		ImageView PostionBtn0 = (ImageView) this.findViewById(R.id.BtnPosition1);
		PostionBtn0.setOnClickListener(new onPostionClickListener());
		PostionBtn0.setOnLongClickListener(new OnLongPostionClickListener());
		ImageView PostionBtn1 = (ImageView) this.findViewById(R.id.BtnPosition2);
		PostionBtn1.setOnClickListener(new onPostionClickListener());
		PostionBtn1.setOnLongClickListener(new OnLongPostionClickListener());
		ImageView PostionBtn2 = (ImageView) this.findViewById(R.id.BtnPosition3);
		PostionBtn2.setOnClickListener(new onPostionClickListener());
		PostionBtn2.setOnLongClickListener(new OnLongPostionClickListener());
		ImageView PostionBtn3 = (ImageView) this.findViewById(R.id.BtnPosition4);
		PostionBtn3.setOnClickListener(new onPostionClickListener());
		PostionBtn3.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn4 = (ImageView) this.findViewById(R.id.BtnPosition5);
		PostionBtn4.setOnClickListener(new onPostionClickListener());
		PostionBtn4.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn5 = (ImageView) this.findViewById(R.id.BtnPosition6);
		PostionBtn5.setOnClickListener(new onPostionClickListener());
		PostionBtn5.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn6 = (ImageView) this.findViewById(R.id.BtnPosition7);
		PostionBtn6.setOnClickListener(new onPostionClickListener());
		PostionBtn6.setOnLongClickListener(new OnLongPostionClickListener());

		ImageView PostionBtn7 = (ImageView) this.findViewById(R.id.BtnPosition8);
		PostionBtn7.setOnClickListener(new onPostionClickListener());
		PostionBtn7.setOnLongClickListener(new OnLongPostionClickListener());
	}

	public void onPresetClick(View target) {
		// Stays 0 if the view is not one of the eight slots, so the file name then ends in "_0".
		int postionNum = 0;
		int postionId = target.getId();
		switch (postionId) {
		case R.id.BtnPosition1:
			postionNum = 1;
			break;
		case R.id.BtnPosition2:
			postionNum = 2;
			break;
		case R.id.BtnPosition3:
			postionNum = 3;
			break;
		case R.id.BtnPosition4:
			postionNum = 4;
			break;
		case R.id.BtnPosition5:
			postionNum = 5;
			break;
		case R.id.BtnPosition6:
			postionNum = 6;
			break;
		case R.id.BtnPosition7:
			postionNum = 7;
			break;
		case R.id.BtnPosition8:
			postionNum = 8;
			break;
		}
		String postionName = devInfo.getDevid() + "_" + postionNum;
		FileUtil.CheckFilePath(FileUtil.presetPath);
		File postionFile = new File(FileUtil.presetPath, postionName);
		// Delete only removes the local image and resets the slot to the default drawable; no
		// device call is made.
		if (IsDeletePostion) {
			if (postionFile.exists()) {
				postionFile.delete();
			}
			IsDeletePostion = false;
			ImageView iv = (ImageView) findViewById(postionId);
			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.fs_player_postion));
		} else {
			// An empty slot, or a pending replace, captures a snapshot into the slot file and
			// sends setPreset value 1. A filled slot sends value 2 with no capture.
			if (!postionFile.exists() || IsReplacePostion) {
				IsReplacePostion = false;
				Bitmap bitmap = ons.captruePreset(FileUtil.presetPath,
						postionName);
				// On a null bitmap nothing is shown and no preset is sent, although the replace
				// flag is already cleared.
				if (bitmap != null) {
					xToast.makeText(this, R.string.video_preset_success).show();
					ImageView iv = (ImageView) findViewById(postionId);
					iv.setImageBitmap(bitmap);
					setPreset(postionNum, 1);
				}
			} else {
				setPreset(postionNum, 2);
			}
		}
	}

	private void setPreset(int postion, int value) {
		showUI(true);
		if (devInfo.getNetType() == 1) {
			ons.setWanPreset(devInfo.getDevid(), postion, value);
		} else {
			ons.setLanPreset(devInfo.getHkid(), postion, value);
		}
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		// Removes the pending failure timeout first, so it cannot fire after the streams are
		// closed.
		handler.removeCallbacksAndMessages(null);
		closeVideo();
		closeListen();
		closeSpeak();
		stopRecord();
		// A playback screen is closed when it leaves the foreground, because onResume only
		// restarts live view.
		if (!isLive) {
			if (!this.isFinishing()) {
				finish();
			}
		}
		super.onPause();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			xToast.makeText(VideoActivity.this, R.string.video_fail).show();
			goBack(null);
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		ons = OnlineService.getInstance();
		ons.setCallBackData(this);
		// Registers the callback now and again 500 ms later, both times on a freshly fetched
		// instance.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ons = OnlineService.getInstance();
				ons.setCallBackData(VideoActivity.this);
			}
		}, 500);
		// Playback does not call playVideo; it relies on the callID passed in the intent.
		if (isLive)
			playVideo();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack(null);
			break;
		}
		// Returns true for every key code, so no key press reaches the default handling; Back
		// closes the screen.
		return true;
	}

	private void showUI(boolean isShowUI) {
		// Dropping the pending hide first means each call restarts the full 3 s window rather than
		// stacking timers.
		uiHandler.removeMessages(0);
		if (isShowUI) {
			// The field is set to the opposite of the argument; only onTouchStart reads it, to log
			// it.
			this.isShowUI = false;
			if (isLive) {
				// The bottom bar is only brought back for live view; playback keeps it hidden.
				findViewById(R.id.buttom_ll).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.video_topbar).setVisibility(View.VISIBLE);
			uiHandler.sendEmptyMessageDelayed(0, 3000);
		} else {
			this.isShowUI = true;
			// Hiding also closes the preset panel, so it never outlives the bars.
			subPanelOfPresetposition.setVisibility(View.GONE);
			findViewById(R.id.video_topbar).setVisibility(View.INVISIBLE);
			findViewById(R.id.buttom_ll).setVisibility(View.GONE);
		}
	}

	class FinishOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Used by the end-of-playback dialog: it dismisses the dialog and closes the screen.
			dialog.dismiss();
			finish();
		}
	}

	class onPostionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onPresetClick(v);
		}
	}

	private class OnLongPostionClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			presetDialog = xToastPresetDialog.createDialog(VideoActivity.this,
					new ReplacePresetOnClickListener(v),
					new DeletePresetOnClickListener(v));
			// Only the 3 s auto-hide is dropped, so the bars stay while the dialog is open.
			uiHandler.removeMessages(0);
			presetDialog.show();
			return true;
		}
	}

	private class ReplacePresetOnClickListener implements View.OnClickListener {
		View view;

		public ReplacePresetOnClickListener(View v) {
			view = v;
		}

		@Override
		public void onClick(View v) {
			// The flag makes the next onPresetClick recapture the slot even though its file
			// exists.
			IsReplacePostion = true;
			onPresetClick(view);
		}
	}

	private class DeletePresetOnClickListener implements View.OnClickListener {
		View view;

		public DeletePresetOnClickListener(View v) {
			view = v;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before onPresetClick so the slot reset happens with the
			// dialog closed.
			IsDeletePostion = true;
			presetDialog.dismiss();
			onPresetClick(view);
		}
	}

	/**
	 * Carries the cumulative size to uiHandler case 1, so recordPb is only updated on the UI
	 * thread.
	 */
	private void sendMsg(int size) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = size;
		uiHandler.sendMessage(msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {

		// For type 107 messages that mention this device, AttachValueBufSize is passed as the
		// message code and Result as the value. ReceiveHandler only acts on code 1132.
		if (Type == 107) {
			if (AttachValueBuf.contains(devInfo.getDevid())) {
				Message msg = new Message();
				msg.what = AttachValueBufSize;
				msg.arg1 = Result;
				receiveHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void OnCallbackFunForDataServer(String devId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int Size, int extra) {
		// A negative Size marks the end of playback. A dialog that closes the screen is then built
		// on the UI thread.
		if (Size < 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = xToastDialog.createDialog(VideoActivity.this, 0,
							R.string.sdfile_play_finish, new FinishOnClickListener());
					dialog.show();
				}
			});
		} else {
			// loadPb stays visible until uiHandler case 2 hides it, so this branch marks the first
			// frames. It cancels the 10 s failure timeout and, for playback, starts recording.
			// Because case 2 runs later on the UI thread, frames that arrive before it runs also
			// enter here; isRecord keeps the recording to the first of them.
			if (loadPb.getVisibility() == View.VISIBLE) {
				handler.removeCallbacksAndMessages(null);
				uiHandler.sendEmptyMessage(2);
				if (!isLive && !isRecord)
					startRecord();
			}
		}
		if (Buf != null) {
			if (!isLive) {
				// playSize grows by each frame's Size and drives recordPb, whose maximum is the
				// "filesize" extra.
				playSize += Size;
				sendMsg(playSize);
			}
			// ByteBuffer.array() needs an array-backed buffer; the frame is drawn into the single
			// display set up in initView.
			_displayManager.currentDisplay().displayVideo(Buf.array(),
					mFrameWidth, mFrameHeight, 0);
		}
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String devId, byte[] data,
			int width, int height, int frameType,
			int frameSize, final int timestamp) {

	}

	@Override
	public void OnCallbackFunForIPRateData(String rate) {
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] data, int length) {

	}

	@Override
	public void OnCallbackFunForLanDate(String Devid, String DevType, int hkid,
			int ChannelCount, int State, String AudioType) {
		// Only three-character device ids that equal this device's id are forwarded. ChannelCount
		// is passed as the message code and hkid as the value, and ReceiveHandler acts only on
		// code 1132.
		if (Devid.length() == 3) {
			if (Devid.equals(devInfo.getDevid())) {
				Message msg = new Message();
				msg.what = ChannelCount;
				msg.arg1 = hkid;
				receiveHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void OnCallbackFunForRegionMonServer(final int result) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A result of -1 shows the capture-failure toast; any other value shows the
				// success toast.
				if (result == -1) {
					xToast.makeText(VideoActivity.this,
							R.string.video_capture_fail).show();
				} else {
					xToast.makeText(VideoActivity.this,
							R.string.video_capture_success).show();
				}
			}
		});
	}

	@Override
	public void onTouchStart() {
		Log.e("onTouchStart", isShowUI + "");
		showUI(true);
	}

	@Override
	public void onSelectionChanged(DisplayView oldView, DisplayView newView) {
	}

	/**
	 * Swipe directions 0 to 3 map to PTZ codes 4, 3, 2 and 1 and show the matching arrow. For
	 * example, a swipe with direction 2 sends 2, then 0 after 500 ms, which hides the arrow. Any
	 * other direction sends 0 at once.
	 */
	@Override
	public void onSwipeOnDisplay(DisplayView view, int direction) {
		if (isLive) {
			int dir = 0;
			switch (direction) {
			case 0:
				dir = 4;
				findViewById(R.id.ptz_arrow_up).setVisibility(View.VISIBLE);
				break;
			case 1:
				dir = 3;
				findViewById(R.id.ptz_arrow_down).setVisibility(View.VISIBLE);
				break;
			case 2:
				dir = 2;
				findViewById(R.id.ptz_arrow_left).setVisibility(View.VISIBLE);
				break;
			case 3:
				dir = 1;
				findViewById(R.id.ptz_arrow_right).setVisibility(View.VISIBLE);
				break;
			}
			// Cancelling the pending 0 keeps the arrow visible when swipes follow each other
			// within 500 ms.
			ptzHandler.removeMessages(0);
			ptzHandler.sendEmptyMessage(dir);
			ptzHandler.sendEmptyMessageDelayed(0, 500);
		}
	}

	/**
	 * The default constructor binds to the creating thread's Looper, which is the main thread when
	 * it is built in onCreate.
	 */
	class ReceiveHandler extends Handler {
		public ReceiveHandler() {
			super();
		}

		public ReceiveHandler(Looper L) {
			super(L);
		}

		public void handleMessage(Message msg) {
			int what = msg.what;
			int value = msg.arg1;
			switch (what) {
			case 1132:
				if (dianIcon.getVisibility() == View.GONE) {
					dianIcon.setVisibility(View.VISIBLE);
				}
				// The first matching message reveals the signal icon, and each later one sets its
				// drawable level to the received value.
				dianIcon.setImageLevel(value);
				break;
			}
			super.handleMessage(msg);
		}
	}
}
