package com.telverel.wps;

/** Image formats a receiver takes. */
public class IBClient
{
  public enum IB_FORMAT
  {
    JPEG_FMT,
    LZO_FMT,
    XLZO_FMT
  };
}
