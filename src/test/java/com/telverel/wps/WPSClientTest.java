/*
 * Runs WPSClient against a receiver that listens on the loopback address, started fresh for each
 * test with its own login code and display size. Rec, a subclass of WPSClient, queues the requests
 * the receiver sends, and the test thread reads them with a timeout. The receiver saves each image
 * it accepts as image-NNNN.jpg in a temporary folder, and shown() waits for that file and decodes
 * it. The tests cover the announce, login and logout, image size limits, device status, message
 * forwarding, conference control and requests the receiver starts.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import receiver.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class WPSClientTest
{
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ReceiverStandIn receiver;
  private File out;
  private Rec client;

  /** Records the receiver's requests as they reach the client through CmdClientAdaptor. */
  static class Rec extends WPSClient
  {
    /**
     * Filled on the thread that delivers the client's callbacks and read by the test thread, so a
     * blocking queue is used.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    Rec() throws WPSException
    {
    }

    public void OnStartPlayImage(byte pucSplit)
    {
      events.add("start " + pucSplit);
    }

    public void OnStopPlayImage(byte pucSplit)
    {
      // Stop and close call the base method so WPSClient's own handling still runs. Start and
      // forward replace the base method outright.
      super.OnStopPlayImage(pucSplit);
      events.add("stop");
    }

    public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage)
    {
      events.add("forward " + Integer.toHexString(nRecipientID) + " " + new String(sSendMessage, 0, nSize));
    }

    public void OnConnectClose()
    {
      super.OnConnectClose();
      events.add("close");
    }
  }

  private void startReceiver(String code, int w, int h) throws Exception
  {
    out = tmp.newFolder();
    receiver = new ReceiverStandIn(0, "Room 1", code, w, h, out);
    receiver.start();
    // Port 0 lets the system choose a free port. The real port is read back and stored before the
    // client is created.
    Global.nCmdPort = receiver.getPort();
    client = new Rec();
  }

  @After
  public void tearDown() throws Exception
  {
    client.Logout();
    receiver.stop();
  }

  private String next() throws InterruptedException
  {
    // Gives null after 5 seconds, so a missing event fails the next assertion instead of hanging
    // the test.
    return client.events.poll(5, TimeUnit.SECONDS);
  }

  /**
   * Passes only if the call throws WPSException with this code. A normal return fails the test,
   * and any unchecked exception propagates.
   */
  private void assertCode(int nCode, Runnable0 call)
  {
    try
    {
      call.run();
      fail("expected " + nCode);
    }
    catch (WPSException e)
    {
      assertEquals(nCode, e.getErrorCode());
    }
  }

  interface Runnable0
  {
    void run() throws WPSException;
  }

  private Bitmap shown(int n) throws Exception
  {
    File file = new File(out, String.format("image-%04d.jpg", n));
    // Waits up to 50 × 100 ms = 5 s. If the file is still absent, readAllBytes throws. The
    // receiver renames each image into place only once it is fully written, so a file that exists
    // is complete.
    for (int i = 0; i < 50 && !file.exists(); i++)
    {
      Thread.sleep(100);
    }
    byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }

  @Test
  public void loginShowStopLogout() throws Exception
  {
    startReceiver("1234", 1920, 1080);
    DevAnnounceType announce = new DevAnnounceType();
    client.GetDevAnnounceThruIP(LOOPBACK, announce, 3);
    assertEquals("Room 1", new String(announce.Device_SSID_Name).trim());
    // The receiver writes '1' at model byte 13. Disable_Login_Code is 0 because a login code was
    // given.
    assertEquals('1', announce.Model[13]);
    assertEquals(0, announce.Disable_Login_Code);

    client.Login(LOOPBACK, "me", "1234", 20, 30, 20, false);
    assertNotEquals(WPSClient.STATUS.STATUS_DISCONNECTED, client.GetStatus());
    assertEquals(IBClient.IB_FORMAT.JPEG_FMT, client.GetSelectFormat((byte) 1, IBClient.IB_FORMAT.JPEG_FMT));

    // Pixels are read from index 0 whatever the position.
    ByteBuffer buf = ByteBuffer.allocate(1600 * 900 * 4);
    buf.position(9);
    // A 320x240 image is within the display limit, so it arrives unscaled.
    client.PlayImageBuffer(buf, 320, 240, 16, (byte) -128);
    Bitmap first = shown(1);
    assertEquals(320, first.getWidth());
    assertEquals(240, first.getHeight());

    // 32 bpp arrives as B,G,R,x: this is red. A wide display takes the 1280x720 limit.
    byte[] px = buf.array();
    for (int i = 0; i < px.length; i += 4)
    {
      // Only byte 2 (R) of each 4-byte pixel is set to 255, and the rest stay 0. JPEG loss is why
      // the colour check at the centre pixel uses thresholds.
      px[i + 2] = (byte) 255;
    }
    client.PlayImageBuffer(buf, 1600, 900, 32, (byte) 2);
    Bitmap second = shown(2);
    // 1600x900 scaled by 0.8 fits 1280x720 exactly.
    assertEquals(1280, second.getWidth());
    assertEquals(720, second.getHeight());
    int color = second.getPixel(640, 360);
    assertTrue(Color.red(color) > 200 && Color.blue(color) < 60);

    byte[] status = new byte[2];
    client.GetDeviceStatus(status);
    // The receiver reports 1 here only while another session is playing.
    assertEquals(0, status[0]);

    ByteBuffer reply = ByteBuffer.allocate(128);
    client.ForwardMessage(0x01000001, 9, "BS_ENABLE".getBytes(), reply);
    assertEquals("OK", new String(reply.array(), 0, reply.position()));
    // The receiver answers BS_ENABLE with "OK", then forwards '1' to 0x03000001. toHexString drops
    // the leading zero, which gives "3000001".
    assertEquals("forward 3000001 1", next());

    client.StopPlayImage();
    // Stopping the image returns the status to connected. Only Logout returns it to disconnected.
    assertEquals(WPSClient.STATUS.STATUS_CONNECTED, client.GetStatus());
    client.Logout();
    assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, client.GetStatus());
    // The connection's close reached CmdClientAdaptor after the logout and was dropped there.
    assertNull(client.events.poll());
  }

  @Test
  public void wrongCodeAndNoReceiver() throws Exception
  {
    startReceiver("1234", 1920, 1080);
    assertCode(Error.WPS_LOGIN_REJECTED, () -> client.Login(LOOPBACK, "me", "9999", 20, 30, 20, false));
    assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, client.GetStatus());

    receiver.stop();
    // With the receiver stopped, the announce fails with PB_NO_CONNECTION.
    assertCode(Error.PB_NO_CONNECTION, () -> client.GetDevAnnounceThruIP(LOOPBACK, new DevAnnounceType(), 1));
  }

  @Test
  public void conferenceControlRefusesUntilAsked() throws Exception
  {
    // A null code makes the announce set Disable_Login_Code, and the receiver then accepts "5885".
    startReceiver(null, 1024, 768);
    DevAnnounceType announce = new DevAnnounceType();
    client.GetDevAnnounceThruIP(LOOPBACK, announce, 3);
    assertNotEquals(0, announce.Disable_Login_Code);
    client.Login(LOOPBACK, "me", "5885", 20, 30, 20, false);

    receiver.setConferenceControl(true);
    assertTrue(client.IsConferenceControl());
    ByteBuffer buf = ByteBuffer.allocate(1600 * 900 * 2);
    // While conference control is on, images are refused until the receiver has asked this sender
    // to start.
    assertCode(Error.WPS_CONFERENCE_MODE, () -> client.PlayImageBuffer(buf, 1600, 900, 16, (byte) -128));

    receiver.sendStart((byte) 3);
    assertEquals("start 3", next());
    // A 4:3 display takes the 1024x768 limit.
    client.PlayImageBuffer(buf, 1600, 900, 16, (byte) 3);
    Bitmap shown = shown(1);
    assertEquals(1024, shown.getWidth());
    // 1600 → 1024 is a factor of 0.64, and 900 × 0.64 = 576.
    assertEquals(576, shown.getHeight());
  }

  @Test
  public void receiverRequestsReachTheClient() throws Exception
  {
    startReceiver("1234", 1920, 1080);
    client.Login(LOOPBACK, "me", "1234", 20, 30, 20, false);
    // Playing a file that does not exist fails with WPS_FILE_NOT_EXIST even while logged in.
    assertCode(Error.WPS_FILE_NOT_EXIST, () -> client.PlayImageFile(new File(out, "none.jpg").getPath(), (byte) -128));

    // Ignored while SetIgnoreNCC(true): the forward message sent after it comes first.
    client.SetIgnoreNCC(true);
    receiver.sendStart((byte) 1);
    client.ForwardMessage(0x01000001, 10, "BS_DISABLE".getBytes(), ByteBuffer.allocate(128));
    // BS_DISABLE is forwarded as '0'. No "start 1" arrives before it, because the start request
    // was ignored.
    assertEquals("forward 3000001 0", next());
    client.SetIgnoreNCC(false);

    receiver.sendStart((byte) 1);
    assertEquals("start 1", next());
    client.PlayImageBuffer(ByteBuffer.allocate(64 * 48 * 2), 64, 48, 16, (byte) 1);
    // A refresh request makes the client send its last image again.
    receiver.sendRefresh();
    // This 64x48 image was image 1, so the resend after the refresh request is saved as image 2.
    assertEquals(64, shown(2).getWidth());
    receiver.sendStop();
    assertEquals("stop", next());
    receiver.sendClose();
    assertEquals("close", next());
    // A close sent by the receiver reaches OnConnectClose and leaves the client disconnected.
    assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, client.GetStatus());
  }
}
