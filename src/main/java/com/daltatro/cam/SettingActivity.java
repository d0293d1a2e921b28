/*
 * Edits a device's name and, for H264_2 video, its stream choice. onCreate reads the DevInfo extra
 * and sets hasStream, which both hides the stream radio group and decides whether save writes the
 * stream preference. save updates the name when the devid row exists, otherwise inserts the whole
 * DevInfo, then returns the id and the new name as "mDeviceId" and "newAlias".
 */
package com.daltatro.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltatro.bean.DevInfo;
import com.daltatro.db.Device;
import com.daltatro.jizhi.R;
import com.daltatro.util.SharedPreferencesMaganger;

// A device's name and, for H264_2 devices, its stream (1 main, 2 sub).
public class SettingActivity extends Activity {
	private DevInfo devInfo;
	private EditText nameEt;
	private RadioGroup streamRg;
	private boolean hasStream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		((TextView) findViewById(R.id.setting_id_tv)).setText(devInfo.getDevid());
		nameEt = (EditText) findViewById(R.id.setting_name_et);
		nameEt.setText(devInfo.getName());
		streamRg = (RadioGroup) findViewById(R.id.setting_stream_rg);
		// Only a videotype exactly equal to "H264_2" gets a stream choice; a null videotype counts
		// as no.
		hasStream = "H264_2".equals(devInfo.getVideotype());
		if (hasStream) {
			// A stored value of 2 selects sub; any other value selects main.
			streamRg.check(SharedPreferencesMaganger.getStream(this, devInfo.getDevid()) == 2
					? R.id.setting_stream_sub : R.id.setting_stream_main);
		} else {
			streamRg.setVisibility(View.GONE);
		}
	}

	public void goBack(View v) {
		finish();
	}

	public void save(View v) {
		String id = devInfo.getDevid();
		String name = nameEt.getText().toString().trim();
		// A blank name is replaced by the id, as when adding a device.
		if (name.length() == 0)
			name = id;
		Device device = new Device(this);
		// An existing row has only its name changed, so its stored passwords are kept.
		if (device.isExist(id)) {
			device.updateName(id, name);
		} else {
			devInfo.setName(name);
			device.insert(devInfo);
		}
		if (hasStream) {
			SharedPreferencesMaganger.setStream(this, id,
					streamRg.getCheckedRadioButtonId() == R.id.setting_stream_sub ? 2 : 1);
		}
		setResult(RESULT_OK, new Intent().putExtra("mDeviceId", id).putExtra("newAlias", name));
		finish();
	}
}
