package com.telverel.wps;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The command connection to a receiver: one TCP connection to Global.nCmdPort per login.
 *
 * Framing: every frame is an int type, an int request id, an int payload length and the payload
 * (big-endian). Each request the sender makes (types 1..10) gets one REPLY frame with the same id:
 * an int code (0 = done, else an Error code) followed by the answer. Frames the receiver sends on
 * its own (types 101..105, id 0) get no reply; they are read on this client's reader thread and
 * passed to the On* methods.
 */
public class CmdClient
{
  static final int CMD_ANNOUNCE = 1;       // -> name[32], model[32], int Disable_Login_Code
  static final int CMD_LOGIN = 2;          // UTF name, UTF code
  static final int CMD_LOGOUT = 3;
  static final int CMD_DISPLAY_CAP = 4;    // -> int w, int h, int bpp
  static final int CMD_DEVICE_STATUS = 5;  // -> 2 bytes
  static final int CMD_CONFERENCE = 6;     // -> 1 byte (1 = under conference control)
  static final int CMD_PLAY_IMAGE = 7;     // byte split, JPEG bytes
  static final int CMD_STOP_PLAY = 8;
  static final int CMD_STOP_ALL = 9;
  static final int CMD_FORWARD = 10;       // int recipient, message -> reply bytes
  static final int REPLY = 100;
  static final int REQ_START_PLAY = 101;   // byte split
  static final int REQ_STOP_PLAY = 102;    // byte split
  static final int REQ_FORWARD = 103;      // int recipient, message
  static final int REQ_REFRESH = 104;
  static final int REQ_CLOSE = 105;

  static final int NAME_LEN = 32;
  static final int MODEL_LEN = 32;

  private static final Frame CLOSED = new Frame(0, 0, new byte[0]);

  private static class Frame
  {
    final int nType;
    final int nId;
    final byte[] data;

    Frame(int nType, int nId, byte[] data)
    {
      this.nType = nType;
      this.nId = nId;
      this.data = data;
    }
  }

  private Socket m_Socket;
  private DataInputStream m_In;
  private DataOutputStream m_Out;
  private Thread m_Reader;
  private final LinkedBlockingQueue<Frame> m_Replies = new LinkedBlockingQueue<Frame>();
  private final Object m_CallLock = new Object();
  private final AtomicInteger m_NextId = new AtomicInteger(1);
  private int m_nReplyTimeoutMs = 10000;
  volatile boolean m_bIgnoreNCC;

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

  public void GetDeviceCap(DeviceCapType cap) throws WPSException
  {
    DataInputStream in = Answer(Call(CMD_DISPLAY_CAP, new byte[0]));
    try
    {
      cap.CUR_DISP_W = in.readInt();
      cap.CUR_DISP_H = in.readInt();
      cap.CUR_DISP_ACTUAL_BPP = in.readInt();
    }
    catch (IOException e)
    {
      throw new WPSException(Error.PB_CONN_HANDSHAKE);
    }
  }

  /** Opens the connection and starts the reader thread. */
  void Connect(InetAddress addr, int nTimeoutMs) throws WPSException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(addr, Global.nCmdPort), nTimeoutMs);
      socket.setTcpNoDelay(true);
      m_In = new DataInputStream(socket.getInputStream());
      m_Out = new DataOutputStream(socket.getOutputStream());
    }
    catch (IOException e)
    {
      CloseQuietly(socket);
      throw new WPSException(Error.PB_NO_CONNECTION);
    }
    m_nReplyTimeoutMs = Math.max(nTimeoutMs, 1000);
    m_Replies.clear();
    m_Socket = socket;
    final DataInputStream in = m_In;
    m_Reader = new Thread("CmdClient reader")
    {
      public void run()
      {
        ReadLoop(in);
      }
    };
    m_Reader.setDaemon(true);
    m_Reader.start();
  }

  /** Closes the connection; from another thread, waits until the reader has passed on the close. */
  void Close()
  {
    Socket socket = m_Socket;
    Thread reader = m_Reader;
    m_Socket = null;
    m_Reader = null;
    if (socket != null)
    {
      CloseQuietly(socket);
    }
    if (reader != null && reader != Thread.currentThread())
    {
      try
      {
        reader.join(5000);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Sends one request and returns the answer after the reply code; a non-zero code is thrown. */
  byte[] Call(int nType, byte[] payload) throws WPSException
  {
    if (Thread.currentThread() == m_Reader)
    {
      // Called from a callback on the reader thread: it reads its own reply.
      return CheckReply(ReadReplyInline(Send(nType, payload)));
    }
    synchronized (m_CallLock)
    {
      int nId = Send(nType, payload);
      long lDeadline = System.currentTimeMillis() + m_nReplyTimeoutMs;
      while (true)
      {
        Frame reply;
        try
        {
          reply = m_Replies.poll(Math.max(1, lDeadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new WPSException(Error.CMD_TIMEOUT);
        }
        if (reply == null)
        {
          throw new WPSException(Error.CMD_TIMEOUT);
        }
        if (reply == CLOSED)
        {
          m_Replies.offer(CLOSED);
          throw new WPSException(Error.WPS_DISCONNECTED);
        }
        if (reply.nId == nId)
        {
          return CheckReply(reply);
        }
      }
    }
  }

  private int Send(int nType, byte[] payload) throws WPSException
  {
    DataOutputStream out = m_Out;
    if (m_Socket == null || out == null)
    {
      throw new WPSException(Error.WPS_DISCONNECTED);
    }
    int nId = m_NextId.getAndIncrement();
    try
    {
      WriteFrame(out, nType, nId, payload);
    }
    catch (IOException e)
    {
      throw new WPSException(Error.WPS_DISCONNECTED);
    }
    return nId;
  }

  /** One request on a connection of its own (for a receiver not logged in to). */
  static byte[] CallOnce(InetAddress addr, int nType, byte[] payload, int nTimeoutMs)
    throws WPSException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(addr, Global.nCmdPort), nTimeoutMs);
      socket.setSoTimeout(nTimeoutMs);
      WriteFrame(new DataOutputStream(socket.getOutputStream()), nType, 1, payload);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while (true)
      {
        Frame frame = ReadFrame(in);
        if (frame.nType == REPLY)
        {
          return CheckReply(frame);
        }
      }
    }
    catch (IOException e)
    {
      throw new WPSException(Error.PB_NO_CONNECTION);
    }
    finally
    {
      CloseQuietly(socket);
    }
  }

  static DataInputStream Answer(byte[] data)
  {
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  static byte[] Payload(Object... parts)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      for (Object part : parts)
      {
        if (part instanceof Integer)
        {
          out.writeInt((Integer) part);
        }
        else if (part instanceof Byte)
        {
          out.writeByte((Byte) part);
        }
        else if (part instanceof String)
        {
          out.writeUTF((String) part);
        }
        else
        {
          out.write((byte[]) part);
        }
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  private void ReadLoop(DataInputStream in)
  {
    try
    {
      while (true)
      {
        Frame frame = ReadFrame(in);
        if (frame.nType == REPLY)
        {
          m_Replies.put(frame);
        }
        else if (!Dispatch(frame.nType, frame.data))
        {
          break;
        }
      }
    }
    catch (IOException e)
    {
      // The connection is gone.
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    catch (RuntimeException e)
    {
      // A failing handler or a short frame ends the connection like a close.
      Log.e(Global.szLogTag, "CmdClient reader: " + e);
    }
    m_Replies.offer(CLOSED);
    OnConnectClose();
  }

  /** Reads on the reader thread until the reply to nId; other replies go to the waiting caller. */
  private Frame ReadReplyInline(int nId) throws WPSException
  {
    try
    {
      while (true)
      {
        Frame frame = ReadFrame(m_In);
        if (frame.nType == REPLY)
        {
          if (frame.nId == nId)
          {
            return frame;
          }
          m_Replies.put(frame);
        }
        else if (!Dispatch(frame.nType, frame.data))
        {
          throw new WPSException(Error.WPS_DISCONNECTED);
        }
      }
    }
    catch (IOException e)
    {
      throw new WPSException(Error.WPS_DISCONNECTED);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new WPSException(Error.WPS_DISCONNECTED);
    }
  }

  /** Passes a receiver request on; false when the receiver closes the connection. */
  private boolean Dispatch(int nType, byte[] data)
  {
    switch (nType)
    {
      case REQ_START_PLAY:
        if (!m_bIgnoreNCC)
        {
          OnStartPlayImage(data[0]);
        }
        return true;
      case REQ_STOP_PLAY:
        if (!m_bIgnoreNCC)
        {
          OnStopPlayImage(data[0]);
        }
        return true;
      case REQ_FORWARD:
        ByteBuffer wrap = ByteBuffer.wrap(data);
        int nRecipientID = wrap.getInt();
        byte[] msg = new byte[data.length - 4];
        wrap.get(msg);
        OnForwardMessage(nRecipientID, msg.length, msg, ByteBuffer.allocate(128));
        return true;
      case REQ_REFRESH:
        OnRefreshScreen(new byte[0]);
        return true;
      case REQ_CLOSE:
        return false;
      default:
        return true;
    }
  }

  private static byte[] CheckReply(Frame reply) throws WPSException
  {
    byte[] data = reply.data;
    if (data.length < 4)
    {
      throw new WPSException(Error.PB_CONN_HANDSHAKE);
    }
    int nCode = ByteBuffer.wrap(data).getInt();
    if (nCode != 0)
    {
      throw new WPSException(nCode);
    }
    byte[] answer = new byte[data.length - 4];
    System.arraycopy(data, 4, answer, 0, answer.length);
    return answer;
  }

  private static void WriteFrame(DataOutputStream out, int nType, int nId, byte[] payload)
    throws IOException
  {
    synchronized (out)
    {
      out.writeInt(nType);
      out.writeInt(nId);
      out.writeInt(payload.length);
      out.write(payload);
      out.flush();
    }
  }

  private static Frame ReadFrame(DataInputStream in) throws IOException
  {
    int nType = in.readInt();
    int nId = in.readInt();
    int nLen = in.readInt();
    if (nLen < 0 || nLen > (64 << 20))
    {
      throw new IOException("bad frame length " + nLen);
    }
    byte[] data = new byte[nLen];
    in.readFully(data);
    return new Frame(nType, nId, data);
  }

  private static void CloseQuietly(Socket socket)
  {
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
      // nothing left to do
    }
  }
}
