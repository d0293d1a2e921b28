/*
 * Scans camera preview frames for a QR code and returns the decoded text to the caller as a
 * DevInfo result. The camera opens on resume once camera permission is held and is released on
 * pause. The preview starts only when both the camera and the surface exist, so whichever of them
 * comes last starts it. Each frame goes to onPreviewFrame, which ignores frames without a code and
 * finishes on the first one it decodes.
 */
package x.zxing.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.daltatro.bean.DevInfo;
import com.daltatro.jizhi.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

// Decodes each preview frame (NV21) with zxing; a QR code's text is the device id.
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera camera;
	/**
	 * Read once when the camera opens; every frame is decoded at these dimensions.
	 */
	private Camera.Size size;
	/**
	 * Set while the preview surface exists; null before surfaceCreated and after surfaceDestroyed.
	 */
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.qr_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			// Without the permission the screen closes without calling setResult, so the caller
			// gets the default cancelled result.
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so no more frames reach onPreviewFrame, and
			// camera is nulled so the next onResume opens it again.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera() {
		// Both onResume and the permission result call this; the check keeps a single open camera.
		if (camera != null)
			return;
		camera = Camera.open();
		size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (holder != null)
			startPreview();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {}
		camera.startPreview();
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Only the first width*height bytes, the Y plane of an NV21 frame, are read as luminance;
		// a 640x480 preview uses the first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		String text;
		try {
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return; // no QR code in this frame
		}
		// The decoded text fills both the id and the name, so both read the same.
		DevInfo info = new DevInfo();
		info.setDevid(text);
		info.setName(text);
		setResult(RESULT_OK, new Intent().putExtra("devInfo", info));
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
	}
}
