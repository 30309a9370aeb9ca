/*
 * Opens the camera once a preview surface exists and feeds preview frames to a barcode reader one
 * at a time. onResume either opens the camera at once or waits for surfaceCreated, and mHasSurface
 * tracks which applies; onPause stops the camera and releases it. A frame that holds no code
 * re-arms the one-shot callback, and a decoded frame stops the preview and shows the decoded text.
 */
package com.syvezo.zxing;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syvezo.common.utils.Utils;
import com.syvezo.xiangtan.R;

import java.io.IOException;

/**
 * 扫一扫：相机预览的帧交给 zxing 解码，读不出就取下一帧，读出后停止预览并显示读到的文字。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private boolean mHasSurface;
	private TextView mResultView;
	/**
	 * One reader is reused for every frame, so it is reset after each attempt.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mResultView = (TextView) findViewById(R.id.capture_result);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// After a pause the surface may still exist and surfaceCreated will not fire again, so the
		// camera opens here.
		if (mHasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Cleared so that a later pause does nothing and onResume opens a fresh camera.
			mCamera = null;
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// One-shot means one frame per arming, and onPreviewFrame re-arms only when a frame
			// holds no code.
			mCamera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			Utils.showShort(R.string.capture_camera_failed);
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Reads the whole frame, from (0,0) at full width and height, unmirrored, using only the
		// luminance plane at the start of the data.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			camera.stopPreview();
			mResultView.setText(result.getText());
		} catch (NotFoundException e) {
			camera.setOneShotPreviewCallback(this);
		} finally {
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening a second camera if the surface is reported twice.
		if (!mHasSurface) {
			mHasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	public void back(View v) {
		onBackPressed();
	}
}
