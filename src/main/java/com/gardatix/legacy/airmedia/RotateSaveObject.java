/*
 * Holds a viewer's playback, zoom, page, rotation and dialog state in public fields, so the whole
 * set can be passed along as one object. The constructor only assigns. The matrix, rotation array
 * and rectangle queue are the same references the caller passed, so changes made through the
 * caller's objects show here too.
 */
package com.gardatix.legacy.airmedia;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.telverel.wps.DeviceCapType;

import java.util.concurrent.LinkedBlockingQueue;

public class RotateSaveObject {

	public int curPlayIndex = 0;
	public int modeState = 0;
	public Matrix pinchImageViewMatrix = null;
	public boolean autoPlayFlag = false;
	public DeviceCapType deviceCap = null;
	public int [] rotateRecord = null;
	public int pageW = 0;
	public int pageH = 0;
	public String folderName = "";	
	public int portraitTopOffset = 0;
	public String CurFileName = "";
	public LinkedBlockingQueue<Rect> RectQueue = null;
	public boolean isShowWebSlideDialog = false;
	public boolean isShowSplitDialog = false;
	
	/**
	 * The parameter order differs from the field order: the current file name comes before the
	 * folder name, and the rotation array follows both.
	 */
	public RotateSaveObject(int _curPlayIndex,
							int _modeState,
							Matrix _pinchImageViewMatrix,
							boolean _autoPlayFlag,
							DeviceCapType _DeviceCap,
							int _pageW, 
							int _pageH, 
							String _curFileName, 
							String _folderName,
							int [] _rotateRecord,
							int _portraitTopOffset,
							LinkedBlockingQueue<Rect> _RectQueue,
							boolean _isShowWebSlideDialog,
							boolean _isShowSplitDialog) {
		curPlayIndex = _curPlayIndex;
		modeState = _modeState;
		pinchImageViewMatrix = _pinchImageViewMatrix;
		autoPlayFlag = _autoPlayFlag;
		deviceCap = _DeviceCap;		
		pageW = _pageW;	
		pageH = _pageH;
		CurFileName = _curFileName;
		rotateRecord = _rotateRecord;
		folderName = _folderName;
		portraitTopOffset = _portraitTopOffset;
		RectQueue = _RectQueue;
		isShowWebSlideDialog = _isShowWebSlideDialog;
		isShowSplitDialog  = _isShowSplitDialog;
	}	
}
