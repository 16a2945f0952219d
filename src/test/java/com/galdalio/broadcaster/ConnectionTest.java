/*
 * Tests the connection at two levels. At the screen level, a Broadcaster talks to a Host server
 * through its login dialog and status text. At the socket level, a SocketConnection talks to a
 * plain ServerSocket, with a Recorder observing it. The screen tests cover a wrong password,
 * cancelling and the server stopping. The socket tests check that packets are reassembled across
 * reads and split within one read. They also check that a broken connection is reported to the
 * observer exactly once and that its send queue is emptied.
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;
  private ActivityController<Broadcaster> launcher;
  private TextView status;

  @Before
  public void setUp() throws Exception {
    host = new Host(folder.getRoot());
    // Setting up Broadcaster starts connecting to the server named in the preferences and shows
    // the login dialog that the tests answer.
    launcher = Robolectric.buildActivity(Broadcaster.class).setup();
    status = launcher.get().findViewById(R.id.broadcaster_status_textview);
  }

  @After
  public void tearDown() throws Exception {
    launcher.destroy();
    // host.close is not used here because host.launcher is never set; this test owns its own
    // launcher.
    host.server.close();
  }

  private void waitForStatus(String text) {
    Host.waitFor(() -> status.getText().toString().equals(text));
  }

  @Test
  public void rightPasswordConnectsWrongOneAsksAgain() {
    // After a wrong password the login dialog shows again, with the user name from the preferences
    // filled in.
    final AlertDialog dialog = Host.logIn("wrong");
    assertEquals("alice", ((EditText) dialog.findViewById(R.id.login_username_edittext)).getText().toString());
    // logIn waits for a showing dialog, so this answers the dialog that came back after the wrong
    // password.
    Host.logIn("secret");
    waitForStatus("Connected");
  }

  @Test
  public void cancelDisconnects() {
    Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    waitForStatus("Disconnected");
  }

  @Test
  public void stoppedServerShowsTheConnectionsError() throws Exception {
    Host.logIn("secret");
    waitForStatus("Connected");
    // Ending the server's side is what turns the status to the failure text and raises the alert.
    host.server.close();
    waitForStatus("Connection failed");
    Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("The server closed the connection",
        Host.alertMessage());
  }

  /** Records what a connection reports, parsing messages as the app does. */
  private static final class Recorder implements Connection.Observer {
    final AtomicInteger closed = new AtomicInteger();
    final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void onConnectionClosed() {
      closed.incrementAndGet();
    }

    @Override
    public int onReceived(byte[] data, int length) {
      // packetLength works on the bytes received so far. Only a positive result counts as a
      // packet, whose text starts after HEADER_SIZE bytes. The result goes back to the connection
      // unchanged.
      final int size = MovinoPacket.packetLength(data, length);
      if (size > 0) {
        messages.add(new String(data, MovinoPacket.HEADER_SIZE, size - MovinoPacket.HEADER_SIZE));
      }
      return size;
    }
  }

  private static byte[] packet(String text) {
    final MovinoPacket p = new MovinoPacket((byte) 4, text.getBytes());
    // Copies only the first size() bytes of the packet's buffer.
    return java.util.Arrays.copyOf(p.getData(), p.size());
  }

  @Test
  public void messagesAreReassembledAndSplit() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      final Recorder recorder = new Recorder();
      final SocketConnection connection = new SocketConnection(recorder);
      connection.connect("127.0.0.1", server.getLocalPort());
      try (Socket socket = server.accept()) {
        final OutputStream out = socket.getOutputStream();
        final byte[] first = packet("split over reads");
        // The first packet is cut after 7 bytes, and the pause lets the two parts arrive as
        // separate reads, so the connection has to join them.
        out.write(first, 0, 7);
        out.flush();
        Thread.sleep(100);
        out.write(first, 7, first.length - 7);
        // A packet with 3 payload bytes takes 8 bytes with its header. Two of them go out in one
        // write, so one read can hold both and the connection has to split them.
        final byte[] two = new byte[2 * packet("one").length];
        System.arraycopy(packet("one"), 0, two, 0, 8);
        System.arraycopy(packet("two"), 0, two, 8, 8);
        out.write(two);
        out.flush();
        Host.waitFor(() -> recorder.messages.size() == 3);
        assertEquals(List.of("split over reads", "one", "two"), recorder.messages);
      }
      connection.disconnect();
    }
  }

  @Test
  public void failureIsReportedOnceAndQueueEmpties() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      final Recorder recorder = new Recorder();
      final SocketConnection connection = new SocketConnection(recorder);
      connection.connect("127.0.0.1", server.getLocalPort());
      final Socket socket = server.accept();
      for (int i = 0; i < 10; i++) {
        connection.send(new MovinoPacket((byte) 4, new byte[1000]));
      }
      // Ten packets of 1000 bytes take 10 * 1005 = 10050 bytes. Reading all of them and then
      // seeing an empty queue shows nothing was left over before the socket breaks.
      final byte[] sent = new byte[10 * 1005];
      new java.io.DataInputStream(socket.getInputStream()).readFully(sent);
      Host.waitFor(() -> connection.getSendQueueSize() == 0);
      // A linger time of zero makes close reset the connection instead of ending it normally.
      socket.setSoLinger(true, 0);
      socket.close();
      // keeps sending, so that sending fails too
      for (int i = 0; i < 200 && connection.isOk(); i++) {
        connection.send(new MovinoPacket((byte) 4, new byte[1000]));
        Thread.sleep(5);
      }
      Thread.sleep(300);
      // Both the failing read and the failing sends may notice the break, yet onConnectionClosed
      // must run only once.
      assertEquals(1, recorder.closed.get());
      assertNotEquals(R.string.connection_no_error, connection.getErrorResource());
      connection.disconnect();
      // Disconnecting empties whatever the failed connection still had queued.
      assertEquals(0, connection.getSendQueueSize());
    }
  }
}
