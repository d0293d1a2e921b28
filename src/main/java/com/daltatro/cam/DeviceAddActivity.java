/*
 * Reads an id and an optional name from two text fields. When the id is non-empty, it returns a
 * new DevInfo to the caller as the activity result.
 */
package com.daltatro.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.daltatro.bean.DevInfo;
import com.daltatro.jizhi.R;
import com.daltatro.ui.xToast;

// Adds a device by id; returns its DevInfo under "devInfo".
public class DeviceAddActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
	}

	public void goBack(View v) {
		finish();
	}

	public void add(View v) {
		String id = ((EditText) findViewById(R.id.add_id_et)).getText().toString().trim();
		String name = ((EditText) findViewById(R.id.add_name_et)).getText().toString().trim();
		// An id that is empty after trimming shows a toast and keeps the screen open, so no result
		// is set.
		if (id.length() == 0) {
			xToast.makeText(this, R.string.add_id_empty).show();
			return;
		}
		DevInfo info = new DevInfo();
		info.setDevid(id);
		// A blank name falls back to the id: id "cam01" with no name gives the name "cam01".
		info.setName(name.length() == 0 ? id : name);
		setResult(RESULT_OK, new Intent().putExtra("devInfo", info));
		finish();
	}
}
