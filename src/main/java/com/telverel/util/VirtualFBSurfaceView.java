/*
 * Wraps one android.hardware.Camera for a preview surface: it opens the device on a dedicated
 * looper thread, picks a preview size, and installs a preview callback that stores each NV21 frame
 * in the static mYuvImage and wakes a waiter on the lock monitor. The frame getters
 * (getOneShotPreviewBitmap, getBitmap, getJPEG) clear mYuvImage, ask mVirtualFBPre to run, wait up
 * to 1000 ms for a frame, then compress it to JPEG at quality 85 and rotate or mirror it. Camera,
 * parameters, sizes and frames are static, so every instance shares them, and the last constructed
 * instance is what getInstance returns. The expected order is construct (opens the camera), then
 * startPreviewCamera or configureCamera, then frame or picture calls, and finally pause or free to
 * release the device. Tap-to-focus, flash and exposure helpers edit the camera parameters on the
 * side.
 */
package com.telverel.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers as SurfaceHolder.Callback on the holder of the SurfaceView passed to the constructor,
 * not on this view's own holder.
 */
@TargetApi(14)
public class VirtualFBSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "AWSENDER";
	private Context mContext;
	private SurfaceView mSurfaceView; // the surfaceview for displaying the preview img
	private Matrix mMatrix;

	/**
	 * Shared by all instances and set to null by stopPreviewAndFreeCamera; getBitmap, getJPEG and
	 * configureCamera test for null to decide whether to reopen the device.
	 */
	public static Camera mCameraDevice;
	/**
	 * Chosen by setPreviewSize as the largest supported size within 800x480; stays 0x0 if no
	 * supported size fits.
	 */
	private static int mPreviewWidth, mPreviewHeight;
	/**
	 * Not reset before each scan in setPreviewSize, so it keeps the largest pair seen by any
	 * earlier call, including calls for another camera.
	 */
	private static int mTheBiggestPreviewWidth, mTheBiggestPreviewHeight;
	/**
	 * Cached parameter set that setFocusArea, setExposureCompensation and set720x480PreviewSize
	 * edit and push; it must be non-null, which configureCamera, changeCamera or the reopen
	 * branches ensure, and free sets it back to null.
	 */
	public static Camera.Parameters mParameters;
	// width and height of the preview frame after applying the display rotation
	private static int mWidth = 0, mHeight = 0;
	/**
	 * Picture size read from the device and raised to the preview size when both of its sides are
	 * smaller.
	 */
	private static int mPictureWidth, mPictureHeight;
	/**
	 * The code treats id 1 as the mirrored camera and id 0 as the default one; the value is
	 * static, so switching cameras affects every instance.
	 */
	private static int mCameraId = 0;
	/**
	 * Result of getDisplayOrientation; the code only distinguishes 0, 90 and 270.
	 */
	private static int mRotationDegree;
	/* For auto focus function to get the focus area from the touching screen */
	private final Rect mPreviewRect = new Rect(0, 0, 0, 0);
	/* timeout in milliseconds when waiting for the camera */
	private static final int WAIT_FOR_COMMAND_TO_COMPLETE = 1000;
	/**
	 * Single-entry list with weight 1, created on first tap; later taps rewrite its rect in place.
	 */
	private List<Area> mFocusArea;
	private List<Area> mMeteringArea;
	private boolean mIsPortrait = false;
	/* whether the host device is a Nexus 7 */
	private static boolean mIsNexus7;

	/**
	 * Reused by getJPEG across calls; it is created lazily and reset before each encode.
	 */
	private static ByteArrayOutputStream mJPEGImage = null;
	/**
	 * Written on the camera thread by the preview callback and cleared by each getter before it
	 * requests a frame, so null means no new frame has arrived yet.
	 */
	private static YuvImage mYuvImage = null;
	OnThumbnailListener mOnThumbnailListener;
	/**
	 * Looper of the newest camera thread started by getCameraInstance; pause quits this one only.
	 */
	private static Looper mLooper = null;
	/**
	 * Last bitmap handed out; it is recycled before the next one is made, so a caller that keeps
	 * an earlier result ends up with a recycled bitmap.
	 */
	private static Bitmap mTempBitmap = null;
	/**
	 * Used only as a plain monitor with synchronized, wait and notify; its ReentrantLock methods
	 * are never called here.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * Gate for the static lock() and unlock() methods.
	 */
	private static ConditionVariable mSig = new ConditionVariable();
	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			Log.d(TAG, "VirtualFBSurfaceView::ShutterCallback onShutter");
			// Requires mContext to supply the audio service; this plays a sound effect as shutter
			// feedback.
			AudioManager mgr = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
		}
	};

	private static VirtualFBSurfaceView sVirtualFBSurfaceView = null;

	// set to true once a preview frame has been requested
	public boolean mIsCameraRunning = false;

	// this boolean is to prevent the camera to take a picture too fast and
	// cause RuntimeException
	public boolean mIsSafeCamera = true;

	/**
	 * Runs once per takePicture call that succeeds; mOnThumbnailListener must already be set,
	 * since the callback calls it without a null check.
	 */
	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] imageData, Camera camera) {
			Log.d(TAG, "VirtualFBSurfaceView:: the picture has been taken");
			// The camera stops its preview after taking a picture, so it is restarted here before
			// the JPEG is processed.
			mCameraDevice.startPreview();
			Bitmap scaledPreviewImgFlip;

			Bitmap decodedImg = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length); // convert to bitmap img
			// Lets the next takePicture call through once the image has arrived.
			mIsSafeCamera = true;
			int orientation = VirtualFBUtil.getDisplayRotation((Activity) mContext);
			int imageOrientation = VirtualFBUtil.getDisplayOrientation(orientation, mCameraId);
			
			Log.i(TAG, "VirtualFBSurfaceView:: rawcallback imageOrientation " + imageOrientation
					+ " mRotationDegree = " + mRotationDegree);
			// the front camera and the Nexus 7 back camera need the opposite rotation
			if (mCameraId == 1 && imageOrientation == 90
					|| (mCameraId == 0 && mIsNexus7 && imageOrientation == 90)) {
				imageOrientation = 270;
			}
			
			// The captured JPEG is rotated but never mirrored, even for camera 1.
			scaledPreviewImgFlip = VirtualFBUtil.rotateAndMirror(
					decodedImg, imageOrientation, false );

			mOnThumbnailListener.callback(scaledPreviewImgFlip);
		}
	};

	/**
	 * Shared callback that every preview setup in this class registers with
	 * setPreviewCallbackWithBuffer.
	 */
	private static Camera.PreviewCallback mPreviewListener;
	/**
	 * 0 wraps frames with the chosen preview size and 1 with the largest supported size; the frame
	 * getters force it back to 0.
	 */
	private static int mOptionPreviewFrame;
	private static VirtualFBCamPre mVirtualFBPre = new VirtualFBCamPre();

	static {
		if (mVirtualFBPre == null)
			throw new NullPointerException(
					"cannot create a VirtualFBCamePre instance");
		/*
		 * this preview callback is for VirtualFBCamPre to get a
		 * onPreviewFrame when called camera.startPreview()
		 */
		mPreviewListener = new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				// An empty or null buffer is only logged and no notify is sent, so a waiting
				// getter times out after 1000 ms.
				if (data != null && data.length > 0) {
					try {
						/*
						 * mOptionPreviewFrame 0 uses the selected preview
						 * size, 1 uses the biggest supported preview size
						 */
						if (mOptionPreviewFrame == 0) {
							mYuvImage = new YuvImage(data,
									ImageFormat.NV21, mPreviewWidth,
									mPreviewHeight, null);
						} else if (mOptionPreviewFrame == 1) {
							mYuvImage = new YuvImage(data,
									ImageFormat.NV21,
									mTheBiggestPreviewWidth,
									mTheBiggestPreviewHeight, null);
						}
					} finally {
						// wake up the thread waiting for a frame
						synchronized (lock) {
							// Wakes at most one waiting getter, and does so even when
							// mOptionPreviewFrame is neither 0 nor 1 and mYuvImage stayed null.
							lock.notify();
						}
					} // finally
				} else {
					Log.e(TAG,
							"VirtualFBSurfaceView:: VirtualFBSurfaceView::PreviewCallback onPreviewFrame ERROR data !!!!!!!!!!!!");
				}
			}
		};

		mOptionPreviewFrame = 0;
	}

	/**
	 * Opens camera mCameraId through getCameraInstance, which blocks for up to 1000 ms, then
	 * becomes the instance returned by getInstance.
	 */
	public VirtualFBSurfaceView(Context context, SurfaceView surfaceView,
			int format) {
		super(context);
		mSurfaceView = surfaceView;
		mContext = context;
		mMatrix = new Matrix();
		getCameraInstance(mCameraId);

		sVirtualFBSurfaceView = this;

	}

	/**
	 * Closing and then opening releases any thread blocked in lock() and leaves the gate open.
	 */
	public static void unlock() {
		mSig.close();
		mSig.open();
	}

	/**
	 * Closes the gate before blocking, so an earlier unlock() does not let this call through; it
	 * always waits for a later unlock().
	 */
	public static void lock() {
		mSig.close();
		mSig.block();
	}

	/**
	 * The camera is configured and previewing before this view is added as a holder callback, so
	 * surfaceCreated may attach the display a second time.
	 */
	public void startPreviewCamera() {
		Log.d(TAG, "VirtualFBSurfaceView::startPreviewCamera");
		configureCamera(mSurfaceView.getHolder());
		mSurfaceView.getHolder().addCallback(this);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Each exposure getter reads fresh parameters from the device; any exception, including a null
	 * camera, is printed and the result stays 0.
	 */
	public float getExposureCompensationStep() {
		float step = 0;
		try {
			step = mCameraDevice.getParameters().getExposureCompensationStep();
			Log.d(TAG, "VirtualFBSurfaceView::exposure compensation step: " + step);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return step;
	}

	public int getMaxExposureCompensation() {
		int max = 0;
		try {
			max = mCameraDevice.getParameters().getMaxExposureCompensation();
			Log.d(TAG, "VirtualFBSurfaceView::max exposure compensation: " + max);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return max;
	}

	public int getMinExposureCompensation() {
		int min = 0;
		try {
			min = mCameraDevice.getParameters().getMinExposureCompensation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "VirtualFBSurfaceView::max exposure compensation: " + min);
		return min;
	}

	public int getExposureCompensation() {
		int value = 0;
		try {
			value = mCameraDevice.getParameters().getExposureCompensation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	@TargetApi(14)
	public void setExposureCompensation(int value) {
		// Example: with a range of -2 to 2, a value of 3 is ignored. Each bound check queries the
		// device again.
		if (value >= getMinExposureCompensation()
				&& value <= getMaxExposureCompensation()) {
			// The value is applied only when auto-exposure lock is supported; otherwise the call
			// does nothing.
			if (mParameters.isAutoExposureLockSupported()) {
				mParameters.setExposureCompensation(value);
				mCameraDevice.setParameters(mParameters);
			}
		}
	}

	public void setOnThumbnailListener(OnThumbnailListener listener) {
		mOnThumbnailListener = listener;
	}

	public interface OnThumbnailListener {
		public void callback(Bitmap bitmap);
	}

	/**
	 * Returns null when no camera is open.
	 */
	public List<String> getSupportedFlashModes() {
		return mCameraDevice != null ? mCameraDevice.getParameters()
				.getSupportedFlashModes() : null;
	}

	public String getFlashMode() {
		return mCameraDevice != null ? mCameraDevice.getParameters()
				.getFlashMode() : null;
	}

	/**
	 * The flash setters start from fresh device parameters rather than mParameters, so the cached
	 * set keeps its old flash mode and a later push of mParameters sends that older value.
	 */
	public void setFlashMode(String string) {
		if (mCameraDevice != null) {
			Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(string);
			try {
				mCameraDevice.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always false for camera 1 and for the device model flagged in getCameraInstance; otherwise
	 * the cached parameters decide.
	 */
	public static boolean isFocusAreaSupported() {
		if ((mCameraId == 1)
				|| (mIsNexus7))
			return false;
		else
			return VirtualFBUtil.isFocusAreaSupported(mParameters);
	}

	private int getAreaSize() {
		// Example: a 720x480 preview rect gives a focus square 90 pixels wide.
		return Math.max(mPreviewRect.width(), mPreviewRect.height()) / 8;
	}

	public Rect getPreviewRect() {
		// Returns a copy, so callers cannot change the internal rect.
		return new Rect(mPreviewRect);
	}

	@TargetApi(14)
	public void onSingleTapUp(View view, int x, int y) {
		setFocusArea(x, y);
	}

	public List<Area> getMeteringAreas() {
		return mMeteringArea;
	}

	public List<Area> getFocusAreas() {
		return mFocusArea;
	}

	/**
	 * Needs setPreviewSize to have run first; with an empty mPreviewRect the area size is 0, and
	 * mMatrix is the identity until setMatrix inverts a real mapping.
	 */
	@SuppressWarnings("deprecation")
	public void setFocusArea(int x, int y) {
		Log.i(TAG, "VirtualFBSurfaceView::VirtualFBSurfaceView::setFocusArea" + " x = " + x + " y = " + y);

		// Tap focus is skipped on the same cameras for which isFocusAreaSupported reports false.
		if ((mCameraId == 1)
				|| (mIsNexus7))
			return;

		// get the appropriate size for a single tap area from the screen on the
		// configured preview screen
		initializeFocusAreas(x, y);
		initializeMeteringAreas(x, y);
		// Both lists are pushed together in a single setParameters call; a failure is printed and
		// the cached values stay in mParameters.
		mParameters.setFocusAreas(getFocusAreas());
		mParameters.setMeteringAreas(getMeteringAreas());

		try {
			mCameraDevice.setParameters(mParameters);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@TargetApi(14)
	private void initializeMeteringAreas(int x, int y) {
		if (mMeteringArea == null) {
			mMeteringArea = new ArrayList<Area>();
			mMeteringArea.add(new Area(new Rect(), 1));
		}
		// the metering area is 1.5 times the focus area
		calculateTapArea(x, y, 1.5f, mMeteringArea.get(0).rect);
	}

	@TargetApi(14)
	private void initializeFocusAreas(int x, int y) {
		if (mFocusArea == null) {
			mFocusArea = new ArrayList<Area>();
			mFocusArea.add(new Area(new Rect(), 1));
		}
		calculateTapArea(x, y, 1f, mFocusArea.get(0).rect);
	}

	private void setMatrix(int width, int height) {
		// A zero size leaves the previous matrix in place.
		if (width == 0 || height == 0)
			return;
		Matrix matrix = new Matrix();
		// The forward matrix maps driver coordinates to the rotated preview of this size.
		VirtualFBUtil.prepareMatrix(matrix, false,
				mRotationDegree, width, height);
		// mMatrix maps preview coordinates back to camera driver coordinates
		matrix.invert(mMatrix);
	}

	/**
	 * Example: with a 0,0,720,480 preview and a size of 90, a tap at (10, 200) asks for left
	 * 10-45=-35 bounded to 0..630 and top 155 bounded to 0..390, then the square is mapped into
	 * driver coordinates through mMatrix.
	 */
	private void calculateTapArea(int x, int y, float areaMultiple, Rect rect) {
		int areaSize = (int) (getAreaSize() * areaMultiple);
		Log.d(TAG, "VirtualFBSurfaceView::calculateTapArea::area size = "
				+ areaSize);

		int left = VirtualFBUtil.clamp(x - areaSize / 2, mPreviewRect.left,
				mPreviewRect.right - areaSize);
		int top = VirtualFBUtil.clamp(y - areaSize / 2, mPreviewRect.top,
				mPreviewRect.bottom - areaSize);
		RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
		mMatrix.mapRect(rectF);
		VirtualFBUtil.rectFToRect(rectF, rect);
	}

	public void setPreviewSize(int width, int height) {
		// The rect and matrix are rebuilt only when the size really changes, so repeated calls
		// with the same size cost nothing.
		if (mPreviewRect.width() != width || mPreviewRect.height() != height) {
			setPreviewRect(new Rect(0, 0, width, height));
			setMatrix(width, height);
		}
	}

	public void setPreviewRect(Rect rect) {
		if (!mPreviewRect.equals(rect)) {
			mPreviewRect.set(rect);
		}
	}

	public void setAutoFlashMode() {
		if (null != mCameraDevice) {
			Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			try {
				mCameraDevice.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnFlashMode() {
		if (null != mCameraDevice) {
			Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			try {
				mCameraDevice.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setOffFlashMode() {
		if (null != mCameraDevice) {
			Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				mCameraDevice.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call starts a new thread; the lock on this instance serialises them, so only one may
	 * find mIsSafeCamera true and start a capture.
	 */
	public void takePicture() {
		Log.d(TAG, "VirtualFBSurfaceView::takePicture");
		// mIsSafeCamera is cleared before takePicture and set again in jpegCallback. Calls made
		// before the picture arrives do nothing. If takePicture throws, the camera is freed and
		// the flag is set again.
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				// This flag is the global flag that judge current camera can
				// take a picture again.
				// if it can, then set the flag as the false to deny another
				// method calls.
				synchronized (VirtualFBSurfaceView.this) {
					if (mIsSafeCamera && mCameraDevice != null) {
						mIsSafeCamera = false;
						try {
							Log.d(TAG,
									"VirtualFBSurfaceView:: It is ready to take a picture");
							mCameraDevice.takePicture(
									mShutterCallback, null, jpegCallback);
						} catch (RuntimeException e) {
							Log.e(TAG, "VirtualFBSurfaceView:: takepicture runtime exception" + e);
							// After a failure the device is released and mCameraDevice is null, so
							// later takePicture calls do nothing until the camera is reopened.
							stopPreviewAndFreeCamera();
							mIsSafeCamera = true;
						}
					}
				}
			}
		});
		mThread.setName("takePicture thread");
		mThread.start();
	}

	public static VirtualFBSurfaceView getInstance() {
		return sVirtualFBSurfaceView;
	}

	// stops the camera looper thread and releases the camera
	public void pause() {
		// mLooper must have been set by getCameraInstance; the join blocks until that thread
		// leaves Looper.loop.
		mLooper.quit();
		try {
			mLooper.getThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// as pause, stop the preview.
		Log.d(TAG, "VirtualFBSurfaceView:: Stop the camera, free it!");
		stopPreviewAndFreeCamera();
	}

	// releases the camera and the buffers held by this class
	public void free(SurfaceHolder holder) {
		// After this call mParameters is null, so parameter-based methods need configureCamera or
		// a frame getter to restore it.
		stopPreviewAndFreeCamera();
		Log.d(TAG, "VirtualFBSurfaceView:: Remove surface holder's callback");
		holder.removeCallback(this);

		if (mTempBitmap != null) {
			Log.d(TAG, "VirtualFBSurfaceView:: The bitmap [" + mTempBitmap + "] is masked as being recycled");
			mTempBitmap.recycle();
			mTempBitmap = null;
		}

		if (mJPEGImage != null) {
			try {
				Log.d(TAG, "VirtualFBSurfaceView:: The jpeg image [" + mJPEGImage + "] is flushed and close");
				mJPEGImage.flush();
				mJPEGImage.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mYuvImage = null;
		mParameters = null;
	}

	/**
	 * Unlike getBitmap, this does not reopen or reconfigure the camera; it expects a preview
	 * already running. On timeout it returns the previous bitmap, which may be null.
	 */
	public Bitmap getOneShotPreviewBitmap() {
		Log.d(TAG, "VirtualFBSurfaceView::getOneShotPreviewBitmap()");
		mYuvImage = null; // re-update imageframe information;

		mVirtualFBPre.run(); // starting VirtualFBCamPre to get
		// PreviewCallback to be called
		if (mYuvImage == null) {
			mIsCameraRunning = true;
			synchronized (lock) {
				try {
					// wait for the image to be arrived.
					if (mYuvImage == null)
						lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
				} catch (InterruptedException e) {
					Log.e(TAG, "VirtualFBSurfaceView:: Cannot satisfy the wating thread because no an image is coming!");
				}
			}// synchronized
			// In this case the previous image is returned.
			if (mYuvImage == null) {
				Log.w(TAG, "VirtualFBSurfaceView:: This thread cannot have the latest preview image, use the previous one to be a surrogate.");
				return mTempBitmap;
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (mYuvImage != null) {
			Log.w(TAG, "VirtualFBSurfaceView:: The image is not null");
			if (mTempBitmap != null){
				Log.d(TAG, "VirtualFBSurfaceView:: TempBitmap: [" + mTempBitmap + "] is recycled");
				mTempBitmap.recycle();
			}
			mTempBitmap = null;
			// The whole frame is encoded at quality 85, then decoded again in setMirrorAndRotate.
			mYuvImage.compressToJpeg(new Rect(0, 0, mYuvImage.getWidth(),
					mYuvImage.getHeight()), 85, out);
		}

		// the front camera image is mirrored
		if (mCameraId == 1) {
			mTempBitmap = setMirrorAndRotate(out, mRotationDegree, true);
		} else {
			mTempBitmap = setMirrorAndRotate(out, mRotationDegree, false);
		}
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mTempBitmap;
	}// end public Bitmap getOneShotPreviewBitmap()

	public Bitmap getBitmap() {
		Bitmap mBitmap = null;

		Log.d(TAG, "VirtualFBSurfaceView:: getBitmap()");
		mYuvImage = null; // re-update imageframe information;

		// reopen the camera or switch back to the default preview size
		if (mCameraDevice == null) {
			getCameraInstance(mCameraId);
			mParameters = mCameraDevice.getParameters();
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mCameraDevice.stopPreview();
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			set720x480PreviewSize(mRotationDegree);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		} else if (mOptionPreviewFrame != 0) {
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mCameraDevice.stopPreview();
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			set720x480PreviewSize(mRotationDegree);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		}

		synchronized (lock) {
			try {
				// run() is called while holding the monitor, so the callback's notify cannot fire
				// until wait releases it. The wait always lasts until a notify or 1000 ms.
				mVirtualFBPre.run(); // starting VirtualFBCamPre to get
										// PreviewCallback to be called
				// wait for the image to be arrived.
				lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
			} catch (InterruptedException e) {
				Log.e(TAG, "VirtualFBSurfaceView:: cannot satisfy the wating thead because no an image is coming!");
			}

		}// synchronized
		// On timeout this returns null and leaves mTempBitmap untouched, unlike
		// getOneShotPreviewBitmap, which returns the previous bitmap.
		if (mYuvImage == null) {
			Log.w(TAG, "VirtualFBSurfaceView:: mYuvImage is null");
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			if (mYuvImage != null) {
				mIsCameraRunning = true;
				if (mTempBitmap != null)
					mTempBitmap.recycle();
				mTempBitmap = null;
				mYuvImage.compressToJpeg(new Rect(0, 0, mYuvImage.getWidth(),
						mYuvImage.getHeight()), 85, out);
			}

			boolean mirror = false; // the default value is false;
			// getBitmap also mirrors the Nexus 7 back camera; getOneShotPreviewBitmap mirrors only
			// the front camera.
			if ((mCameraId == 1) || ((mIsNexus7) && (mCameraId == 0))) {
				mirror = true;
			}
			mTempBitmap = setMirrorAndRotate(out, mRotationDegree, mirror);
			mBitmap = mTempBitmap;
		} // if

		return mBitmap;
	}// getBitmap(...)

	/**
	 * Returns the number of JPEG bytes written to jpgData, or 0 when no frame arrives within 1000
	 * ms. jpgData must hold the whole JPEG or arraycopy throws, and an interrupted wait is passed
	 * on to the caller.
	 */
	public int getJPEG(byte[] jpgData) throws InterruptedException {
		mYuvImage = null; // re-update imageframe information;

		// The reopen path falls through to the same preview setup as a non-zero frame option, so
		// both end with a restarted preview.
		boolean reopened = mCameraDevice == null;
		if (reopened) {
			getCameraInstance(mCameraId);
			mParameters = mCameraDevice.getParameters();
		}

		if (reopened || mOptionPreviewFrame != 0) {
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			mCameraDevice.stopPreview();
			set720x480PreviewSize(mRotationDegree);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		}

		// run() is called outside the monitor here. A frame that arrives before the monitor is
		// taken has already set mYuvImage, so there is no wait for it.
		mVirtualFBPre.run();
		synchronized (lock) {
			// wait until mYuvImage has data update!
			if (mYuvImage == null)
				lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);

		}// synchronized

		if (mYuvImage == null) {
			Log.w(TAG,
					"VirtualFBSurfaceView:: no YUV frame is arrived!");
			return 0;
		}// if
		else {
			// Created once and reused across calls; reset clears old bytes before each encode.
			if (mJPEGImage == null)
				mJPEGImage = new ByteArrayOutputStream();

			if (mYuvImage != null) {
				mIsCameraRunning = true;
				if (mTempBitmap != null)
					mTempBitmap.recycle();
				mTempBitmap = null;
				mJPEGImage.reset();
				System.currentTimeMillis();

				Boolean mirror = false;
				if (mCameraId == 1 || (mCameraId == 0 && mIsNexus7))
					mirror = true;

				if (mirror) {
					// The return values are not used; the steps after this read the same array
					// again through getYuvData().
					ImageUtilJni.mirrorYUV420(mYuvImage.getYuvData(),
							mYuvImage.getWidth(), mYuvImage.getHeight());
				}
				if (mRotationDegree != 0) {
					ImageUtilJni.rotateYUV420(mYuvImage.getYuvData(),
							mYuvImage.getWidth(), mYuvImage.getHeight(),
							mRotationDegree);
				}

				// a rotation by 90 or 270 degrees swaps width and height
				if (mRotationDegree == 90 || mRotationDegree == 270)
					mYuvImage = new YuvImage(mYuvImage.getYuvData(),
							ImageFormat.NV21, mYuvImage.getHeight(),
							mYuvImage.getWidth(), null);
				mYuvImage.compressToJpeg(new Rect(0, 0, mYuvImage.getWidth(),
						mYuvImage.getHeight()), 85, mJPEGImage);

				// Exactly size() bytes are copied; the rest of jpgData is left unchanged.
				System.arraycopy(mJPEGImage.toByteArray(), 0, jpgData, 0,
						mJPEGImage.size());

				return mJPEGImage.size();
			} else
				return 0;
		}// if-else
	}// end getJPEG(byte[] jpgData)

	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	/**
	 * Does nothing when fewer than two cameras exist, and mCameraId keeps its value. Unlike
	 * getCameraInstance, the device is opened on the calling thread and the camera looper thread
	 * is not touched.
	 */
	public void changeCamera(int cameraId) {
		// try to see if we have 2 camera
		if (Camera.getNumberOfCameras() >= 2) {
			mCameraId = cameraId;
			Log.d(TAG, "VirtualFBSurfaceView:: VirtualFBSurfaceView::mCameraId=" + mCameraId);
			// release camera first
			if (mCameraDevice != null) {
				mCameraDevice.stopPreview();
				mCameraDevice.release();
			}
			mCameraDevice = Camera.open(cameraId);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);

			try {
				mCameraDevice.setPreviewDisplay(mSurfaceView.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (Build.PRODUCT.equalsIgnoreCase("nakasi")
					&& Build.MODEL.equalsIgnoreCase("nexus 7")) {
				mIsNexus7 = true;
			} else {
				mIsNexus7 = false;
			}
			// setPreviewSize also recomputes mRotationDegree and pushes the size, so the display
			// orientation is set afterwards.
			mParameters = mCameraDevice.getParameters();
			setPreviewSize(mParameters);

			VirtualFBUtil.setCameraDisplayOrientation(
					(Activity) mContext, cameraId, mCameraDevice);
			mCameraDevice.startPreview();
		}
	} // end changeCamera(int cameraId)

	/**
	 * The order is: open if needed, choose and push the sizes, cache the parameters, size
	 * mVirtualFBPre, compute the rotation, push the size again with the frame dimensions, set the
	 * display orientation, register the callback, start the preview, and only then attach the
	 * holder.
	 */
	public void configureCamera(SurfaceHolder holder) {

		if (mCameraDevice == null)
			getCameraInstance(mCameraId);

		Log.d(TAG,
				"VirtualFBSurfaceView:: VirtualFBSurfaceView::mCameraDevice="
						+ mCameraDevice.getClass().getName() + ", mCameraId="
						+ mCameraId);

		// to set parameters base on CameraId
		Parameters params = mCameraDevice.getParameters();

		setPreviewSize(params);

		mParameters = params;

		mVirtualFBPre.setWidth(mPreviewWidth);
		mVirtualFBPre.setHeight(mPreviewHeight);

		int orientation = VirtualFBUtil
				.getDisplayRotation((Activity) mContext);
		mRotationDegree = VirtualFBUtil.getDisplayOrientation(orientation,
				mCameraId);

		set720x480PreviewSize(mRotationDegree);
		VirtualFBUtil.setCameraDisplayOrientation(
				(Activity) mContext, mCameraId, mCameraDevice);

		// must be put behind setPreviewSize function
		mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);

		mCameraDevice.startPreview();
		try {
			mCameraDevice.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}

	} // configureCamera(SurfaceHolder) holder

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "VirtualFBSurfaceView:: VirtualFBSurfaceView::surfaceCreated()");
		try {
			// If the camera is not open yet, the resulting NullPointerException is caught and
			// printed.
			mCameraDevice.setPreviewDisplay(holder);
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
		}
	} // surfaceCreated

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		try {
			Log.v(TAG,
					"VirtualFBSufaceView::surfaceChanged: " + holder
							+ " width= " + width + " height= " + height
							+ " preview format"
							+ mCameraDevice.getParameters().getPreviewFormat());
			// determine landscape or portrait
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mIsPortrait = false;
			} else {
				mIsPortrait = true;
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return;
	} // surfaceChanged

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "VirtualFBSurface.surfaceDestroyed [" + holder + "]");
		return;
	}

	private static Bitmap setMirrorAndRotate(ByteArrayOutputStream out,
			int degree, boolean mirror) {

		Log.d(TAG, "VirtualFBSurfaceView::setMirrorAndRotate" + " degree="
				+ degree + ", mirror=" + mirror);

		// decodeByteArray returns null for bytes it cannot decode, and that null is passed on to
		// rotateAndMirror.
		Bitmap decodedImg = BitmapFactory.decodeByteArray(out.toByteArray(), 0,
				out.size());
		return VirtualFBUtil.rotateAndMirror(decodedImg, degree,
				mirror);

	}

	private static Bitmap setMirrorAndRotateBitmap(Bitmap bmp, int degree,
			boolean mirror) {

		return VirtualFBUtil.rotateAndMirror(bmp, degree,
				mirror);
	}

	/**
	 * Switches to continuous video focus when supported and not already set; it only edits the
	 * given params, so the caller must push them.
	 */
	protected void setFocusMode(Camera.Parameters params) {
		if (VirtualFBUtil.isSupported(
				Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
				params.getSupportedFocusModes())) {
			String focusMode = params.getFocusMode();
			if (!focusMode.equals(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
		} else {
			params.getFocusMode();
		}
	}

	/**
	 * Applies the size chosen by setPreviewSize, not a fixed one, and swaps the frame width and
	 * height for 90 or 270. Example: 720x480 at 90 gives frame dimensions of 480x720. mParameters
	 * and the camera must be non-null.
	 */
	protected void set720x480PreviewSize(int degree) {
		mParameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
		if ((degree == 90) || (degree == 270)) {
			setPreviewFrameWidth(mPreviewHeight);
			setPreviewFrameHeight(mPreviewWidth);
		}

		else {
			setPreviewFrameWidth(mPreviewWidth);
			setPreviewFrameHeight(mPreviewHeight);
		}

		Log.d(TAG,
				"VirtualFBSurfaceView:: set the adjust values of the preview frame width: " + mPreviewWidth + ", height: " + mPreviewHeight);

		mCameraDevice.setParameters(mParameters);
	}

	protected void setPreviewSize(Camera.Parameters params) {

		mPreviewWidth = 0;
		mPreviewHeight = 0;
		mPictureWidth = 0;
		mPictureHeight = 0;

		List<Size> list = params.getSupportedPreviewSizes();
		// A size replaces the current pick only when both of its sides are at least as large.
		// Example with the order 640x480, 800x480, 720x480: 640x480 is taken, then 800x480, and
		// 720x480 is rejected; an 800x400 arriving after 640x480 would also be rejected.
		for (int pos = 0; pos < list.size(); pos++) {
			Log.d(TAG, "VirtualFBSurfaceView:: the preview sizes: [ ,widht= "
					+ list.get(pos).width + " ,height="
					+ list.get(pos).height + "]");
			// pick the biggest preview size not larger than 800x480
			if (list.get(pos).width <= 800 && list.get(pos).height <= 480) {
				if ((mPreviewWidth <= list.get(pos).width)
						&& (mPreviewHeight <= list.get(pos).height)) {
					mPreviewWidth = list.get(pos).width;
					mPreviewHeight = list.get(pos).height;
				}
			}

			// select the biggest pixels as mTheBiggestPreviewWidth,
			// mTheBiggestPreviewHeight
			if ((mTheBiggestPreviewWidth <= list.get(pos).width)
					&& (mTheBiggestPreviewHeight <= list.get(pos).height)) {
				mTheBiggestPreviewWidth = list.get(pos).width;
				mTheBiggestPreviewHeight = list.get(pos).height;
			}
		}

		mPictureWidth = params.getPictureSize().width;
		mPictureHeight = params.getPictureSize().height;

		// Make sure PictureSize is not smaller than PreviewSize
		if (mPictureWidth < mPreviewWidth 
			&& mPictureHeight < mPreviewHeight) {
				mPictureWidth = mPreviewWidth;
				mPictureHeight = mPreviewHeight;
		}

		// For these three device models the largest preview size is fixed at 1280x720 regardless
		// of the scan.
		if (Build.MODEL.equalsIgnoreCase("t5")
				|| Build.MODEL.equalsIgnoreCase("eben t6")
				|| Build.MODEL.equalsIgnoreCase("eben t7")) {
			mTheBiggestPreviewWidth = 1280;
			mTheBiggestPreviewHeight = 720;
		}

		Log.d(TAG, "VirtualFBSurfaceView:: set previewSize: width= "
				+ mPreviewWidth);
		Log.d(TAG, "VirtualFBSurfaceView:: set previewSize: Height= "
				+ mPreviewHeight);

		params.setPreviewSize(mPreviewWidth, mPreviewHeight);
		params.setPictureSize(mPictureWidth, mPictureHeight);

		// mVirtualFBPre receives the device and size here, so preview frames use the newly chosen
		// dimensions.
		try {
			// use VirtualFBCamPre to set camera for setPreviewCallbackWithBuffer
			mVirtualFBPre.setCamera(mCameraDevice);
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int orientation = VirtualFBUtil
				.getDisplayRotation((Activity) mContext);
		mRotationDegree = VirtualFBUtil.getDisplayOrientation(orientation,
				mCameraId);

		Log.d(TAG, "VirtualFBSurfaceView:: get Display Rotation = "
				+ orientation + ", Display Orientation = " + mRotationDegree);
		if ((mRotationDegree == 90) || (mRotationDegree == 270)) {
			setPreviewFrameWidth(mPreviewHeight);
			setPreviewFrameHeight(mPreviewWidth);
		} else {
			setPreviewFrameWidth(mPreviewWidth);
			setPreviewFrameHeight(mPreviewHeight);
		}
		// Pushes the size choices immediately; callers that change sizes must have stopped the
		// preview first.
		mCameraDevice.setParameters(params);
	}

	// picks the biggest preview size up to 800x480 with an aspect ratio
	// between 1.6 and 1.8
	private void adjustByRatio(Camera.Parameters params) {

		// Starts from the current mPreviewWidth and mPreviewHeight, so it can only grow the pick.
		// Example: 800x480 has a ratio of about 1.667 and qualifies, while 640x480 at about 1.333
		// does not.
		List<Size> list = params.getSupportedPreviewSizes();
		for (int pos = 0; pos < list.size(); pos++) {
			if (list.get(pos).width <= 800 && list.get(pos).height <= 480) {
				float upperBound = 1.8f;
				float lowerBound = 1.6f;
				float ratio = (float) list.get(pos).width
						/ (float) list.get(pos).height;
				Log.d(TAG, "VirtualFBSurfaceView:: upper bound " + upperBound
						+ "lower bound" + lowerBound + " ratio: " + ratio);
				if ((ratio >= lowerBound) && (ratio <= upperBound)) {
					if (mPreviewWidth <= list.get(pos).width
							&& mPreviewHeight <= list.get(pos).height) {
						Log.d(TAG, " changed");
						mPreviewWidth = list.get(pos).width;
						mPreviewHeight = list.get(pos).height;
					}
				}
			}
		}
	}

	/**
	 * Safe to call repeatedly; with no camera it only logs.
	 */
	public static void stopPreviewAndFreeCamera() {
		Log.w(TAG,
				"VirtualFBSurfaceView:: stopPreview and freeCamera are called");
		if (mCameraDevice != null) {
			Log.w(TAG,
					"VirtualFBSurfaceView:: stopPreview and freeCamera are called::mCameraDevice is not null");

			// Wakes any thread waiting on the Camera object's monitor before the device goes away.
			synchronized (mCameraDevice) {
				mCameraDevice.notifyAll();
			}
			mCameraDevice.stopPreview();
			// The callback is cleared before release so no further frames reach mPreviewListener.
			mCameraDevice.setPreviewCallback(null);
			// release the camera for use by other applications
			mCameraDevice.release();
			mCameraDevice = null;

		}
	}

	public static void getCameraInstance(final int cameraId) {
		Log.d(TAG, "VirtualFBSurfaceView::mCameraId=" + mCameraId);

		// Signals when the open attempt has finished, whether or not it succeeded.
		final ConditionVariable startDone = new ConditionVariable();
		// the camera is opened on its own looper thread so its callbacks run there
		new Thread("camera thread") {
			public void run() {
				Log.v(TAG, "VirtualFBSurfaceView:: start loopRun");
				Looper.prepare();

				mLooper = Looper.myLooper();

				try {
					// Any camera already open is released first. If the open then fails,
					// mCameraDevice stays null.
					stopPreviewAndFreeCamera();
					mCameraDevice = Camera.open(cameraId);

				} catch (RuntimeException e) {
					Log.e(TAG, "VirtualFBSurfaceView:: Fail to open camera." + e);

				}
				Log.v(TAG, "VirtualFBSurfaceView:: camera is opened");
				
				startDone.open();
				// runs until the looper is quit by pause()
				Looper.loop();
				Log.v(TAG, "VirtualFBSurfaceView:: getCameraInstance: quit");
			} // run()
		}.start();

		Log.v(TAG, "VirtualFBSurfaceView:: start waiting for looper");
		// On timeout the caller continues anyway, and mCameraDevice may still be null or be set
		// later.
		if (!startDone.block(WAIT_FOR_COMMAND_TO_COMPLETE)) {
			Log.v(TAG, "VirtualFBSurfaceView:: initializeMessageLooper: start timeout");
		}
		if (Build.PRODUCT.equalsIgnoreCase("nakasi")
				&& Build.MODEL.equalsIgnoreCase("nexus 7")) {
			mIsNexus7 = true;
		} else {
			mIsNexus7 = false;
		}

	} // getCameraInstance

	public void onOrientationChanged(int orientation) {
		Log.d(TAG, "VirtualFBSurfaceView::onOrientationChanged");

		Camera.CameraInfo info = new Camera.CameraInfo();

		Camera.getCameraInfo(mCameraId, info);
		// round to the nearest multiple of 90 degrees
		orientation = (orientation + 45) / 90 * 90;

		int rotation = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example with a sensor orientation of 270 and a device angle of 90: the front camera
			// gives (270-90+360)%360 = 180; a back camera with a sensor orientation of 90 gives
			// (90+90)%360 = 180.
			rotation = (info.orientation - orientation + 360) % 360;
		} else { // back-facing camera
			rotation = (info.orientation + orientation) % 360;
		}
		
		// Only the cached parameters change; the rotation reaches the device the next time
		// mParameters is pushed.
		mParameters.setRotation(rotation);
		
	}

	/**
	 * Frame dimensions after rotation are static, so the static getters can read them without an
	 * instance.
	 */
	private void setPreviewFrameWidth(int frameWidth) {
		mWidth = frameWidth;
	}

	public int getCameraId() {
		return mCameraId;
	}

	private static void setPreviewFrameHeight(int frameHeight) {
		mHeight = frameHeight;
	}

	public static int getPreviewFrameWidth() {
		return mWidth;
	}

	public static int getPreviewFrameHeight() {
		return mHeight;
	}

}
