/*
 * Plays a Wi-Fi name and password as a sequence of DTMF tones. send builds data, resets index and
 * posts player. Each run of player plays one hex digit and reposts itself until every digit of
 * data has played. onDestroy removes any pending run before releasing the generator.
 */
package com.daltatro.cam.setting;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.daltatro.jizhi.R;
import com.daltatro.ui.xToast;

import java.nio.charset.StandardCharsets;

// Sends name + "\n" + password (UTF-8) as sound: per byte two DTMF tones, high hex digit first;
// digit n is tone n (TONE_DTMF_0..TONE_DTMF_D).
public class QuickSettingWifiNew extends Activity {
	private static final int TONE_MS = 100;
	private EditText nameEt, pwdEt;
	private ToneGenerator toneGen;
	private Handler handler = new Handler();
	private byte[] data;
	private int index; // next digit to play

	private Runnable player = new Runnable() {
		@Override
		public void run() {
			// index counts digits, two per byte: an even index plays the high nibble, an odd one
			// the low. Byte 0x4E plays digit 4, then digit 14.
			int b = data[index / 2] & 0xFF;
			toneGen.startTone(index % 2 == 0 ? b >> 4 : b & 0x0F, TONE_MS);
			// Each repost waits TONE_MS + 50 = 150 ms, leaving 50 ms of silence after each 100 ms
			// tone.
			if (++index < data.length * 2)
				handler.postDelayed(this, TONE_MS + 50);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_wifi);
		nameEt = (EditText) findViewById(R.id.wifi_name_et);
		pwdEt = (EditText) findViewById(R.id.wifi_pwd_et);
		toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(player);
		toneGen.release();
		super.onDestroy();
	}

	public void goBack(View v) {
		finish();
	}

	public void send(View v) {
		String name = nameEt.getText().toString();
		if (name.length() == 0) {
			xToast.makeText(this, R.string.wifi_name_empty).show();
			return;
		}
		// Only the name is required; an empty password still sends the name and the newline.
		data = (name + "\n" + pwdEt.getText()).getBytes(StandardCharsets.UTF_8);
		index = 0;
		// Removing a pending run first means a second tap restarts from index 0 instead of
		// starting two chains on the same index.
		handler.removeCallbacks(player);
		handler.post(player);
	}
}
