/*
 * Stand-in for the receiver device (the network display box the app logs in to and sends images
 * to). JDK only, one file. It speaks the framing of com.telverel.wps.CmdClient: every frame is an
 * int type, an int request id, an int payload length and the payload; each request from a sender
 * gets one REPLY (type 100, same id) holding an int code (0 or an error code) and the answer.
 *
 * Run:  java stubs/receiver/ReceiverStandIn.java [--port 50415] [--name NAME] [--code CODE]
 *            [--display 1920x1080] [--out DIR]
 * No --code: the announce sets Disable_Login_Code and the login takes "5885".
 * Lines on standard input: "start SPLIT" (-128 full screen, 1..4 a quarter), "stop", "close",
 * "refresh", "conference on", "conference off"; they go to the sender that logged in last.
 * It listens on the loopback address only.
 */
package receiver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class ReceiverStandIn
{
  // Frame types (com.telverel.wps.CmdClient).
  static final int CMD_ANNOUNCE = 1, CMD_LOGIN = 2, CMD_LOGOUT = 3, CMD_DISPLAY_CAP = 4,
      CMD_DEVICE_STATUS = 5, CMD_CONFERENCE = 6, CMD_PLAY_IMAGE = 7, CMD_STOP_PLAY = 8,
      CMD_STOP_ALL = 9, CMD_FORWARD = 10, REPLY = 100, REQ_START_PLAY = 101, REQ_STOP_PLAY = 102,
      REQ_FORWARD = 103, REQ_REFRESH = 104, REQ_CLOSE = 105;
  // Error codes (com.telverel.wps.Error).
  static final int WPS_LOGIN_REJECTED = -6528301, WPS_CONFERENCE_MODE = -6528316,
      WPS_DEV_CANT_DECODE_JPG = -6528325, PB_CONN_HANDSHAKE = -6528006;
  static final int BS_RECIPIENT = 0x01000001, BS_STATE_RECIPIENT = 0x03000001;

  private final int port;
  private final String name;
  private final String code;
  private final int dispW, dispH;
  private final File outDir;
  private ServerSocket server;
  private Thread acceptThread;
  private volatile boolean stopped;
  private final List<Session> sessions = new CopyOnWriteArrayList<>();
  private volatile Session lastLogin;
  private Session player;
  private boolean conference;
  private int imageCount;

  /** code null: no login code asked (Disable_Login_Code set, "5885" taken). */
  public ReceiverStandIn(int port, String name, String code, int dispW, int dispH, File outDir)
  {
    this.port = port;
    this.name = name;
    this.code = code;
    this.dispW = dispW;
    this.dispH = dispH;
    this.outDir = outDir;
  }

  public static void main(String[] args) throws Exception
  {
    int port = 50415, w = 1920, h = 1080;
    String name = "Receiver", code = null;
    File out = new File("receiver-out");
    for (int i = 0; i + 1 < args.length; i += 2)
    {
      switch (args[i])
      {
        case "--port": port = Integer.parseInt(args[i + 1]); break;
        case "--name": name = args[i + 1]; break;
        case "--code": code = args[i + 1]; break;
        case "--display":
          String[] wh = args[i + 1].split("x");
          w = Integer.parseInt(wh[0]);
          h = Integer.parseInt(wh[1]);
          break;
        case "--out": out = new File(args[i + 1]); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    ReceiverStandIn receiver = new ReceiverStandIn(port, name, code, w, h, out);
    receiver.start();
    System.out.println("receiver " + name + " on 127.0.0.1:" + receiver.getPort() + " display "
        + w + "x" + h + (code == null ? " no login code" : " login code " + code)
        + " images to " + out.getPath());
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = stdin.readLine()) != null)
    {
      String[] words = line.trim().split("\\s+");
      switch (words[0])
      {
        case "start": receiver.sendStart(words.length > 1 ? Byte.parseByte(words[1]) : (byte) -128); break;
        case "stop": receiver.sendStop(); break;
        case "close": receiver.sendClose(); break;
        case "refresh": receiver.sendRefresh(); break;
        case "conference": receiver.setConferenceControl(words.length > 1 && words[1].equals("on")); break;
        case "": break;
        default: System.out.println("commands: start SPLIT | stop | close | refresh | conference on|off");
      }
    }
    receiver.stop();
  }

  public void start() throws IOException
  {
    outDir.mkdirs();
    server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    acceptThread = new Thread(() -> {
      try
      {
        while (true)
        {
          Socket socket = server.accept();
          if (stopped)
          {
            socket.close();
            return;
          }
          Session s = new Session(socket);
          sessions.add(s);
          new Thread(s::run, "receiver session").start();
        }
      }
      catch (IOException e)
      {
        // server closed
      }
    }, "receiver accept");
    acceptThread.setDaemon(true);
    acceptThread.start();
  }

  public int getPort()
  {
    return server.getLocalPort();
  }

  public void stop() throws IOException
  {
    stopped = true;
    server.close();
    // The listening socket is released only once the accept thread has left accept().
    try
    {
      acceptThread.join(5000);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    for (Session s : sessions)
    {
      s.close();
    }
  }

  /** Asks the sender that logged in last to start playing with the split. */
  public void sendStart(byte split) throws IOException
  {
    Session s = lastLogin;
    if (s == null)
    {
      System.out.println("no sender logged in");
    }
    else
    {
      s.asked = true;
      s.send(REQ_START_PLAY, new byte[] { split });
    }
  }

  public void sendStop() throws IOException
  {
    Session s = lastLogin;
    if (s == null)
    {
      System.out.println("no sender logged in");
    }
    else
    {
      s.asked = false;
      s.send(REQ_STOP_PLAY, new byte[] { -128 });
    }
  }

  public void sendRefresh() throws IOException
  {
    Session s = lastLogin;
    if (s == null)
    {
      System.out.println("no sender logged in");
    }
    else
    {
      s.send(REQ_REFRESH, new byte[0]);
    }
  }

  /** Tells the sender that logged in last that the connection closes, and closes it. */
  public void sendClose() throws IOException
  {
    Session s = lastLogin;
    if (s == null)
    {
      System.out.println("no sender logged in");
    }
    else
    {
      s.send(REQ_CLOSE, new byte[0]);
      s.close();
    }
  }

  public synchronized void setConferenceControl(boolean on)
  {
    conference = on;
    System.out.println("conference control " + (on ? "on" : "off"));
  }

  private class Session
  {
    final Socket socket;
    final DataOutputStream out;
    boolean loggedIn;
    volatile boolean asked;

    Session(Socket socket) throws IOException
    {
      this.socket = socket;
      this.out = new DataOutputStream(socket.getOutputStream());
    }

    void run()
    {
      try
      {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true)
        {
          int type = in.readInt();
          int id = in.readInt();
          byte[] data = new byte[in.readInt()];
          in.readFully(data);
          if (!handle(type, id, data))
          {
            break;
          }
        }
      }
      catch (IOException e)
      {
        // sender gone
      }
      close();
    }

    /** Answers one request; false once the sender has logged out. */
    boolean handle(int type, int id, byte[] data) throws IOException
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      DataOutputStream a = new DataOutputStream(answer);
      if (type == CMD_ANNOUNCE)
      {
        a.write(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32));
        byte[] model = new byte[32];
        Arrays.fill(model, (byte) '0');
        model[13] = '1';   // split screen
        model[22] = '2';   // 0x32: bit 2 set, web slides
        a.write(model);    // model[21] stays '0': no licence-free senders
        a.writeInt(code == null ? 1 : 0);
        reply(id, 0, answer.toByteArray());
        return true;
      }
      if (type == CMD_LOGIN)
      {
        String user = in.readUTF();
        String given = in.readUTF();
        if (!(code == null ? "5885" : code).equals(given))
        {
          reply(id, WPS_LOGIN_REJECTED, new byte[0]);
          return true;
        }
        loggedIn = true;
        lastLogin = this;
        System.out.println("login " + user);
        reply(id, 0, new byte[0]);
        return true;
      }
      if (!loggedIn)
      {
        reply(id, PB_CONN_HANDSHAKE, new byte[0]);
        return true;
      }
      switch (type)
      {
        case CMD_LOGOUT:
          reply(id, 0, new byte[0]);
          return false;
        case CMD_DISPLAY_CAP:
          a.writeInt(dispW);
          a.writeInt(dispH);
          a.writeInt(32);
          break;
        case CMD_DEVICE_STATUS:
          synchronized (ReceiverStandIn.this)
          {
            a.write(new byte[] { (byte) (player != null && player != this ? 1 : 0), 0 });
          }
          break;
        case CMD_CONFERENCE:
          synchronized (ReceiverStandIn.this)
          {
            a.writeByte(conference ? 1 : 0);
          }
          break;
        case CMD_PLAY_IMAGE:
          reply(id, play(data), new byte[0]);
          return true;
        case CMD_STOP_PLAY:
        case CMD_STOP_ALL:
          synchronized (ReceiverStandIn.this)
          {
            if (player == this)
            {
              player = null;
            }
          }
          break;
        case CMD_FORWARD:
          int recipient = in.readInt();
          String msg = new String(data, 4, data.length - 4, StandardCharsets.UTF_8);
          if (recipient == BS_RECIPIENT && (msg.equals("BS_ENABLE") || msg.equals("BS_DISABLE")))
          {
            reply(id, 0, "OK".getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream fwd = new ByteArrayOutputStream();
            new DataOutputStream(fwd).writeInt(BS_STATE_RECIPIENT);
            fwd.write(msg.equals("BS_ENABLE") ? '1' : '0');
            send(REQ_FORWARD, fwd.toByteArray());
            return true;
          }
          break;
        default:
          reply(id, PB_CONN_HANDSHAKE, new byte[0]);
          return true;
      }
      reply(id, 0, answer.toByteArray());
      return true;
    }

    /** Shows (saves) one image: split byte, then the JPEG. */
    int play(byte[] data) throws IOException
    {
      byte split = data[0];
      byte[] jpeg = Arrays.copyOfRange(data, 1, data.length);
      Session previous;
      int n;
      synchronized (ReceiverStandIn.this)
      {
        if (conference && !asked)
        {
          return WPS_CONFERENCE_MODE;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null)
        {
          return WPS_DEV_CANT_DECODE_JPG;
        }
        n = ++imageCount;
        // Written whole under a temporary name, then renamed, so readers never see half a file.
        File part = new File(outDir, String.format("image-%04d.part", n));
        Files.write(part.toPath(), jpeg);
        Files.move(part.toPath(), new File(outDir, String.format("image-%04d.jpg", n)).toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        System.out.println("image " + n + " split " + split + " " + image.getWidth() + "x" + image.getHeight());
        previous = player;
        player = this;
      }
      if (previous != null && previous != this)
      {
        previous.asked = false;
        previous.send(REQ_STOP_PLAY, new byte[] { -128 });
      }
      return 0;
    }

    void reply(int id, int code, byte[] answer) throws IOException
    {
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      DataOutputStream p = new DataOutputStream(payload);
      p.writeInt(code);
      p.write(answer);
      write(REPLY, id, payload.toByteArray());
    }

    void send(int type, byte[] payload) throws IOException
    {
      write(type, 0, payload);
    }

    void write(int type, int id, byte[] payload) throws IOException
    {
      synchronized (out)
      {
        out.writeInt(type);
        out.writeInt(id);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
      }
    }

    void close()
    {
      sessions.remove(this);
      if (lastLogin == this)
      {
        lastLogin = null;
        for (Session s : sessions)
        {
          if (s.loggedIn)
          {
            lastLogin = s;
          }
        }
      }
      synchronized (ReceiverStandIn.this)
      {
        if (player == this)
        {
          player = null;
        }
      }
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
        // already closed
      }
    }
  }
}
