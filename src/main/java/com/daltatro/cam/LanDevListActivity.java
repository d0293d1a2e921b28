/*
 * Lists cameras found on the local network and returns the tapped one as a DevInfo result.
 * onCreate registers this activity as the OnlineService data callback and calls refreshLan. Each
 * LAN answer comes through OnCallbackFunForLanDate, which moves to the UI thread and appends a
 * DevInfo to devs and its id to the adapter. Both lists grow in the same order, so a tapped
 * position indexes devs directly.
 */
package com.daltatro.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.daltatro.bean.DevInfo;
import com.daltatro.jizhi.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import x1.Studio.Core.IVideoDataCallBack;
import x1.Studio.Core.OnlineService;

// Lists the cameras that answer refreshLan; a tap returns one.
public class LanDevListActivity extends Activity implements IVideoDataCallBack {
	/**
	 * Kept parallel to the adapter, so entry i here is row i in the list.
	 */
	private ArrayList<DevInfo> devs = new ArrayList<DevInfo>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lan_devlist);
		ListView lv = (ListView) findViewById(R.id.lan_lv);
		adapter = new ArrayAdapter<String>(this, R.layout.lan_item);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("devInfo", devs.get(position)));
				finish();
			}
		});
		OnlineService ons = OnlineService.getInstance();
		ons.setCallBackData(this);
		ons.refreshLan();
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channel, int stats, String audioType) {
		// The callback can arrive off the UI thread. Doing the duplicate check and both adds in
		// one UI-thread run keeps them from interleaving.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A device that answers again is ignored, so each devid appears once.
				for (DevInfo d : devs) {
					if (d.getDevid().equals(devid))
						return;
				}
				DevInfo info = new DevInfo();
				info.setDevid(devid);
				info.setName(devid);
				info.setVideotype(devType);
				info.setAudioType(audioType);
				info.setHkid(hkid);
				info.setChannel(channel);
				// Anything that answered is marked online (1) and LAN (2), using DevInfo's codes.
				info.setStatus(1);
				info.setNetType(2);
				devs.add(info);
				adapter.add(devid);
			}
		});
	}

	@Override
	public void OnCallbackFunForComData(int type, int result, int size, String buf) {}

	@Override
	public void OnCallbackFunForDataServer(String id, ByteBuffer buf, int type, int len, int flag, int time) {}

	@Override
	public void OnCallbackFunForGetItem(byte[] bytes, int result) {}

	@Override
	public void OnCallbackFunForIPRateData(String rateData) {}

	@Override
	public void OnCallbackFunForRegionMonServer(int state) {}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String id, byte[] data, int type, int len, int flag,
			int time, int frameIndex) {}
}
