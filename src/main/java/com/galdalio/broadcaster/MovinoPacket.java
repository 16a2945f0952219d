/*
 * Frames messages for the Connection: the constructors write the 5-byte header into the front of a
 * buffer, and packetLength reads a header back to tell a receiver whether a whole packet has
 * arrived.
 */
package com.galdalio.broadcaster;

import java.nio.ByteBuffer;

/**
 * One message on the wire: a type byte, the payload's length as a 4-byte big-endian int, then the
 * payload.
 */
public final class MovinoPacket {

  public static final int HEADER_SIZE = 5;

  private final byte[] mData;
  private final int mSize;
  private final Observer mObserver;

  /** Wraps a buffer whose first HEADER_SIZE bytes are left for the header, which is written here. */
  public MovinoPacket(byte type, byte[] buffer, int payloadLength, Observer observer) {
    // ByteBuffer writes big-endian into buffer itself, which must hold HEADER_SIZE plus
    // payloadLength bytes; a DATA block of 8192 bytes makes a packet of 8197.
    ByteBuffer.wrap(buffer).put(type).putInt(payloadLength);
    mData = buffer;
    mSize = HEADER_SIZE + payloadLength;
    mObserver = observer;
  }

  public MovinoPacket(byte type, byte[] payload) {
    this(type, withHeaderSpace(payload), payload.length, null);
  }

  private static byte[] withHeaderSpace(byte[] payload) {
    final byte[] buffer = new byte[HEADER_SIZE + payload.length];
    System.arraycopy(payload, 0, buffer, HEADER_SIZE, payload.length);
    return buffer;
  }

  /**
   * @return the length of the whole packet at the start of data, or 0 when fewer than its bytes
   *     are there
   */
  public static int packetLength(byte[] data, int length) {
    if (length < HEADER_SIZE) {
      return 0;
    }
    // Bytes 1 to 4 hold the payload length: a header announcing 3 gives a size of 8, so 7
    // available bytes return 0 and 10 return 8.
    final int size = HEADER_SIZE + ByteBuffer.wrap(data, 1, 4).getInt();
    return length < size ? 0 : size;
  }

  public byte[] getData() {
    return mData;
  }

  public int size() {
    return mSize;
  }

  public Observer getObserver() {
    return mObserver;
  }

  /** Hands the buffer back for reuse once the packet is sent. */
  public void addToKeeper(BufferKeeper keeper) {
    keeper.keep(mData);
  }

  public interface Observer {
    void onBlockSent();
  }
}
