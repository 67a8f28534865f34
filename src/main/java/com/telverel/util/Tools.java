/*
 * Chooses and prepares a screen-capture path, and optionally input access, by running shell or su
 * commands and native FbJni calls. initCapMethod is the entry point. It first tries an add-on
 * service chosen by the settings package's certificate hash. Otherwise it picks sh or su from the
 * app's uid and calls prepareFBServer, falling back to media projection from LOLLIPOP on.
 * prepareFBServer either opens the framebuffer directly with FbJni.initFb or, through
 * prepareSFFBServer, launches the awscreencap and awaudiocap binaries from the files directory and
 * polls until the native side connects. Static fields such as SHELL_COMMAND, bSignPlatformKey,
 * bForceToUseSF and the SF limits are shared by every method, so initCapMethod must set them
 * before the others read them.
 */
package com.telverel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telverel.wps.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class Tools {
	/**
	 * Matched against getCertHashCode, the hash of the first signature on the settings package, to
	 * decide whether runAddOn and stopAddOn address the add-on service.
	 */
	public static final int HASH_AOSP = -1263674583; // AOSP
	public static final int HASH_LG = -1160602166; // LG
	public static final int HASH_SAMSUNG = -1283921572; // Samsung

	/**
	 * Shell kept open by startFBServer after it launched the capture binaries, so
	 * closeScreencapShell can later send it exit; null until startFBServer gets a granted shell.
	 */
	static Process shScreencap = null;
	private static final String TAG = "AWSENDER";

	static boolean bSignPlatformKey = false;
	/**
	 * The initializer reads bSignPlatformKey at class load, while it is still false, so
	 * SHELL_COMMAND starts as su; initCapMethod later reassigns both fields together.
	 */
	static String SHELL_COMMAND = (bSignPlatformKey)?"sh":"su";
	/**
	 * When true, the ICE_CREAM_SANDWICH checks in prepareFBServer do not set bForceToUseSF, so
	 * initFb on the framebuffer is tried before the SF server.
	 */
	private static boolean bAlwaysReadFBFirst = false;
	private static boolean bForceToUseSF = false;

	/**
	 * Tiers that setSFMaxResolution rounds down to; its comparisons only give sensible results
	 * while the tiers stay in descending order from VERYHIGH to LOW.
	 */
	public static int RES_VERYHIGH_VALUE = 960;
	public static int RES_HIGH_VALUE = 800;
	public static int RES_MEDIUM_VALUE = 640;
	public static int RES_LOW_VALUE = 480;
	/**
	 * Passed by prepareSFFBServer to awscreencap as both of its size arguments.
	 */
	private static int mSFMaxResolution = RES_HIGH_VALUE;
	private static int mSFMaxFPS = 50;
	public static final int DEF_SF_MAX_FPS			= 50;
	private static int mSFQueueSize = 1;
	public static final int DEF_SF_QUEUE_SIZE	= 1;

	/**
	 * Appended to the awscreencap command line only from JELLY_BEAN_MR1.
	 */
	public static int mDisplayId = 0;

	/**
	 * Returns true when some capture path is ready. With isVirtualFB it only selects server type
	 * 3. Otherwise a started add-on wins. Failing that, the uid picks sh (uid 1000) or su before
	 * prepareFBServer runs, because its branch and every later shell call read these fields.
	 */
	public static boolean initCapMethod(Context context, boolean isVirtualFB) {
		boolean bprepareOK = false;

		if (!isVirtualFB) {
		    /* Check add-on service. */
	        if (runAddOn(context)) {
	        	bprepareOK = true;
	        } else {
	        	/* Check platform key. */
				String packageName = context.getPackageName();
				PackageManager packageManager = context.getPackageManager();
				try
				{
					// If the lookup throws, the earlier bSignPlatformKey and SHELL_COMMAND stay,
					// which is su unless a previous call changed them.
					ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
					Log.i(TAG, "Tools:: app uid = "+ ai.uid);
					if (ai.uid == 1000) {
						Log.d(TAG, "Tools:: app is running as system.");
						bSignPlatformKey = true;
						SHELL_COMMAND = "sh";
					} else {
						Log.d(TAG, "Tools:: app is running as common app. Need root.");
						bSignPlatformKey = false;
						SHELL_COMMAND = "su";
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

	        	// If this fails on LOLLIPOP or later, media projection is flagged with server type
	        	// 1, and true is returned without root.
	        	bprepareOK = prepareFBServer(context);
	        	/* Fall back to media projection for devices without su. */
	        	if (!bprepareOK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        		Log.i(TAG, "Tools:: The Lollipop(5.0) device is not rooted, so enable media projection.");
	        		Global.bUseMediaProjection = true;
	        		FbJni.setFbServerType(1);
	        		bprepareOK = true;
	        	}
			}
        } else {
        	FbJni.setFbServerType(3);
        	bprepareOK = true;
        }

		return bprepareOK;
	}

	/**
	 * Native servers are stopped only when awscreencap shows in ps through SHELL_COMMAND. The 500
	 * ms pause gives them time before the launching shell gets exit. stopAddOn runs either way,
	 * and the result is always true.
	 */
	public static boolean releaseCapMethod(Context context) {
		if (isFBServerRunning(context, SHELL_COMMAND)) {
			FbJni.stopFbServer();
			AudioJni.stopAudioServer();
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {
				Log.e(TAG, "Tools:: "+ e);
			}

			closeScreencapShell();
		}
		stopAddOn(context);
		return true;
	}

	/**
	 * Runs chmod 777 through plain sh, without root, on the binaries and idc file expected in the
	 * files directory. On x86 from GINGERBREAD_MR1 to HONEYCOMB_MR2 it only logs. The shell is not
	 * waited for, so the chmods can still be running when this returns.
	 */
	public static void installCapMethodForGingerbreadAbove(Context context) {
		Log.v("AWSENDER", "installCapMethodForGingerbreadAbove()");
		int sdkVersion = Build.VERSION.SDK_INT;
		String abi = Build.CPU_ABI;
		/* Not support x86 arch 2.3.3~3.0.x . */
		if (abi.toLowerCase().contains("x86") && (sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) && sdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Log.e(TAG, "Tools:: Not support 2.3.3~3.x on x86 arch system.");
		} else {
			try {
				Process sh;
				sh = Runtime.getRuntime().exec("sh");
				OutputStream os = sh.getOutputStream();
				// Make files as executable.
				Tools.writeCommand(os, "chmod 777 "+ context.getFilesDir().getAbsolutePath() +"/awscreencap");
				// Matches startFBServer, which launches awaudiocap only from KITKAT.
				if (sdkVersion >= Build.VERSION_CODES.KITKAT)
					Tools.writeCommand(os, "chmod 777 "+ context.getFilesDir().getAbsolutePath() +"/awaudiocap");
				Tools.writeCommand(os, "chmod 777 "+ context.getFilesDir().getAbsolutePath() +"/busybox");

				Tools.writeCommand(os, "chmod 777 "+ context.getFilesDir().getAbsolutePath() +"/qwerty_awind.idc");
				os.flush();
				os.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Changing a tier affects only later setSFMaxResolution calls; mSFMaxResolution is not
	 * recomputed.
	 */
	public static void setResVeryHighValue(int resVeryHighValue) {
		RES_VERYHIGH_VALUE = resVeryHighValue;
	}

	public static void setResHighValue(int resHighValue) {
		RES_HIGH_VALUE = resHighValue;
	}

	public static void setResMediumValue(int resMediumValue) {
		RES_MEDIUM_VALUE = resMediumValue;
	}

	public static void setResLowValue(int resLowValue) {
		RES_LOW_VALUE = resLowValue;
	}

	/**
	 * Rounds down to the nearest tier. With the defaults, 900 gives 800, 1080 gives 960, and 300
	 * gives the lowest tier, 480, since no tier is below it.
	 */
	public static int setSFMaxResolution(int maxRes) {
		if (maxRes >= RES_VERYHIGH_VALUE)
			mSFMaxResolution = RES_VERYHIGH_VALUE;
		else if (maxRes >= RES_HIGH_VALUE)
			mSFMaxResolution = RES_HIGH_VALUE;
		else if (maxRes >= RES_MEDIUM_VALUE)
			mSFMaxResolution = RES_MEDIUM_VALUE;
		else
			mSFMaxResolution = RES_LOW_VALUE;
		return mSFMaxResolution;
	}

	public static int setSFMaxFPS(int maxFps) {
		// No range check; the value becomes awscreencap's third argument the next time
		// prepareSFFBServer starts the server.
		mSFMaxFPS = maxFps;
		return mSFMaxFPS;
	}

	public static int getSFMaxFPS() {
		return mSFMaxFPS;
	}

	/**
	 * Used as awscreencap's fourth argument on the next start.
	 */
	public static int setSFQueueSize(int queueSize) {
		mSFQueueSize = queueSize;
		return mSFQueueSize;
	}

	/**
	 * Only takes effect if set before configDevices and prepareFBServer read it during
	 * initCapMethod.
	 */
	public static void setAlwaysReadFBFirst(boolean always) {
		bAlwaysReadFBFirst = always;
	}

	/**
	 * Returns true at once if the framebuffer node at FbJni.FB_DEF_PATH is readable, and false if
	 * the node does not exist. Otherwise, when shCmd is granted, a second shell runs chmod 664,
	 * and readability is polled up to 30 times at 1 s intervals, about 30 s, before returning
	 * true.
	 */
	static boolean TryToEnableScreen(Context context, String shCmd) {
		Log.v("AWSENDER", "Tools:: TryToEnableScreen()");
		boolean bEnabled = false;
		try {
			/* Check if "fb0" is not readable. */
			File fb0 = new File(FbJni.FB_DEF_PATH);
			if (fb0.canRead()) {
				bEnabled = true;
			} else if(!fb0.exists()) {
				/* device does not have fb0 at all. */
				bEnabled = false;
			} else {
				int suRet = 0;
				Log.i(TAG, "Tools:: Can't read/write fb0. Try to change the permission.");

				/* Grating root privilege. */
				Process sh = Runtime.getRuntime().exec(shCmd);
				OutputStream os = sh.getOutputStream();
				writeCommand(os, "exit");
				os.flush();
				os.close();
				// A shell that only exits is a probe: exit code 0 means shCmd was granted, so the
				// real commands go to a fresh shell only after that.
				suRet = sh.waitFor();
				if (suRet == 0) {
					/* Change "fb0" permission. */
					Process shroot = Runtime.getRuntime().exec(shCmd);
					os = shroot.getOutputStream();
					String cmd = "chmod 664 "+ FbJni.FB_DEF_PATH;
					Log.d(TAG, cmd);
					writeCommand(os, cmd);
					os.flush();
					writeCommand(os, "exit");
					os.flush();
					os.close();

					for (int i=0;i<30;i++) {
						if (fb0.canRead()) {
							break;
						} else {
							TimeUnit.MILLISECONDS.sleep(1000);
						}
					}
					bEnabled = true;
				} else {
					bEnabled = false;
				}
			}
		} catch (Exception e)  {
			Log.e(TAG, "Tools:: ", e);
		}
		return bEnabled;
	}

	/**
	 * Probes SHELL_COMMAND the same way. Unless runAddOn starts the add-on, it then gives the
	 * /dev/input nodes to the app's uid with mode 660. runAddOn has the same side effects here as
	 * in initCapMethod. A refused shell or any exception gives false.
	 */
	public static boolean IsMultiTouchDevice(Context context) {

		/* Grating root privilege. */
		int suRet = 0;
		try {
			Process sh = Runtime.getRuntime().exec(SHELL_COMMAND);
			OutputStream os = sh.getOutputStream();
			writeCommand(os, "exit");
			os.flush();
			os.close();
			suRet = sh.waitFor();
			if (suRet == 0) {
				File event0 = new File("/dev/input/event0");
				if (!runAddOn(context)) {
					/* Change all modes of device input node from "shell" to "su". */
					Process shroot = Runtime.getRuntime().exec(SHELL_COMMAND);
					os = shroot.getOutputStream();
					String cmd = "chown "+ context.getApplicationInfo().uid +" /dev/input/*";
					Log.d(TAG, cmd);
					writeCommand(os, cmd);
					os.flush();
					cmd = "chmod 660 /dev/input/*";
					Log.d(TAG, cmd);
					writeCommand(os, cmd);
					os.flush();
					writeCommand(os, "exit");
					os.flush();
					os.close();
				}

				// Waits up to 10 s for event0 to become readable. Success is decided by
				// InputUtilJni.openMtEvent, and cleanUp then closes what the probe opened.
				for (int i = 0; i < 10; i++) {
					if (event0.canRead()) {
						if (InputUtilJni.openMtEvent() >= 0) {
							InputUtilJni.cleanUp();
							return true;
						}
						// A readable event0 whose open fails ends the wait at once with false.
						break;
					}
					TimeUnit.MILLISECONDS.sleep(1000);
				}
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}


	/**
	 * Sends every command to one shCmd shell without a probe or exit-code check, so true only
	 * means the writes did not throw. Besides /dev/input it gives /dev/uinput to the app.
	 * prepareFBServer passes sh for the platform-key build and su otherwise.
	 */
	static boolean TryToEnableInput(Context context, String shCmd) {
		Log.v("AWSENDER", "Tools:: TryToEnableInput()");

	    Runtime runtime = Runtime.getRuntime();
		boolean bEnabled = false;
		try
		{
			Process process = runtime.exec(shCmd);
	        DataOutputStream os = new DataOutputStream(process.getOutputStream());
			/* Change all modes of device input node from "shell" to "su". */
	        int appUid = context.getApplicationInfo().uid;
	        os.writeBytes("chown "+ appUid +" /dev/input/*\n");
	        os.flush();
	        os.writeBytes("chmod 660 /dev/input/*\n");
	        os.flush();
	        os.writeBytes("chown "+ appUid +" /dev/uinput\n");
	        os.flush();
	        os.writeBytes("chmod 660 /dev/uinput\n");
	        os.flush();

			File awindIdc = new File("/system/usr/idc/qwerty_awind.idc");
			// The idc file is copied from the files directory only when missing or empty, and
			// /system is remounted read-write just around the copy, then back to read-only.
			if (!awindIdc.exists() || (awindIdc.length() == 0)) {
		        /* Need rw permission on /system. */
		        os.writeBytes("mount -o remount,rw /system\n");
		        os.flush();
				os.writeBytes("cat "+ context.getFilesDir().getAbsolutePath() +"/qwerty_awind.idc > /system/usr/idc/qwerty_awind.idc\n");
				os.flush();
		        os.writeBytes("chmod 644 /system/usr/idc/qwerty_awind.idc\n");
		        os.writeBytes("mount -o remount,ro /system\n");
		        os.flush();
			}
	        os.writeBytes("exit\n");
	        os.flush();
	        os.close();
	        bEnabled = true;
		} catch (Exception e) {
			Log.e(TAG, "Tools:: ", e);
		}
		return bEnabled;
	}

	/**
	 * The newline makes the shell run the line; getBytes replaces characters outside ASCII.
	 */
	static void writeCommand(OutputStream os, String command) throws Exception {
		String s = command + "\n";
		os.write(s.getBytes("ASCII"));
	}

	/**
	 * Check if "su" exists.
	 * @return boolean
	 */
	static boolean hasRootPermission() {
		// Only checks for an su file in the two system directories and never runs it, so a present
		// su can still be refused later.
		boolean rooted = true;
		try {
			File su = new File("/system/bin/su");
			if (su.exists() == false) {
				su = new File("/system/xbin/su");
				if (su.exists() == false) {
					rooted = false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Tools:: hasRootPermission: Can't obtain root : " + e);
			rooted = false;
		}
		return rooted;
	}

	/**
	 * Looks in /system/bin, then /system/xbin. Callers use the result to choose between the system
	 * tool and the busybox copy in the files directory.
	 */
	static boolean hasExecutable(String s) {
		boolean has = true;
		try {
			File exe = new File("/system/bin/"+ s);
			if (exe.exists()) {
				return has;
			}

			exe = new File("/system/xbin/"+ s);
			if (exe.exists()) {
				return has;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Used below M. Runs ps without root, or busybox ps w when no system ps exists, and stops at
	 * the first output containing awscreencap.
	 */
	static boolean isFBServerRunning(Context context) {
		boolean bRunning = false;
		String result = "";
		try
		{
			Process sh;
			if (hasExecutable("ps")) {
				sh = Runtime.getRuntime().exec("ps");
			} else {
				sh = Runtime.getRuntime().exec(context.getFilesDir().getAbsolutePath() +"/busybox ps w");
			}
            InputStream is = sh.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
            	// Lines are joined with no separator, and each search covers all the text read so
            	// far.
            	result += line;
    			int pos = result.indexOf("awscreencap");
    			if (pos > 0) {
    				bRunning = true;
    	            break;
    			}
            }

            isr.close();
            is.close();
        }
        catch (IOException e)
        {
        	Log.e(TAG, "Tools:: isFBServerRunning():" + e);
        }
		catch (Exception e)
		{
			Log.e(TAG, "Tools:: isFBServerRunning():" + e);
		}
		Log.d(TAG, "Tools:: isFBServerRunning = " + bRunning);
		return bRunning;
	}

	/**
	 * From M on, ps runs inside a shCmd shell after the same exit probe; a refused probe gives
	 * false. Below M it delegates to the one-argument version.
	 */
	static boolean isFBServerRunning(Context context, String shCmd) {
		Log.v("AWSENDER", "Tools:: isFBServerRunning()");
		// On Android 6.0+, run "ps" through the given shell command
		// to check if awscreencap is still running.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return isFBServerRunning(context);
		}

		boolean bRunning = false;
		try
		{
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();
			writeCommand(os, "exit");
			os.flush();
			os.close();
			int suRet = sh.waitFor();
			if (suRet == 0) {
				sh = Runtime.getRuntime().exec(shCmd);
				os = sh.getOutputStream();
				String cmd = "ps";
				writeCommand(os, cmd);
				os.flush();

	            InputStream is = sh.getInputStream();
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);

	            // The shell stays open, so only read while output is available.
	            do {
	            	// The first line is read unconditionally. Later ones are read only while
	            	// ready() reports buffered data, because readLine after the last output would
	            	// block on the open shell.
	            	int pos = br.readLine().indexOf("awscreencap");
	    			if (pos > 0) {
	    				bRunning = true;
	    	            break;
	    			}
	            } while (br.ready());

	            isr.close();
	            is.close();
				os.close();
				// destroy ends the ps shell, which was never sent exit.
				sh.destroy();
			} else {
				bRunning = false;
				Log.w(TAG, "Tools:: isFBServerRunning(): suRet == "+ suRet +" Not grant su.");
			}
        }
        catch (IOException e)
        {
        	Log.e(TAG, "Tools:: isFBServerRunning():" + e);
        }
		catch (Exception e)
		{
			Log.e(TAG, "Tools:: isFBServerRunning():" + e);
		}
		return bRunning;
	}

	/**
	 * After the probe, the granted shell is kept in shScreencap and the binaries are launched from
	 * it. With default fields and API JELLY_BEAN_MR1 or later the line is awscreencap 800 800 50 1
	 * 0 &. True only means the commands were written; prepareSFFBServer then polls ps to see
	 * whether the server came up.
	 */
	static boolean startFBServer(Context context, int maxAllowedSize, int SFMaxFPS, int SFQueueSize, int priority, String shCmd) {
		Log.v("AWSENDER", "Tools:: startFBServer()");
		boolean bStarted = false;
		try
		{
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();
			writeCommand(os, "exit");
			os.flush();
			os.close();
			int suRet = sh.waitFor();
			if (suRet == 0) {
				shScreencap =  Runtime.getRuntime().exec(shCmd);
				os = shScreencap.getOutputStream();
				String cmd = context.getFilesDir().getAbsolutePath() +"/awscreencap "+ maxAllowedSize +" "+ maxAllowedSize +" "+ SFMaxFPS +" "+ SFQueueSize;
				/* From 4.2, also pass the display id. */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					cmd += " "+ Tools.mDisplayId;
				}
				// The & lets the shell read the next command while awscreencap keeps running.
				cmd += " &";
				Log.d(TAG, cmd);
				writeCommand(os, cmd);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					cmd = context.getFilesDir().getAbsolutePath() +"/awaudiocap &";
					Log.d(TAG, cmd);
					writeCommand(os, cmd);
				}

				// The stream stays open because shScreencap is reused by closeScreencapShell.
				os.flush();
				bStarted = true;
			} else {
				bStarted = false;
				Log.w(TAG, "Tools:: startFBServer(): suRet == "+ suRet +" Not grant su.");
			}
        }
        catch (IOException e)
        {
        	Log.e(TAG, "Tools:: startFBServer():" + e);
        }
		catch (Exception e)
		{
			Log.e(TAG, "Tools:: startFBServer():" + e);
		}

		return bStarted;
	}

	/**
	 * Does nothing when startFBServer never obtained a shell.
	 */
	static void closeScreencapShell() {
		if (shScreencap != null) {
			OutputStream os = shScreencap.getOutputStream();
			try {
				writeCommand(os, "exit");
				os.flush();
				os.close();
			} catch (Exception e) {
				Log.e(TAG, "Tools:: closeScreencapShell");
			}
		}
	}

	/**
	 * For each binary it sends a plain killall, then killall -KILL, so a process that survives the
	 * first signal is still stopped. It uses the system killall when hasExecutable finds one, else
	 * the busybox copy. The exit status is not read.
	 */
	static void stopFBServer(Context context, String shCmd) {
		Log.v(TAG, "Tools:: stopFBServer(): Force to kill old running server.");
		try
		{
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();

			if (hasExecutable("killall")) {
				/* Try 2 different cmd to stop awscreencap for devices without busybox. */
				writeCommand(os, "killall awscreencap");
				writeCommand(os, "killall awaudiocap");
				writeCommand(os, "killall -KILL awscreencap");
				writeCommand(os, "killall -KILL awaudiocap");
			} else {
				writeCommand(os, context.getFilesDir().getAbsolutePath() +"/busybox killall awscreencap");
				writeCommand(os, context.getFilesDir().getAbsolutePath() +"/busybox killall -KILL awscreencap");
				writeCommand(os, context.getFilesDir().getAbsolutePath() +"/busybox killall awaudiocap");
				writeCommand(os, context.getFilesDir().getAbsolutePath() +"/busybox killall -KILL awaudiocap");
			}
			writeCommand(os, "exit");
			os.flush();
			os.close();
        }
        catch (IOException e)
        {
        	Log.e(TAG, "Tools:: stopFBServer()" + e);
        }
		catch (Exception e)
		{
			Log.e(TAG, "Tools:: stopFBServer()" + e);
		}
	}

	/**
	 * From GINGERBREAD_MR1 only. Leftover servers found by ps are killed, then there is a 400 ms
	 * wait so they are gone before a new start.
	 */
	public static void StopRunningFBServer(Context context) {
	    /* Since 2.3.3, we should check if the framebuffer server is running. */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (isFBServerRunning(context, SHELL_COMMAND)) {
				/* The framebuffer server is still running. We must kill it.  */
				stopFBServer(context, SHELL_COMMAND);
				try {
					TimeUnit.MILLISECONDS.sleep(400);
				} catch (Exception e) {
					Log.e("AWSENDER", "MainApplication:: " + e);
				}

			}

		}
	}

	/**
	 * Sets device-specific state from model, brand and hardware strings. Later matches override
	 * flags set by earlier ones, and setFbPath at the end hands whatever FB_DEF_PATH now holds to
	 * the native side.
	 */
	static void configDevices() {
		int sdkVersion = Build.VERSION.SDK_INT;

		/* Setup for the devices the fb0 does not exists. */
		if (Build.MODEL.toLowerCase().contains("hi3716") || Build.MODEL.toLowerCase().contains("godbox") || Build.HARDWARE.toLowerCase().contains("godbox")) {
			FbJni.FB_DEF_PATH = "/dev/graphics/fb2";
		}
		// Skipped when a caller already asked to read the framebuffer first.
		if (!bAlwaysReadFBFirst && Build.MODEL.toLowerCase().contains("mi-one plus")) {
			bForceToUseSF = true;
		}

		/* We could read readable "fb" directly, so always use FB_SERVER_FB */
		if (Build.MODEL.toLowerCase().startsWith("wm") && Build.BRAND.equalsIgnoreCase("wondermedia")) {
			bAlwaysReadFBFirst = true;
		}

		/* Galaxy Nexus on 4.0 or later always uses FB_SERVER_SF. */
		if (Build.MODEL.toLowerCase().contains("galaxy nexus") && (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			// Clears a read-first preference even if setAlwaysReadFBFirst set it.
			bAlwaysReadFBFirst = false;
			bForceToUseSF = true;
			FbJni.setFbServerType(1);
		}

		FbJni.setFbPath(FbJni.FB_DEF_PATH);
	}

	/**
	 * Calls configDevices first so device flags exist before the path choice. Whichever path is
	 * tried first, failure falls back to the other. A failed SF attempt resets type 0 and tries
	 * initFb, and a failed initFb tries SF.
	 */
	static boolean prepareFBServer(Context context) {
		boolean bIsScreenCapOK = false;
		int sdkVersion = Build.VERSION.SDK_INT;
		configDevices();
		// Under uid 1000 no permission change is needed. From ICE_CREAM_SANDWICH the SF path is
		// forced unless bAlwaysReadFBFirst.
		if (bSignPlatformKey) {
			Log.i(TAG, "Tools:: prepareFBServer This is an apk for signing platform key to enable SF server using on 2.3.3 or later.");
			FbJni.setFbServerType(0);
			if (!bAlwaysReadFBFirst && sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				bForceToUseSF = true;
			}
			if (bForceToUseSF && !bAlwaysReadFBFirst) {
				Log.w(TAG, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
				/* Returns true means we could read external framebuffer daemon's content. */
				bIsScreenCapOK = prepareSFFBServer(context);
				if (!bIsScreenCapOK) {
					Log.i(TAG, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
					FbJni.setFbServerType(0);
					if (FbJni.initFb() >= 0) {
						bIsScreenCapOK = true;
						Log.i(TAG, "Tools:: Use FB_SERVER_FB0.");
					}
				}
			} else {
				if (FbJni.initFb() >= 0) {
					bIsScreenCapOK = true;
					Log.i(TAG, "Tools:: Use FB_SERVER_FB0.");
				} else {
					Log.w(TAG, "Tools:: Failed in initFb() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
					/* Returns true means we could read external framebuffer daemon's content. */
					bIsScreenCapOK = prepareSFFBServer(context);
					if (!bIsScreenCapOK) {
						Log.i(TAG, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
						FbJni.setFbServerType(0);
						if (FbJni.initFb() >= 0) {
							bIsScreenCapOK = true;
							Log.i(TAG, "Tools:: Use FB_SERVER_FB0.");
						}
					}
				}
			}

			if (bIsScreenCapOK) {
				if (Global.bEnableRemoteControl) {
					// Plain sh suffices for input permissions here; the self-signed branch below
					// uses su.
					TryToEnableInput(context, "sh");
					try {
						TimeUnit.MILLISECONDS.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Tools:: "+ e);
					}
				}
			}
		}
		else {
			Log.i(TAG, "Tools:: prepareFBServer This is a self-signed apk.");
			if (!bIsScreenCapOK) {
				// The framebuffer node must be made readable through SHELL_COMMAND before either
				// path is chosen.
				if (TryToEnableScreen(context, SHELL_COMMAND)) {
					FbJni.setFbServerType(0);
					if (!bAlwaysReadFBFirst && sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						bForceToUseSF = true;
					}
					if (!bForceToUseSF) {
						if (FbJni.initFb() >= 0) {
							bIsScreenCapOK = true;
							Log.i(TAG, "Tools:: Use FB_SERVER_FB0.");
						} else {
							Log.w(TAG, "Tools:: Failed in initFb() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
							/* Returns true means we could read external framebuffer daemon's content. */
							bIsScreenCapOK = prepareSFFBServer(context);
							if (!bIsScreenCapOK) {
								Log.i(TAG, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
								FbJni.setFbServerType(0);
								if (FbJni.initFb() >= 0) {
									bIsScreenCapOK = true;
									Log.i(TAG, "Tools:: Use FB_SERVER_FB0.");
								}
							}
						}
					} else {
						Log.w(TAG, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
						/* Returns true means we could read external framebuffer daemon's content. */
						bIsScreenCapOK = prepareSFFBServer(context);
						if (!bIsScreenCapOK) {
							Log.i(TAG, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
							FbJni.setFbServerType(0);
							if (FbJni.initFb() >= 0) {
								bIsScreenCapOK = true;
								Log.i(TAG, "Tools:: Use FB_SERVER_FB0.");
							}
						}
					}
				} else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					// When the node cannot be made readable, only SF is tried, with no initFb
					// fallback. Below GINGERBREAD_MR1 capture fails.
					Log.w(TAG, "Tools:: Failed to Enable Screen. We need to use FB_SERVER_SF for gingerbread or above.");
					/* Returns true means we could read external framebuffer daemon's content. */
					bIsScreenCapOK = prepareSFFBServer(context);
				}
			}

			if (bIsScreenCapOK) {
				if (Global.bEnableRemoteControl) {
					TryToEnableInput(context, "su");
					try {
						TimeUnit.MILLISECONDS.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Tools:: "+ e);
					}
				}
			}
		}

		return bIsScreenCapOK;
	}

	// Returns true means we could read external framebuffer daemon's content.
	static boolean prepareSFFBServer(Context context) {
		// Returns true only after a test connection succeeded. cleanUpFb first releases anything
		// an earlier initFb opened. A running awscreencap skips the start and goes straight to the
		// connection retries.
		boolean bIsScreenCapOK = false;
		if (!bIsScreenCapOK) {
			FbJni.cleanUpFb();
			Log.v(TAG, "Tools:: prepareSFFBServer");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				/* Check if the framebuffer server is running. */
				if (!isFBServerRunning(context, SHELL_COMMAND)) {
					/* The framebuffer server is not running, start it. */
					bIsScreenCapOK = startFBServer(context, mSFMaxResolution, mSFMaxFPS, mSFQueueSize, 19, SHELL_COMMAND);
					if (bIsScreenCapOK) {
						// After a start, up to 5 ps checks 500 ms apart wait for awscreencap to
						// appear. After 5 misses bIsScreenCapOK stays false.
						for (int i=0;i<5;i++) {
							if(!isFBServerRunning(context, SHELL_COMMAND)) {
								try
								{
									TimeUnit.MILLISECONDS.sleep(500);
									Log.w(TAG, "Tools:: FB server is not running...waiting...");
									bIsScreenCapOK = false;
								}
								catch (InterruptedException e) {
								}
								continue;
							}
							// Get client socket to connect AWScreenCap server.
							try {
								FbJni.setFbServerType(1);
								int ret = 0;
								// Up to 50 initFb tries with type 1. Code -1 waits 100 ms and
								// retries, about 5 s in all. Code -4 stops at once, and other
								// negative codes retry without waiting. A success is closed again
								// with cleanUpFb, since this only tests the path.
								for (int j=0;j<50;j++) {
									ret = FbJni.initFb();
									if (ret >= 0) {
										Log.i(TAG, "Tools:: Use FB_SERVER_SF.");
										bIsScreenCapOK = true;
										FbJni.cleanUpFb();
										break;
									} else if (ret == -1) { // Can not connect to screencap server directly.
										bIsScreenCapOK = false;
										Log.i(TAG, "Tools:: Can not connect to SERVER_SF. Try again later.");
										TimeUnit.MILLISECONDS.sleep(100);
									} else if (ret == -4) {
										Log.w(TAG, "Tools:: Failed to use FB_SERVER_SF.");
										bIsScreenCapOK = false;
										break;
									}
								}
								if (!bIsScreenCapOK) {
									FbJni.stopFbServer();
									// On failure the native server and the shell processes are
									// both stopped, the latter always through su.
									stopFBServer(context, "su");
								}
							} catch (InterruptedException e) {
							}
							// The connection phase runs only once, whatever its result.
							break;
						}
					}
				} else {
					try
					{
						int ret = 0;
						FbJni.setFbServerType(1);
						for (int i=0;i<50;i++) {
							ret = FbJni.initFb();
							if (ret >= 0) {
								Log.i(TAG, "Tools:: Use FB_SERVER_SF.");
								bIsScreenCapOK = true;
								FbJni.cleanUpFb();
								break;
							} else if (ret == -1) { // Can not connect to screencap server directly.
								bIsScreenCapOK = false;
								Log.i(TAG, "Tools:: Can not connect to SERVER_SF. Try again later.");
								TimeUnit.MILLISECONDS.sleep(100);
							} else if (ret == -4) {
								Log.w(TAG, "Tools:: Failed to use FB_SERVER_SF.");
								bIsScreenCapOK = false;
								break;
							}
						}
						if (!bIsScreenCapOK) {
							FbJni.stopFbServer();
							stopFBServer(context, "su");
						}
					} catch (InterruptedException e) {
					}
				}
			} else {
				// We could not capture framebuffer on device which below 2.3.3.
				bIsScreenCapOK = false;
				Log.w(TAG, "Tools:: Can't Enable Screen.");
			}
		}
		return bIsScreenCapOK;
	}

	@SuppressWarnings("unused")
	private static void copyBinary(Context context, int id, String path) {
		Log.v("AWSENDER", "copyBinary()");
		try {
			InputStream ins = context.getResources().openRawResource(id); // Raw directory
			int size = ins.available();
			byte[] buffer = new byte[size];
			ins.read(buffer);
			ins.close();
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(buffer);
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * From GINGERBREAD_MR1, a hash matching HASH_AOSP or HASH_LG stops, then starts the add-on
	 * service by explicit component; startService returns non-null when it is found. Success
	 * selects type 1 and event injection in the add-on.
	 */
	private static boolean runAddOn(Context context) {
		Log.v("AWSENDER", "Tools:: runAddOn()");
		int certHash = getCertHashCode(context);
		Log.d(TAG, String.format("Tools:: certHash = %x", certHash));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (certHash == HASH_AOSP) {// AOSP
				stopAddOn(context);
				Log.i(TAG, "Tools:: The device is AOSP.");
				Intent it = new Intent();
				it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");
				if (context.startService(it) != null) {
					Log.i(TAG, "Tools:: Found AddOn service and started.");
					try {
						TimeUnit.MILLISECONDS.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					FbJni.setFbServerType(1);
					Global.bUseEventInjector = true;
					EventInjector.setRunInAddOn(true);
					return true;
				} else {
					Log.d(TAG, "Tools:: Can not find AddOn service.");
				}
			} else if (certHash == HASH_LG) {// LG
				stopAddOn(context);
				Log.i(TAG, "Tools:: The device is LG.");
				Intent it = new Intent();
				it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");
				if (context.startService(it) != null) {
					Log.i(TAG, "Tools:: Found AddOn service and started.");
					try {
						TimeUnit.MILLISECONDS.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					FbJni.setFbServerType(1);
					Global.bUseEventInjector = true;
					EventInjector.setRunInAddOn(true);
					/* Use MediaProjection api. */
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						return true;
					} else {
						return false;
					}
				} else {
					Log.d(TAG, "Tools:: Can not find AddOn service.");
				}
			}
		}
		return false;
	}

	/**
	 * Returns stopService's result, or false below GINGERBREAD_MR1.
	 */
	private static boolean stopAddOn(Context context) {
		Log.v("AWSENDER", "Tools:: stopAddOn()");
		int certHash = getCertHashCode(context);
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			Intent it = new Intent();
			if (certHash == HASH_AOSP || certHash == HASH_LG) {// AOSP or LG
				it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");
			}
			ret = context.stopService(it);
		}
		return ret;
	}

	/**
	 * Hashes the first signature of the settings package, not this app's, so the value depends on
	 * the key that signed the settings package.
	 */
	public static int getCertHashCode(Context context) {
		Log.v("AWSENDER", "Tools:: getCertHashCode()");
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
			packageInfo = pm.getPackageInfo("com.android.settings", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return packageInfo.signatures[0].hashCode();
	}
}
