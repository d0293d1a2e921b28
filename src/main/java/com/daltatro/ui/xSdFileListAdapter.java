/*
 * Binds each FileInfo in list to a recycled row showing its date, plus its size placed into the
 * ui_file_size string. list is held by reference, so the caller's changes show after
 * notifyDataSetChanged.
 */
package com.daltatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltatro.bean.FileInfo;
import com.daltatro.jizhi.R;

import java.util.List;

/** SD card file rows: date and size. */
public class xSdFileListAdapter extends BaseAdapter {
	public List<FileInfo> list;
	private Context ctx;

	public xSdFileListAdapter(Context ctx, List<FileInfo> list, View.OnClickListener unused) {
		this.ctx = ctx;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(ctx).inflate(R.layout.ui_item_sdfile, parent, false);
		FileInfo f = list.get(position);
		((TextView) v.findViewById(R.id.file_date)).setText(f.getFileDate());
		((TextView) v.findViewById(R.id.file_size)).setText(ctx.getString(R.string.ui_file_size, f.getSize()));
		return v;
	}
}
