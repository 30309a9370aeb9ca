/*
 * Feeds camera preview frames to the QR scanner screen. The test fires the preview surface's
 * creation callbacks by hand, so the activity opens its camera. It then reads the preview size and
 * delivers two NV21 frames. After an all-white frame the result text must stay empty. After a
 * frame with a QR code drawn into its luminance, the text must be the decoded one.
 */
package com.syvezo.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvezo.xiangtan.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void frameWithQrCodeIsReadAfterAFrameWithout() throws Exception {
		CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
		// the preview surface comes up; the activity opens the camera (Robolectric's camera hands it the frames)
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		// The callbacks are copied first, since one may add or remove callbacks while it runs.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// mCamera is private to the activity; reading it by reflection gives the camera it opened.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 has width×height luminance bytes plus half as many again of chroma; 640×480 gives
		// 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21, luminance first
		// 0xff is full white in the luminance plane.
		Arrays.fill(frame, (byte) 0xff);
		TextView result = (TextView) capture.findViewById(R.id.capture_result);

		// A clone is sent, so the blank frame stays untouched for drawing the code.
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertEquals("", result.getText().toString());

		// The code is size.height pixels square and is drawn from the frame's top-left corner.
		BitMatrix qr = new QRCodeWriter().encode("WAYBOOK-XT-0001", BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					// A dark module sets its luminance byte (row y times width, plus x) to black;
					// chroma is left as it is.
					frame[y * size.width + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals("WAYBOOK-XT-0001", result.getText().toString());
	}
}
