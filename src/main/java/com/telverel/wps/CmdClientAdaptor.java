/*
 * Passes each command-client callback on to a WPSClient held as the event user. Most handlers run
 * the base CmdClient handling first, then notify the client, then return the base result.
 * SetEventUser must be called before any callback arrives, because every handler casts
 * m_pEventUser to WPSClient and calls it. A few handlers differ: keyboard skips the base and
 * returns -1, stop-image always returns 1, forward-message notifies the client before the base,
 * and refresh-screen asks the client to redraw.
 */
package com.telverel.wps;

import java.nio.ByteBuffer;

public class CmdClientAdaptor extends CmdClient
{
  /**
   * A null value, or a value that is not a WPSClient, makes the first callback throw
   * NullPointerException or ClassCastException.
   */
  protected Object m_pEventUser;
  CmdClientAdaptor()
    throws WPSException
  {
  }
  public void SetEventUser(Object pEventUser)
  {
    m_pEventUser = pEventUser;
  }   
  public int OnStartPlayImage(byte pucSplit) 
  {
    int ret = super.OnStartPlayImage(pucSplit);
    ((WPSClient) m_pEventUser).OnStartPlayImage(pucSplit);
    return ret;
  }
  public int OnStopPlayImage(byte pucSplit) 
  {
    super.OnStopPlayImage(pucSplit);
    ((WPSClient) m_pEventUser).OnStopPlayImage(pucSplit);
    return 1;
  }
  public int OnChangeValue(byte[] sName, byte[] sValue)
  {
    int nRet = super.OnChangeValue(sName, sValue);
    ((WPSClient) m_pEventUser).OnChangeValue(sName, sValue);
    return nRet;
  }

  public int OnDeviceNotice(byte[] pucMSG_CODE)
  {
    int nRet = super.OnDeviceNotice(pucMSG_CODE);
    ((WPSClient) m_pEventUser).OnDeviceNotice(pucMSG_CODE);
    return nRet;
  }
  public int OnRefreshScreen(byte[] Reserved)
  {
    int nRet = super.OnRefreshScreen(Reserved);
    // A refresh failure is only printed; the base result is still returned to the caller.
    try
    {
      ((WPSClient) m_pEventUser).RefreshScreenImage();
    }
    catch (WPSException e)
    {
      e.printStackTrace();
    }
    return nRet;
  }
  public int OnRelayCommand(byte[] pCmdData)
  {
    int nRet = super.OnRelayCommand(pCmdData);
    ((WPSClient) m_pEventUser).OnRelayCommand(pCmdData);
    return nRet;
  }

  public int OnKeyboardCommand(byte[] pCmdData)
  {
    ((WPSClient) m_pEventUser).OnKeyboardCommand(pCmdData);
    return -1;
  }
  public int OnMouseCommand(byte[] pCmdData)
  {
    int nRet = super.OnMouseCommand(pCmdData);
    ((WPSClient) m_pEventUser).OnMouseCommand(pCmdData);
    return nRet;
  }
  public void OnTouchEvent(byte id, int x, int y, byte state)
  {
    super.OnTouchEvent(id, x, y, state);
    ((WPSClient) m_pEventUser).OnTouchEvent(id, x, y, state);
  }
  public int OnStringInput(byte[] pCmdData)
  {
    int nRet = super.OnStringInput(pCmdData);
    ((WPSClient) m_pEventUser).OnStringInput(pCmdData);
    return nRet;
  }
  /**
   * Only this handler calls the client before the base handler, so the client sees the message and
   * reply buffer first.
   */
  public void OnForwardMessage(int nRecipientID, int nSize, 
      byte[] sSendMessage, ByteBuffer strReplyMessage)
  {
    ((WPSClient) m_pEventUser).OnForwardMessage(nRecipientID, nSize, 
      sSendMessage, strReplyMessage);
    super.OnForwardMessage(nRecipientID, nSize, 
      sSendMessage, strReplyMessage);
  }
  
  public void OnConnectClose()
  {
    // When the client already reports STATUS_DISCONNECTED, the close is ignored completely:
    // neither the base handler nor the client runs.
    if (WPSClient.STATUS.STATUS_DISCONNECTED !=
      ((WPSClient) m_pEventUser).GetStatus())
    {
      super.OnConnectClose();
      ((WPSClient) m_pEventUser).OnConnectClose();
    }
    
  }
}
