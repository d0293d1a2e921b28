package com.daltatro.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Short key beeps. */
public class CueTone {
	private final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);

	public CueTone(Context context) {
	}

	/** Plays ToneGenerator tone type n (0-9 are the DTMF digits) for 100 ms. */
	public void playKeySound(int n) {
		tone.startTone(n, 100);
	}
}
