package com.telverel.wps;

import java.nio.ByteBuffer;

/** SKELETON: the receiver helper writes the connection. */
public class CmdClient
{
  public int OnStartPlayImage(byte pucSplit) { return 0; }
  public int OnStopPlayImage(byte pucSplit) { return 0; }
  public int OnChangeValue(byte[] sName, byte[] sValue) { return 0; }
  public int OnDeviceNotice(byte[] pucMSG_CODE) { return 0; }
  public int OnRefreshScreen(byte[] Reserved) { return 0; }
  public int OnRelayCommand(byte[] pCmdData) { return 0; }
  public int OnMouseCommand(byte[] pCmdData) { return 0; }
  public void OnTouchEvent(byte id, int x, int y, byte state) { }
  public int OnStringInput(byte[] pCmdData) { return 0; }
  public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) { }
  public void OnConnectClose() { }
  public void GetDeviceCap(DeviceCapType cap) throws WPSException { }
}
