package com.telverel.util;

/**
 * Where input events go: into the add-on service when it runs.
 */
public class EventInjector {
	private static boolean sRunInAddOn = false;

	public static void setRunInAddOn(boolean runInAddOn) {
		sRunInAddOn = runInAddOn;
	}
}
