package com.telverel.wps;

/** A failure of a receiver call; the code is one of the constants in Error. */
public class WPSException extends Exception
{
  private final int m_nErrorCode;

  public WPSException(int nErrorCode)
  {
    super("WPS error " + nErrorCode);
    m_nErrorCode = nErrorCode;
  }

  public int getErrorCode()
  {
    return m_nErrorCode;
  }
}
