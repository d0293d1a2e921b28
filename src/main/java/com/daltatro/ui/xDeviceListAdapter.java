/*
 * Binds each DevInfo in DataSource to a device row. getView reuses a recycled row, fills in name,
 * id and online text, sets the alarm button's look from the alarm code, and attaches the four
 * caller listeners. Each button is tagged with its row position, so one shared listener can tell
 * which device was tapped. DataSource is held by reference, so the caller's changes show after
 * notifyDataSetChanged.
 */
package com.daltatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.jizhi.R;

import java.util.ArrayList;

/** Device rows: name, id, online state and the alarm, playback, setting and delete buttons. */
public class xDeviceListAdapter extends BaseAdapter {
	public ArrayList<DevInfo> DataSource;
	private Context ctx;
	private OnClickListener delete, alarm, playback, setting;

	public xDeviceListAdapter(Context ctx, ArrayList<DevInfo> list, OnClickListener delete,
			OnClickListener alarm, OnClickListener playback, OnClickListener setting) {
		this.ctx = ctx;
		DataSource = list;
		this.delete = delete;
		this.alarm = alarm;
		this.playback = playback;
		this.setting = setting;
	}

	@Override
	public int getCount() {
		return DataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return DataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it moves.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(ctx).inflate(R.layout.ui_item_device, parent, false);
		DevInfo d = DataSource.get(position);
		((TextView) v.findViewById(R.id.dev_name)).setText(d.getName());
		((TextView) v.findViewById(R.id.dev_id)).setText(d.getDevid());
		TextView state = (TextView) v.findViewById(R.id.dev_state);
		// Only status 1 counts as online; any other value shows offline.
		boolean online = d.getStatus() == 1;
		state.setText(online ? R.string.ui_online : R.string.ui_offline);
		// ARGB colours: opaque green for online, opaque grey for offline.
		state.setTextColor(online ? 0xFF2E7D32 : 0xFF757575);
		bind(v, R.id.btn_delete, position, delete);
		bind(v, R.id.btn_alarm, position, alarm);
		bind(v, R.id.btn_playback, position, playback);
		bind(v, R.id.btn_setting, position, setting);
		// When armed (alarm 1), the button offers disarming. Any other value, including 0 before a
		// status report, shows the arm option.
		boolean armed = d.getAlarm() == 1;
		v.findViewById(R.id.img_tool_armin).setBackgroundResource(
				armed ? R.drawable.device_tool_disarming : R.drawable.device_tool_armin);
		((TextView) v.findViewById(R.id.tv_tool_armin)).setText(
				armed ? R.string.device_tool_unarmin : R.string.device_tool_armin);
		return v;
	}

	private void bind(View row, int id, int position, OnClickListener l) {
		View b = row.findViewById(id);
		// The tag is set again on every bind, so a recycled view reports its current position as a
		// boxed Integer.
		b.setTag(position);
		b.setOnClickListener(l);
	}
}
