/*
 * Pools byte arrays so that packet buffers can be reused: getBuffer hands one out, and keep takes
 * it back once its packet has gone. All methods lock on the instance.
 */
package com.galdalio.broadcaster;

import java.util.LinkedList;

/**
 * Keeps the buffers of sent packets so that new packets can reuse them.
 */
public final class BufferKeeper {

  private final LinkedList<byte[]> mBuffers = new LinkedList<byte[]>();

  /** Returns a kept buffer of at least size bytes, or a new one. */
  public synchronized byte[] getBuffer(int size) {
    // Takes the first kept buffer that is long enough, which may be longer than asked for: a kept
    // 8197-byte buffer serves a request for 100, so callers must track their own length.
    for (final byte[] buffer : mBuffers) {
      if (buffer.length >= size) {
        mBuffers.remove(buffer);
        return buffer;
      }
    }
    return new byte[size];
  }

  public synchronized void keep(byte[] buffer) {
    mBuffers.add(buffer);
  }

  public synchronized void clear() {
    mBuffers.clear();
  }
}
