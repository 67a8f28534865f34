/*
 * Pairs a mode number with a FrameLayout so both travel together; the layout is held by reference.
 */
package com.gardatix.legacy.airmedia;

import android.widget.FrameLayout;

public class RotateWebViewerSaveObject {
	public int modeState = 0;
	public FrameLayout layout = null;
	
	public RotateWebViewerSaveObject(int _modeState, FrameLayout _layout) {
		modeState = _modeState;
		layout = _layout;
	}	
}
