package com.telverel.wps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.gardatix.legacy.airmedia.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The app's client for a receiver: logs in over CmdClient's connection and sends it images.
 * Requests from the receiver reach the On* methods through CmdClientAdaptor.
 */
public class WPSClient
{
  public enum STATUS
  {
    STATUS_DISCONNECTED,
    STATUS_CONNECTED,
    STATUS_PLAYING
  };

  public CmdClientAdaptor m_CmdClient;

  private volatile STATUS m_Status = STATUS.STATUS_DISCONNECTED;
  private DevAnnounceType m_Announce;
  private DeviceCapType m_DispCap;
  private int[] m_ResLimit = { 1280, 720, 1024, 768 };
  private int m_nRotateDegree;
  private byte[] m_LastJpeg;
  private byte m_LastSplit = -128;

  public WPSClient() throws WPSException
  {
    m_CmdClient = new CmdClientAdaptor();
    m_CmdClient.SetEventUser(this);
  }

  public STATUS GetStatus()
  {
    return m_Status;
  }

  /**
   * Connects to the receiver's command port and logs in with name and code. nTimeoutSec bounds
   * the connect and each reply; the other arguments are not used by this client.
   */
  public void Login(InetAddress addr, String szName, String szCode, int nTimeoutSec, int nImageType,
      int nReserved, boolean bReserved) throws WPSException
  {
    Logout();
    m_CmdClient.Connect(addr, Math.max(nTimeoutSec, 1) * 1000);
    try
    {
      m_CmdClient.Call(CmdClient.CMD_LOGIN, CmdClient.Payload(szName, szCode));
      DevAnnounceType announce = new DevAnnounceType();
      ReadAnnounce(m_CmdClient.Call(CmdClient.CMD_ANNOUNCE, new byte[0]), announce);
      DeviceCapType cap = new DeviceCapType();
      m_CmdClient.GetDeviceCap(cap);
      m_Announce = announce;
      m_DispCap = cap;
      m_LastJpeg = null;
      m_Status = STATUS.STATUS_CONNECTED;
    }
    catch (WPSException e)
    {
      m_CmdClient.Close();
      throw e;
    }
  }

  /** Tells the receiver and closes the connection; nothing to do when not logged in. */
  public void Logout() throws WPSException
  {
    if (m_Status == STATUS.STATUS_DISCONNECTED)
    {
      return;
    }
    m_Status = STATUS.STATUS_DISCONNECTED;
    try
    {
      m_CmdClient.Call(CmdClient.CMD_LOGOUT, new byte[0]);
    }
    catch (WPSException e)
    {
      Log.w(Global.szLogTag, "Logout: " + e.getErrorCode());
    }
    finally
    {
      m_CmdClient.Close();
    }
  }

  public void GetDevAnnounceThruIP(InetAddress addr, DevAnnounceType announce, int nTimeoutSec)
    throws WPSException
  {
    ReadAnnounce(CmdClient.CallOnce(addr, CmdClient.CMD_ANNOUNCE, new byte[0],
        Math.max(nTimeoutSec, 1) * 1000), announce);
  }

  /** Delivers the message to the recipient and copies the receiver's reply into strReplyMessage. */
  public void ForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage,
      ByteBuffer strReplyMessage) throws WPSException
  {
    byte[] msg = new byte[nSize];
    System.arraycopy(sSendMessage, 0, msg, 0, nSize);
    byte[] reply = m_CmdClient.Call(CmdClient.CMD_FORWARD, CmdClient.Payload(nRecipientID, msg));
    if (strReplyMessage != null)
    {
      strReplyMessage.put(reply, 0, Math.min(reply.length, strReplyMessage.remaining()));
    }
  }

  public void StopPlayImage() throws WPSException
  {
    Stop(CmdClient.CMD_STOP_PLAY);
  }

  public void StopAll() throws WPSException
  {
    Stop(CmdClient.CMD_STOP_ALL);
  }

  /**
   * Sends w*h*bpp/8 pixels from index 0 of buf (RGB_565 at 16 bpp; B,G,R,x bytes at 32 bpp) as a
   * JPEG of quality Global.nQuality, rotated by SetRotateDegree and scaled down to fit the
   * SetResLimit pair that suits the receiver's display.
   */
  public void PlayImageBuffer(ByteBuffer buf, int nWidth, int nHeight, int nBpp, byte pucSplit)
    throws WPSException
  {
    CheckConnected();
    Bitmap bm = ToBitmap(buf.array(), buf.arrayOffset(), nWidth, nHeight, nBpp);
    if (m_nRotateDegree % 360 != 0)
    {
      Matrix matrix = new Matrix();
      matrix.postRotate(m_nRotateDegree);
      bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
    int[] limit = ResLimitFor(m_DispCap);
    float fScale = Math.min(1f, Math.min((float) limit[0] / bm.getWidth(), (float) limit[1] / bm.getHeight()));
    if (fScale < 1f)
    {
      bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * fScale)),
          Math.max(1, Math.round(bm.getHeight() * fScale)), true);
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    if (!bm.compress(Bitmap.CompressFormat.JPEG, Global.nQuality, jpeg))
    {
      throw new WPSException(Error.WPS_CANT_ENCODE_JPG);
    }
    PlayJpeg(jpeg.toByteArray(), pucSplit);
  }

  /** Sends the JPEG file as it is. */
  public void PlayImageFile(String szPath, byte pucSplit) throws WPSException
  {
    CheckConnected();
    File file = new File(szPath);
    if (!file.isFile())
    {
      throw new WPSException(Error.WPS_FILE_NOT_EXIST);
    }
    byte[] jpeg;
    try
    {
      jpeg = Files.readAllBytes(file.toPath());
    }
    catch (IOException e)
    {
      throw new WPSException(Error.WPS_FILE_NOT_EXIST);
    }
    PlayJpeg(jpeg, pucSplit);
  }

  public boolean IsConferenceControl() throws WPSException
  {
    byte[] answer = m_CmdClient.Call(CmdClient.CMD_CONFERENCE, new byte[0]);
    return answer.length > 0 && answer[0] != 0;
  }

  /** status[0] is 0 while the receiver is idle, else busy with another sender. */
  public void GetDeviceStatus(byte[] status) throws WPSException
  {
    byte[] answer = m_CmdClient.Call(CmdClient.CMD_DEVICE_STATUS, new byte[0]);
    System.arraycopy(answer, 0, status, 0, Math.min(answer.length, status.length));
  }

  /** While true, start and stop requests from the receiver are not handed on. */
  public void SetIgnoreNCC(boolean bIgnore)
  {
    m_CmdClient.m_bIgnoreNCC = bIgnore;
  }

  /** Two size limits; images go to the receiver within the one whose shape suits its display. */
  public void SetResLimit(int w1, int h1, int w2, int h2)
  {
    m_ResLimit = new int[] { w1, h1, w2, h2 };
  }

  public void SetRotateDegree(int degree)
  {
    m_nRotateDegree = degree;
  }

  /**
   * The format for that split on the logged-in receiver: full screen always takes JPEG; a split
   * only when the receiver announces split screen (Model[13]=='1'), otherwise null.
   */
  public IBClient.IB_FORMAT GetSelectFormat(byte pucSplit, IBClient.IB_FORMAT fmt)
  {
    if (pucSplit == -128)
    {
      return IBClient.IB_FORMAT.JPEG_FMT;
    }
    DevAnnounceType announce = m_Announce;
    if (m_Status != STATUS.STATUS_DISCONNECTED && announce != null && announce.Model[13] == '1')
    {
      return IBClient.IB_FORMAT.JPEG_FMT;
    }
    return null;
  }

  /** Shows a plain dialog for the error on the context's UI thread; callable from any thread. */
  public void ShowErrorMessage(Context context, WPSException e)
  {
    Log.e(Global.szLogTag, "WPSClient error " + e.getErrorCode());
    if (context != null)
    {
      com.gardatix.legacy.airmedia.Global.MessageBox(context, context.getString(R.string.STR_IDX_ERROR),
          MessageFor(context, e.getErrorCode()), null);
    }
  }

  public int getScreenOrientation(Activity activity)
  {
    return activity.getResources().getConfiguration().orientation;
  }

  /** Sends the last image again. */
  public void RefreshScreenImage() throws WPSException
  {
    byte[] jpeg = m_LastJpeg;
    if (jpeg != null && m_Status != STATUS.STATUS_DISCONNECTED)
    {
      PlayJpeg(jpeg, m_LastSplit);
    }
  }

  public void OnStartPlayImage(byte pucSplit) { }

  public void OnStopPlayImage(byte pucSplit)
  {
    if (m_Status == STATUS.STATUS_PLAYING)
    {
      m_Status = STATUS.STATUS_CONNECTED;
    }
  }

  public void OnChangeValue(byte[] sName, byte[] sValue) { }
  public void OnDeviceNotice(byte[] pucMSG_CODE) { }
  public void OnRelayCommand(byte[] pCmdData) { }
  public void OnKeyboardCommand(byte[] pCmdData) { }
  public void OnMouseCommand(byte[] pCmdData) { }
  public void OnTouchEvent(byte id, int x, int y, byte state) { }
  public void OnStringInput(byte[] pCmdData) { }
  public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) { }

  /** The receiver closed the connection. */
  public void OnConnectClose()
  {
    m_Status = STATUS.STATUS_DISCONNECTED;
    m_CmdClient.Close();
  }

  private void CheckConnected() throws WPSException
  {
    if (m_Status == STATUS.STATUS_DISCONNECTED)
    {
      throw new WPSException(Error.WPS_DISCONNECTED);
    }
  }

  private void Stop(int nCmd) throws WPSException
  {
    if (m_Status == STATUS.STATUS_DISCONNECTED)
    {
      return;
    }
    m_CmdClient.Call(nCmd, new byte[0]);
    if (m_Status == STATUS.STATUS_PLAYING)
    {
      m_Status = STATUS.STATUS_CONNECTED;
    }
  }

  private void PlayJpeg(byte[] jpeg, byte pucSplit) throws WPSException
  {
    m_CmdClient.Call(CmdClient.CMD_PLAY_IMAGE, CmdClient.Payload(pucSplit, jpeg));
    m_LastJpeg = jpeg;
    m_LastSplit = pucSplit;
    m_Status = STATUS.STATUS_PLAYING;
  }

  private int[] ResLimitFor(DeviceCapType cap)
  {
    int[] l = m_ResLimit;
    boolean bFirstWider = (long) l[0] * l[3] >= (long) l[2] * l[1];
    boolean bWideDisplay = cap == null || (long) cap.CUR_DISP_W * 3 > (long) cap.CUR_DISP_H * 4;
    return (bWideDisplay == bFirstWider) ? new int[] { l[0], l[1] } : new int[] { l[2], l[3] };
  }

  private static Bitmap ToBitmap(byte[] pixels, int nOffset, int nWidth, int nHeight, int nBpp)
  {
    Bitmap bm;
    if (nBpp == 16)
    {
      bm = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
      bm.copyPixelsFromBuffer(ByteBuffer.wrap(pixels, nOffset, nWidth * nHeight * 2));
    }
    else
    {
      // B,G,R,x bytes to opaque colours (the bitmap's own byte order differs between hosts).
      int[] colors = new int[nWidth * nHeight];
      for (int i = 0, p = nOffset; i < colors.length; i++, p += 4)
      {
        colors[i] = 0xFF000000 | (pixels[p + 2] & 0xFF) << 16 | (pixels[p + 1] & 0xFF) << 8
          | (pixels[p] & 0xFF);
      }
      bm = Bitmap.createBitmap(colors, nWidth, nHeight, Bitmap.Config.ARGB_8888);
    }
    return bm;
  }

  private static void ReadAnnounce(byte[] answer, DevAnnounceType announce) throws WPSException
  {
    DataInputStream in = CmdClient.Answer(answer);
    try
    {
      announce.Device_SSID_Name = new byte[CmdClient.NAME_LEN];
      announce.Model = new byte[CmdClient.MODEL_LEN];
      in.readFully(announce.Device_SSID_Name);
      in.readFully(announce.Model);
      announce.Disable_Login_Code = in.readInt();
    }
    catch (IOException e)
    {
      throw new WPSException(Error.PB_CONN_HANDSHAKE);
    }
  }

  private static String MessageFor(Context context, int nCode)
  {
    if (nCode == Error.WPS_CONFERENCE_MODE)
    {
      return context.getString(R.string.STR_IDX_CONFERENCE_MODE);
    }
    if (nCode == Error.PB_NO_CONNECTION)
    {
      return context.getString(R.string.STR_IDX_NOIPADDR);
    }
    if (nCode == Error.WPS_DISCONNECTED || nCode == Error.PB_GRACE_CLOSED)
    {
      return context.getString(R.string.STR_IDX_DEV_DISCONNECTED);
    }
    return "Receiver error " + nCode;
  }
}
