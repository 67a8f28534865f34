package com.telverel.wps;

/** The receiver's current display. */
public class DeviceCapType
{
  public int CUR_DISP_W;
  public int CUR_DISP_H;
  public int CUR_DISP_ACTUAL_BPP;
}
