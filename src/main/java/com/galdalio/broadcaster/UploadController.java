/*
 * Drives one session with the broadcast server over a SocketConnection: startConnecting opens it
 * on a new thread, a CHALLENGE brings up the login dialog, respondToChallenge answers it, and
 * LOGIN_OK makes the session ready. startUpload announces a complement, and the server's START_POS
 * begins a chain of DATA blocks in which each sent block sends the next, until end of file, DONE,
 * REJECTED or a failure. Messages arrive on the connection's threads through onReceived while the
 * UI calls in on the main thread, so mConnection and mAttempt sit under the instance lock and the
 * other shared fields are volatile.
 */
package com.galdalio.broadcaster;

import android.app.Activity;
import android.util.Log;

import com.galdalio.broadcaster.broadcastinfo.BroadcastElement;
import com.galdalio.broadcaster.broadcastinfo.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Holds one session with the broadcast server: connects, logs in by challenge and response,
 * uploads complements and owns the broadcast info the server sends. Each message is a
 * MovinoPacket whose type is one of the constants below.
 */
public final class UploadController implements Connection.Observer,
    DialogHandler.UsernameProvider, XMLUtils.BroadcastInfoOwner {

  private static final String LOGTAG = "UploadController";

  /** server: random bytes to digest with the password */
  static final byte CHALLENGE = 1;
  /** client: username length (short), username, SHA-256 of challenge and password */
  static final byte RESPONSE = 2;
  /** server: login accepted */
  static final byte LOGIN_OK = 3;
  /** server: the broadcast info XML */
  static final byte INFO = 4;
  /** client: the update XML */
  static final byte UPDATE = 5;
  /** client: complement id length (short), id, size (long) */
  static final byte UPLOAD = 6;
  /** server: bytes it already holds of the complement (long) */
  static final byte START_POS = 7;
  /** client: complement bytes */
  static final byte DATA = 8;
  /** server: the whole complement is stored */
  static final byte DONE = 9;
  /** server: the upload is refused */
  static final byte REJECTED = 10;

  /**
   * Payload bytes per DATA packet; with the header, each block needs a buffer of 8197 bytes.
   */
  private static final int BLOCK_SIZE = 8192;

  private final Activity mActivity;
  private final SettingsReader mSettings;
  private volatile Observer mObserver = null;
  /**
   * Guarded by the instance lock, since the connecting thread, the connection's threads and the UI
   * thread all swap it.
   */
  private Connection mConnection = null;
  /** Counts connection attempts, so one started before a disconnect is dropped. */
  private int mAttempt = 0;
  private volatile String mUsername = "";
  private volatile boolean mReady = false;
  private volatile boolean mStopped = false;
  /**
   * Digested in respondToChallenge; stays empty until the server has sent a CHALLENGE.
   */
  private volatile byte[] mChallenge = new byte[0];
  /**
   * The complement being uploaded; block observers compare against it to know whether their upload
   * is still current.
   */
  private volatile ComplementData mComplement = null;

  public UploadController(Activity activity, DialogHandler dialogHandler) {
    mActivity = activity;
    mSettings = new SettingsReader(activity);
  }

  public void setObserver(Observer observer) {
    mObserver = observer;
  }

  public boolean isConnectionReady() {
    final Connection connection = getConnection();
    // Ready means LOGIN_OK arrived and nothing has reset it since; the connection must also still
    // report itself ok.
    return mReady && connection != null && connection.isOk();
  }

  @Override
  public String getUsername() {
    return mUsername;
  }

  /** Drops any earlier connection and connects as username off the UI thread. */
  public void startConnecting(final String username) {
    // disconnect returns the new attempt number; if disconnect or startConnecting runs again
    // before the thread gets the lock, the numbers no longer match and the thread quits without
    // touching mConnection. For example, attempt 3 is started, stop raises mAttempt to 4, and the
    // thread returns.
    final int attempt = disconnect();
    mUsername = username;
    reportStatus(R.string.status_connecting, R.color.status_connecting_color);
    new Thread(new Runnable() {
      @Override
      public void run() {
        final SocketConnection connection = new SocketConnection(UploadController.this);
        // Set before connecting, so that an answer to the first message has a connection.
        synchronized (UploadController.this) {
          if (attempt != mAttempt) {
            return;
          }
          mConnection = connection;
        }
        connection.connect(mSettings.getHost(), mSettings.getPort());
        if (!connection.isOk()) {
          synchronized (UploadController.this) {
            // If disconnect or onConnectionClosed already took this connection, that path has
            // handled the outcome and nothing is reported twice.
            if (mConnection != connection) {
              return;
            }
            mConnection = null;
          }
          reportFailure(connection.getErrorResource());
        }
      }
    }, "ConnectingThread").start();
  }

  /** Answers the last challenge with a digest, so the password never crosses the wire. */
  public void respondToChallenge(String username, String password) {
    mUsername = username;
    final byte[] name = username.getBytes(StandardCharsets.UTF_8);
    final byte[] digest;
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA-256");
      // The digest is SHA-256 over the challenge followed by the password's UTF-8 bytes.
      md.update(mChallenge);
      digest = md.digest(password.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
    // The payload is a 2-byte name length, the name and a 32-byte digest; the name "ann" gives 2 +
    // 3 + 32 = 37 bytes.
    send(RESPONSE, ByteBuffer.allocate(2 + name.length + digest.length)
        .putShort((short) name.length).put(name).put(digest).array());
  }

  /** The user cancelled the login. */
  public void abortConnection() {
    disconnect();
    // A cancelled login is a deliberate disconnect, so it shows the disconnected status instead of
    // a failure.
    reportStatus(R.string.status_disconnected, R.color.status_disconnected_color);
  }

  /** Disconnects; nothing is reported after this. */
  public void stop() {
    // The flag is set before disconnecting so that every observer lookup from here on yields null,
    // including lookups on the connection's threads.
    mStopped = true;
    disconnect();
  }

  public void startUpload(ComplementData complement) {
    final String owner = complement.getUsername();
    final Observer observer = mObserver;
    // A complement with an empty username can be uploaded by any session; otherwise its owner must
    // match the logged-in name.
    if (owner.length() > 0 && !owner.equals(mUsername)) {
      if (observer != null) {
        observer.onUploadFailed(R.string.complement_username_mismatch);
      }
    } else if (!complement.hasComplementFile() || complement.getInputStream() == null) {
      if (observer != null) {
        observer.onUploadFailed(R.string.complement_not_found);
      }
    } else {
      // Set before sending so that the server's START_POS answer finds it. The UPLOAD payload for
      // the id "a1" is 2 + 2 + 8 = 12 bytes.
      mComplement = complement;
      final byte[] id = complement.getId().getBytes(StandardCharsets.UTF_8);
      send(UPLOAD, ByteBuffer.allocate(2 + id.length + 8).putShort((short) id.length).put(id)
          .putLong(complement.getSize()).array());
    }
  }

  @Override
  public void onInfoChanged(BroadcastElement info) {
    send(UPDATE, XMLUtils.buildUpdateXML(info).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public DialogHandler.UsernameProvider getUsernameProvider() {
    return this;
  }

  @Override
  public void onConnectionClosed() {
    final Connection connection;
    synchronized (this) {
      connection = mConnection;
      mConnection = null;
    }
    if (connection != null) {
      reportFailure(connection.getErrorResource());
    }
  }

  @Override
  public int onReceived(byte[] data, int length) {
    // At most one packet is consumed per call; 0 tells the connection to wait for more bytes.
    final int size = MovinoPacket.packetLength(data, length);
    if (size > 0) {
      // The payload is copied out, so handle never works on the connection's receive array.
      handle(data[0], Arrays.copyOfRange(data, MovinoPacket.HEADER_SIZE, size));
    }
    return size;
  }

  private void handle(byte type, byte[] payload) {
    // Read once per message and null after stop, so no callback reaches a stopped observer.
    final Observer observer = mStopped ? null : mObserver;
    switch (type) {
      case CHALLENGE:
        mReady = false;
        mChallenge = payload;
        // Shown on the UI thread, with mStopped checked again there because stop may run between
        // posting and running.
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!mStopped) {
              mActivity.showDialog(DialogHandler.LOGIN_DIALOG);
            }
          }
        });
        break;
      case LOGIN_OK:
        mReady = true;
        reportStatus(R.string.status_connected, R.color.status_connected_color);
        if (observer != null) {
          observer.onReadyForUploadStart();
        }
        break;
      case INFO:
        // XMLUtils ignores this while another owner holds the info.
        XMLUtils.setBroadcastInfo(this, new String(payload, StandardCharsets.UTF_8));
        break;
      case START_POS:
        final long pos = ByteBuffer.wrap(payload).getLong();
        final ComplementData complement = mComplement;
        if (complement != null) {
          if (observer != null) {
            observer.onStartPos(pos);
          }
          try {
            // Skips what the server already holds, for example 16384 bytes when two full blocks
            // arrived earlier, before the first block is read.
            complement.inputSkip(pos);
          } catch (IOException e) {
            Log.w(LOGTAG, "could not skip to the server's position", e);
            failUpload(R.string.complement_read_error);
            return;
          }
          complement.setUploadedBytes(pos);
          sendNextBlock(complement);
        }
        break;
      case DONE:
        // Clearing mComplement makes any pending block observer end the chain.
        mComplement = null;
        if (observer != null) {
          observer.onUploadFinished();
        }
        break;
      case REJECTED:
        failUpload(R.string.upload_rejected_title);
        break;
      default:
        Log.w(LOGTAG, "unknown message type " + type);
    }
  }

  /**
   * Sends the next block of complement; the block's observer sends the one after it while
   * complement is still the one being uploaded.
   */
  private void sendNextBlock(final ComplementData complement) {
    final Connection connection = getConnection();
    final InputStream in = complement.getInputStream();
    if (connection == null || in == null) {
      return;
    }
    // The kept buffer may be longer than asked for; the packet header carries count, so only the
    // bytes read are sent.
    final byte[] buffer = connection.getBufferKeeper().getBuffer(MovinoPacket.HEADER_SIZE + BLOCK_SIZE);
    final int count;
    try {
      count = in.read(buffer, MovinoPacket.HEADER_SIZE, BLOCK_SIZE);
    } catch (IOException e) {
      Log.w(LOGTAG, "could not read the complement", e);
      failUpload(R.string.complement_read_error);
      return;
    }
    // At end of stream read returns -1, so no packet is sent and the chain ends; a short read
    // still sends just count bytes.
    if (count > 0) {
      connection.send(new MovinoPacket(DATA, buffer, count, new MovinoPacket.Observer() {
        @Override
        public void onBlockSent() {
          final Observer observer = mStopped ? null : mObserver;
          // The chain continues only while this upload is current; DONE, REJECTED, failUpload,
          // disconnect or a new startUpload replaces mComplement and ends it.
          if (mComplement == complement) {
            if (observer != null) {
              observer.onSentComplementBytes(count);
            }
            sendNextBlock(complement);
          }
        }
      }));
    }
  }

  private void failUpload(int errorRes) {
    mComplement = null;
    final Observer observer = mStopped ? null : mObserver;
    if (observer != null) {
      observer.onUploadFailed(errorRes);
    }
  }

  private void reportFailure(int errorRes) {
    mReady = false;
    // The broadcast info from this session is dropped, and the error also goes to onUploadFailed
    // even with no upload running, which is how the screen learns of connection errors.
    XMLUtils.setBroadcastInfo(this, null);
    reportStatus(R.string.status_failed, R.color.status_failed_color);
    failUpload(errorRes);
  }

  private void reportStatus(int textRes, int colorRes) {
    final Observer observer = mStopped ? null : mObserver;
    if (observer != null) {
      observer.onConnectionStatusChange(textRes, colorRes);
    }
  }

  private synchronized Connection getConnection() {
    return mConnection;
  }

  private void send(byte type, byte[] payload) {
    final Connection connection = getConnection();
    if (connection != null) {
      connection.send(new MovinoPacket(type, payload));
    }
  }

  /**
   * Ends the session: drops the connection, and any attempt still connecting, and clears the
   * broadcast info this controller owns.
   * @return the number of the next connection attempt
   */
  private int disconnect() {
    final Connection connection;
    final int attempt;
    synchronized (this) {
      connection = mConnection;
      mConnection = null;
      // The connection is taken and the attempt counter raised under the lock, but the connection
      // is closed outside it.
      attempt = ++mAttempt;
    }
    mReady = false;
    mComplement = null;
    if (connection != null) {
      // mConnection is already null, so a close callback that follows finds nothing and reports no
      // failure.
      connection.disconnect();
    }
    XMLUtils.setBroadcastInfo(this, null);
    return attempt;
  }

  public interface Observer {
    void onConnectionStatusChange(int textRes, int colorRes);

    void onReadyForUploadStart();

    void onUploadFinished();

    void onUploadFailed(int errorRes);

    void onStartPos(long pos);

    void onSentComplementBytes(int count);
  }
}
