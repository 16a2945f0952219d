/*
 * Opens the TCP socket that the BaseConnection base class works with; connect either goes on to
 * setup or leaves mSocket null with mErrorResource set.
 */
package com.galdalio.broadcaster;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection over a TCP socket to the broadcast server.
 */
public final class SocketConnection extends BaseConnection {
  private final static String LOGTAG = "SocketConnection";

  SocketConnection(Connection.Observer observer) {
    super(observer);
  }

  /** Connects and starts the worker threads; blocks, so it is not for the UI thread. */
  void connect(String host, int port) {
    try {
      mSocket = new Socket();
      // Gives up after 10000 milliseconds; an unresolvable host or a port outside 0 to 65535 also
      // ends up in the catch.
      mSocket.connect(new InetSocketAddress(host, port), 10000);
    } catch (IOException | IllegalArgumentException e) {
      Log.d(LOGTAG, "exception when connecting: " + e);
      mSocket = null;
      mErrorResource = R.string.connection_error_connecting;
      return;
    }
    setup();
  }
}
