package com.gardatix.legacy.airmedia;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.nio.ByteBuffer;

/** SKELETON: the receiver helper writes the adapter. */
public class WPSClientAdapter extends WPSClient
{
  public static DevAnnounceType DevAnnounce = new DevAnnounceType();
  public String deviceIP;

  public interface OnForwardMessageListener
  {
    void onForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage);
  }

  public WPSClientAdapter() throws WPSException
  {
  }

  public void setOnForwardMessage(OnForwardMessageListener listener) { }
}
