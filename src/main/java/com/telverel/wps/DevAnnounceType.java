package com.telverel.wps;

/** What a receiver announces about itself. */
public class DevAnnounceType
{
  public byte[] Device_SSID_Name = new byte[32];
  public byte[] Model = new byte[32];
  public int Disable_Login_Code;
}
