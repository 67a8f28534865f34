package com.telverel.wps;

import android.app.Activity;
import android.content.Context;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** SKELETON: the receiver helper writes the client. */
public class WPSClient
{
  public enum STATUS
  {
    STATUS_DISCONNECTED,
    STATUS_CONNECTED,
    STATUS_PLAYING
  };

  public CmdClientAdaptor m_CmdClient;

  public WPSClient() throws WPSException
  {
    m_CmdClient = new CmdClientAdaptor();
    m_CmdClient.SetEventUser(this);
  }

  public STATUS GetStatus() { return STATUS.STATUS_DISCONNECTED; }
  public void Login(InetAddress addr, String szName, String szCode, int a, int nImageType, int b, boolean c) throws WPSException { }
  public void Logout() throws WPSException { }
  public void GetDevAnnounceThruIP(InetAddress addr, DevAnnounceType announce, int nTimeoutSec) throws WPSException { }
  public void ForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) throws WPSException { }
  public void StopPlayImage() throws WPSException { }
  public void StopAll() throws WPSException { }
  public void PlayImageBuffer(ByteBuffer buf, int nWidth, int nHeight, int nBpp, byte pucSplit) throws WPSException { }
  public void PlayImageFile(String szPath, byte pucSplit) throws WPSException { }
  public boolean IsConferenceControl() throws WPSException { return false; }
  public void GetDeviceStatus(byte[] status) throws WPSException { }
  public void SetIgnoreNCC(boolean bIgnore) { }
  public void SetResLimit(int w1, int h1, int w2, int h2) { }
  public void SetRotateDegree(int degree) { }
  public IBClient.IB_FORMAT GetSelectFormat(byte pucSplit, IBClient.IB_FORMAT fmt) { return fmt; }
  public void ShowErrorMessage(Context context, WPSException e) { }
  public int getScreenOrientation(Activity activity) { return 0; }
  public void RefreshScreenImage() throws WPSException { }

  public void OnStartPlayImage(byte pucSplit) { }
  public void OnStopPlayImage(byte pucSplit) { }
  public void OnChangeValue(byte[] sName, byte[] sValue) { }
  public void OnDeviceNotice(byte[] pucMSG_CODE) { }
  public void OnRelayCommand(byte[] pCmdData) { }
  public void OnKeyboardCommand(byte[] pCmdData) { }
  public void OnMouseCommand(byte[] pCmdData) { }
  public void OnTouchEvent(byte id, int x, int y, byte state) { }
  public void OnStringInput(byte[] pCmdData) { }
  public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) { }
  public void OnConnectClose() { }
}
