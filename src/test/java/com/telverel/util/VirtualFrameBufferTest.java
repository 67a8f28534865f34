/*
 * Tests the camera-backed virtual frame buffer and its native image helpers under Robolectric. One
 * test checks that the capture method can be readied, and one traces a small NV21 frame through a
 * mirror and then a 90-degree turn. The rest drive VirtualFBSurfaceView with shadow cameras, whose
 * preview callback a helper thread fires once a callback buffer has been added, while the test
 * thread calls getJPEG or getBitmap. VirtualFBSurfaceView.mCameraDevice is a static field read by
 * both the view and the helper threads. Every test that opens the view pauses it in finally.
 */
package com.telverel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

// Robolectric, like every test that touches the natives: the library binds to the sandbox's loader.
@RunWith(RobolectricTestRunner.class)
public class VirtualFrameBufferTest {

	@Test
	public void virtualFrameBufferIsReadyWithoutRootOrAddOn() {
		// The second argument is true, and the method must report success with no root or add-on
		// present.
		assertTrue(Tools.initCapMethod(RuntimeEnvironment.getApplication(), true));
	}

	@Test
	public void nv21MirroredThenTurnedBy90() {
		// 6 x 4: luma bytes 0..23 row by row, then 2 rows of 3 V,U pairs 100..111.
		byte[] frame = new byte[36];
		for (int i = 0; i < 24; i++) {
			frame[i] = (byte) i;
		}
		for (int i = 0; i < 12; i++) {
			frame[24 + i] = (byte) (100 + i);
		}
		// Each row is mirrored left to right first, so luma row 0 becomes 5,4,3,2,1,0 and chroma
		// row 0 becomes pairs 104,105 / 102,103 / 100,101.
		ImageUtilJni.mirrorYUV420(frame, 6, 4);
		// The clockwise turn makes new row i from old column i read bottom up, so the first new
		// row is 23,17,11,5. Chroma moves as whole V,U pairs, giving 110,111 then 104,105.
		ImageUtilJni.rotateYUV420(frame, 6, 4, 90);
		// Now 4 x 6.
		assertArrayEquals(new byte[] {
				23, 17, 11, 5, 22, 16, 10, 4, 21, 15, 9, 3,
				20, 14, 8, 2, 19, 13, 7, 1, 18, 12, 6, 0,
				110, 111, 104, 105, 108, 109, 102, 103, 106, 107, 100, 101 }, frame);
	}

	@Test
	public void backCameraFrameComesOutTurnedForThePortraitDisplay() throws Exception {
		// A back camera mounted at 90 degrees, registered as id 0 before the view opens it.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VirtualFBSurfaceView view = new VirtualFBSurfaceView(activity, new SurfaceView(activity), 0);
		try {
			view.startPreviewCamera();
			final Camera camera = VirtualFBSurfaceView.mCameraDevice;
			Camera.Size size = camera.getParameters().getPreviewSize();
			final int w = size.width, h = size.height;
			// Left half dark, right half bright, no colour.
			final byte[] frame = new byte[w * h * 3 / 2];
			Arrays.fill(frame, (byte) 128);
			for (int y = 0; y < h; y++) {
				// 16 and 235 are the bottom and top of the video luma range, which convert to
				// about 0 and 255 in each RGB channel.
				Arrays.fill(frame, y * w, y * w + w / 2, (byte) 16);
				Arrays.fill(frame, y * w + w / 2, y * w + w, (byte) 235);
			}
			// The camera fills the buffer VirtualFBCamPre adds.
			Thread cameraThread = new Thread() {
				public void run() {
					try {
						// Polls for up to 500 x 10 ms, about five seconds, for a callback buffer.
						// After that it fires the frame regardless.
						for (int i = 0; i < 500 && shadowOf(camera).getAddedCallbackBuffers().isEmpty(); i++) {
							Thread.sleep(10);
						}
					} catch (InterruptedException e) {
						// An interrupt ends the thread without firing a frame.
						return;
					}
					shadowOf(camera).invokePreviewCallback(frame);
				}
			};
			cameraThread.start();
			// A 1 MiB output buffer. n is the count of JPEG bytes written, which is then decoded.
			byte[] jpg = new byte[1 << 20];
			int n = view.getJPEG(jpg);
			// Joined after getJPEG so the helper thread does not outlive the test.
			cameraThread.join();

			// Turned clockwise by 90: h x w, and the left half is now on top.
			Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, n);
			// A clockwise turn swaps the sides to h wide and w high. Source column x becomes
			// output row x, so the dark left half is sampled at row w/4 and the bright right half
			// at row 3w/4.
			assertEquals(h, b.getWidth());
			assertEquals(w, b.getHeight());
			assertTrue(Color.red(b.getPixel(h / 2, w / 4)) < 60);
			assertTrue(Color.red(b.getPixel(h / 2, 3 * w / 4)) > 200);
		} finally {
			// Runs even when an assertion fails, so the view is always paused.
			view.pause();
		}
	}

	@Test
	public void installMakesTheServerBinariesExecutable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An empty awscreencap file in the files folder, made non-executable first so only the
		// install can set the bit.
		File server = new File(context.getFilesDir(), "awscreencap");
		new FileOutputStream(server).close();
		server.setExecutable(false);
		Tools.installCapMethodForGingerbreadAbove(context);
		// The bit is polled for up to 250 x 20 ms, about five seconds, instead of being checked
		// once.
		for (int i = 0; i < 250 && !server.canExecute(); i++) {
			Thread.sleep(20);
		}
		assertTrue(server.canExecute());
	}

	/** A back camera 0 and, with its own preview sizes, a front camera 1; both lock exposure. */
	private static VirtualFBSurfaceView openView() {
		// Ids 0 and 1 double as facing values, so camera 0 faces back and camera 1 faces front.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
			// Each camera is opened only to store its parameters and released before the view
			// opens one.
			Camera camera = Camera.open(id);
			Camera.Parameters params = camera.getParameters();
			params.set("auto-exposure-lock-supported", "true");
			if (id == 1) {
				// Only the front camera lists 320x240, which the exposure test reads to tell the
				// cameras apart.
				params.set("preview-size-values", "320x240");
			}
			camera.setParameters(params);
			camera.release();
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VirtualFBSurfaceView view = new VirtualFBSurfaceView(activity, new SurfaceView(activity), 0);
		view.startPreviewCamera();
		return view;
	}

	/** Fills the first buffer that the camera open at that time is given. */
	private static Thread answerOneFrame() {
		Thread thread = new Thread() {
			public void run() {
				try {
					// Gives up after 300 x 10 ms, about three seconds, without sending anything.
					for (int i = 0; i < 300; i++) {
						// The static field is read on every turn because pause, free or a camera
						// switch can change which camera is open. The first added buffer is handed
						// back to the callback as it is.
						Camera camera = VirtualFBSurfaceView.mCameraDevice;
						if (camera != null && !shadowOf(camera).getAddedCallbackBuffers().isEmpty()) {
							shadowOf(camera).invokePreviewCallback(shadowOf(camera).getAddedCallbackBuffers().get(0));
							return;
						}
						Thread.sleep(10);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		thread.start();
		return thread;
	}

	@Test
	public void framesComeFromTheCameraReopenedAfterPauseOrFree() throws Exception {
		VirtualFBSurfaceView view = openView();
		try {
			// After pause, getJPEG still returns a positive byte count, so a camera was opened
			// again for the frame.
			view.pause();
			Thread camera = answerOneFrame();
			assertTrue(view.getJPEG(new byte[1 << 20]) > 0);
			camera.join();

			// free is called with the view's own surface holder, and getBitmap must still return a
			// frame afterwards.
			view.free(view.getSurfaceView().getHolder());
			camera = answerOneFrame();
			assertNotNull(view.getBitmap());
			camera.join();
		} finally {
			view.pause();
		}
	}

	@Test
	public void exposureAfterSwitchingCameraKeepsTheNewCameraSettings() {
		VirtualFBSurfaceView view = openView();
		try {
			// The switch to camera 1 comes before the exposure call. The parameters read back then
			// show both the new compensation of 2 and camera 1's 320 preview width.
			view.changeCamera(1);
			view.setExposureCompensation(2);
			Camera.Parameters params = VirtualFBSurfaceView.mCameraDevice.getParameters();
			assertEquals(2, params.getExposureCompensation());
			assertEquals(320, params.getPreviewSize().width);
		} finally {
			// Switches back to camera 0 even if an assertion failed, then pauses.
			view.changeCamera(0);
			view.pause();
		}
	}
}
