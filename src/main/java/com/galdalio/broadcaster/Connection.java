/*
 * Declares the link to the broadcast server that UploadController works through: packets go out
 * through send, and received bytes and the closing come back on the Observer, from the
 * connection's own threads.
 */
package com.galdalio.broadcaster;

/**
 * A connection to the broadcast server that sends MovinoPackets and hands what it receives to its
 * Observer.
 */
public interface Connection {

  void disconnect();

  void send(MovinoPacket p);

  boolean isOk();

  /** Number of queued bytes of packets without an observer. */
  int getSendQueueSize();

  /** String resource telling why the connection failed. */
  int getErrorResource();

  BufferKeeper getBufferKeeper();

  interface Observer {

    /** Called once, from either worker thread, when the connection fails or is closed. */
    void onConnectionClosed();

    /**
     * Gets every received byte not yet consumed.
     * @return how many bytes were consumed, 0 while a message is still incomplete
     */
    int onReceived(byte[] data, int length);
  }
}
