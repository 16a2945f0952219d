/*
 * Stand-in for the broadcast server, which can't be had here. Run with the JDK alone:
 *   java stubs/BroadcastServer.java PORT DIR
 * It listens on 127.0.0.1 and speaks the app's protocol (see UploadController): a message is a
 * type byte, a 4-byte big-endian length and the payload. DIR holds:
 *   users.txt          one "username:password" a line; logins are checked by challenge and digest
 *   USER.xml           the user's broadcast info, sent after login and after each update
 *   uploads/USER/ID    the complements each user uploaded
 *   pushes.txt         one "username<TAB>target id<TAB>message" a line for each push
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Accepts loopback connections on one thread and serves each socket on its own thread, which sends
 * a fresh 16-byte random challenge and then reads framed messages until the connection ends. A
 * RESPONSE logs the named user in when its digest equals SHA-256 of the challenge followed by the
 * password, and otherwise draws a new challenge. After login, UPLOAD picks the user's file unless
 * another user already holds that id, replies with the current file length as the resume point,
 * and DATA appends until that length reaches the announced size. UPDATE is synchronized across
 * clients, and messages of other types, or sent before login, are ignored.
 */
public final class BroadcastServer implements Closeable {

  static final byte CHALLENGE = 1, RESPONSE = 2, LOGIN_OK = 3, INFO = 4, UPDATE = 5, UPLOAD = 6,
      START_POS = 7, DATA = 8, DONE = 9, REJECTED = 10;

  private final ServerSocket mServer;
  private final File mDir;
  private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();

  public BroadcastServer(int port, File dir) throws IOException {
    mDir = dir;
    mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          final Socket socket = mServer.accept();
          mClients.add(socket);
          new Thread(() -> serve(socket), "BroadcastServerClient").start();
        }
      } catch (IOException e) {
        // closed
      }
    }, "BroadcastServer").start();
  }

  public int getPort() {
    return mServer.getLocalPort();
  }

  /** Stops listening and drops every client. */
  @Override
  public void close() throws IOException {
    mServer.close();
    for (Socket socket : mClients) {
      socket.close();
    }
  }

  public static void main(String[] args) throws IOException {
    final BroadcastServer server = new BroadcastServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("broadcast server stand-in on 127.0.0.1:" + server.getPort());
  }

  private void serve(Socket socket) {
    try (socket) {
      final DataInputStream in = new DataInputStream(socket.getInputStream());
      final OutputStream out = socket.getOutputStream();
      byte[] challenge = challenge(out);
      String user = null;
      File upload = null;
      long size = 0;
      while (true) {
        final byte type = in.readByte();
        final byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        final ByteBuffer message = ByteBuffer.wrap(payload);
        if (type == RESPONSE) {
          final String name = readString(message);
          final byte[] digest = new byte[message.remaining()];
          message.get(digest);
          final String password = password(name);
          if (password != null && MessageDigest.isEqual(digest, digest(challenge, password))) {
            user = name;
            send(out, LOGIN_OK, new byte[0]);
            sendInfo(out, user);
          } else {
            challenge = challenge(out);
          }
        } else if (user != null && type == UPLOAD) {
          final String id = readString(message);
          size = message.getLong();
          upload = new File(mDir, "uploads/" + user + "/" + id);
          if (uploadedByOther(user, id)) {
            upload = null;
            send(out, REJECTED, new byte[0]);
          } else {
            upload.getParentFile().mkdirs();
            upload.createNewFile();
            send(out, START_POS, ByteBuffer.allocate(8).putLong(upload.length()).array());
            doneIfComplete(out, upload, size);
          }
        } else if (upload != null && type == DATA) {
          try (FileOutputStream file = new FileOutputStream(upload, true)) {
            file.write(payload);
          }
          doneIfComplete(out, upload, size);
        } else if (user != null && type == UPDATE) {
          update(user, payload);
          sendInfo(out, user);
        }
      }
    } catch (Exception e) {
      // the client left or the server closed
    } finally {
      mClients.remove(socket);
    }
  }

  private static void send(OutputStream out, byte type, byte[] payload) throws IOException {
    out.write(ByteBuffer.allocate(5 + payload.length).put(type).putInt(payload.length)
        .put(payload).array());
    out.flush();
  }

  private static byte[] challenge(OutputStream out) throws IOException {
    final byte[] challenge = new byte[16];
    new SecureRandom().nextBytes(challenge);
    send(out, CHALLENGE, challenge);
    return challenge;
  }

  private static byte[] digest(byte[] challenge, String password) throws Exception {
    final MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(challenge);
    return md.digest(password.getBytes(StandardCharsets.UTF_8));
  }

  private static String readString(ByteBuffer message) {
    final byte[] bytes = new byte[message.getShort()];
    message.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private String password(String user) throws IOException {
    for (String line : Files.readAllLines(new File(mDir, "users.txt").toPath())) {
      final int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).equals(user)) {
        return line.substring(colon + 1);
      }
    }
    return null;
  }

  private boolean uploadedByOther(String user, String id) {
    final File[] users = new File(mDir, "uploads").listFiles();
    if (users != null) {
      for (File other : users) {
        if (!other.getName().equals(user) && new File(other, id).exists()) {
          return true;
        }
      }
    }
    return false;
  }

  private static void doneIfComplete(OutputStream out, File upload, long size) throws IOException {
    if (upload.length() >= size) {
      send(out, DONE, new byte[0]);
    }
  }

  private void sendInfo(OutputStream out, String user) throws IOException {
    final File info = new File(mDir, user + ".xml");
    if (info.exists()) {
      send(out, INFO, Files.readAllBytes(info.toPath()));
    }
  }

  /** Applies the checks of an update to USER.xml and records its pushes. */
  private synchronized void update(String user, byte[] xml) throws Exception {
    final Element update = parse(xml).getDocumentElement();
    final File file = new File(mDir, user + ".xml");
    final NodeList checks = update.getElementsByTagName("check");
    if (checks.getLength() > 0 && file.exists()) {
      final Document info = parse(Files.readAllBytes(file.toPath()));
      final NodeList targets = info.getElementsByTagName("target");
      for (int i = 0; i < checks.getLength(); i++) {
        final Element check = (Element) checks.item(i);
        for (int j = 0; j < targets.getLength(); j++) {
          final Element target = (Element) targets.item(j);
          if (target.getAttribute("id").equals(check.getAttribute("id"))) {
            target.setAttribute("checked", check.getAttribute("checked"));
          }
        }
      }
      TransformerFactory.newInstance().newTransformer()
          .transform(new DOMSource(info), new StreamResult(file));
    }
    final NodeList pushes = update.getElementsByTagName("push");
    try (FileOutputStream log = new FileOutputStream(new File(mDir, "pushes.txt"), true)) {
      for (int i = 0; i < pushes.getLength(); i++) {
        final Element push = (Element) pushes.item(i);
        log.write((user + "\t" + push.getAttribute("id") + "\t" + push.getAttribute("message")
            + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private static Document parse(byte[] xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml));
  }
}
