/*
 * Holds process-wide settings as public static fields with default values. They cover the log tag,
 * capture and encoding choices (JPEG quality 85, resolution 640, 1280x720 video at bit rate
 * 4000000) and feature switches. Every field except szLogTag can be reassigned by any code.
 */
package com.telverel.wps;

import com.telverel.util.Benchmark;

public class Global
{
  static public final String szLogTag = "AWSENDER";
  /**
   * Created once when Global is first loaded and shared by everyone who reads it.
   */
  static public DLCapPool dlcapPool = new DLCapPool();

  static public boolean bGetFrameDirectly = false;
  static public boolean m_bAutoDisableGetJpegDirectly = false;
  static public boolean bEnableScanDirtyRect = true;
  static public boolean bAudioProjection = true;
  static public boolean bUseNativeAudioCap = true;
  static public int nQuality = 85;
  static public int nResolution = 640;
  static public boolean bEnableRemoteControl = true;
  static public boolean bUseEventInjector = false;
  /**
   * Also created at class load and shared, so all screen timing goes into one Benchmark.
   */
  static public Benchmark screenBenchmark = new Benchmark();
  static public boolean bUseH264 = false;
  static public boolean bUseMediaCodec = false;
  static public boolean bUseKitkat264 = false;
  static public int vdWidth = 1280;
  static public int vdHeight = 720;
  static public int vdBitRate = 4000000;
  static public boolean bUseMediaProjection = false;
  static public boolean bUseCameraJpegCap = false;
  /**
   * The receiver's command port: WPSClient's login connection and announce queries go to it.
   */
  static public int nCmdPort = 50415;

}
