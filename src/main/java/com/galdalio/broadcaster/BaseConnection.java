/*
 * Shared plumbing for a socket connection. A subclass assigns mSocket and then calls setup(),
 * which opens the streams, tunes the socket and starts one sending thread and one receiving
 * thread. send() queues packets, and the sending thread writes them in batches. The receiving
 * thread gathers incoming bytes and hands them to the observer to parse. The mIsOk flag gates
 * every loop, and whichever thread first flips it from true to false records the error resource
 * and notifies the observer once.
 */
package com.galdalio.broadcaster;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseConnection implements Connection {
  private final static String LOGTAG = "BaseConnection";
  private final BufferKeeper mBufferKeeper = new BufferKeeper();
  private final BlockingQueue<MovinoPacket> mOutQueue = new LinkedBlockingQueue<MovinoPacket>();
  /**
   * Counts only packets queued without an observer: send() adds their size and the sending thread
   * subtracts it after each write.
   */
  private final AtomicInteger mQueueSize = new AtomicInteger(); // number of sendable bytes queued
  protected Socket mSocket = null;
  protected final AtomicBoolean mIsOk = new AtomicBoolean(false);
  private OutputStream mOutput = null;
  private InputStream mInput = null;
  protected int mErrorResource = R.string.connection_no_error;
  protected final Connection.Observer mObserver;

  BaseConnection(Connection.Observer observer) {
    mObserver = observer;
  }

  /**
   * With a null mSocket nothing happens and mIsOk stays false, so send() drops every packet. A
   * stream or socket-option failure returns with mErrorResource set and starts no threads.
   */
  protected final synchronized void setup() {
    if (mSocket != null) {
      try {
        mOutput = mSocket.getOutputStream();
        mInput = mSocket.getInputStream();
      } catch (IOException e) {
        Log.d(LOGTAG, "exception when opening the streamreaders: " + e);
        mErrorResource = R.string.connection_error_opening_streams;
        return;
      }

      try {
        mSocket.setSendBufferSize(16384);
        mSocket.setReceiveBufferSize(8192);
        mSocket.setSoLinger(true, 3);
      } catch (SocketException e) {
        Log.d(LOGTAG, "exception when setting socket buffer sizes: " + e);
        mErrorResource = R.string.connection_error_setting_buffers;
        return;
      }

      // Set before the threads start, because both run loops exit as soon as they see the flag
      // false.
      mIsOk.set(true);

      new SendingThread().start();
      new ReceivingThread().start();
    }
  }

  @Override
  public synchronized void disconnect() {
    // Clearing the flag first ends both worker loops and stops send() from queuing. The
    // IOExceptions that shutdown then causes in those threads fail their compareAndSet, so a
    // deliberate disconnect never reports an error to the observer.
    mIsOk.set(false);

    try {
      if (mSocket != null) {
        mSocket.shutdownInput();
      }
    } catch (IOException e) {
      Log.d(LOGTAG, "exception when closing inputstream: " + e);
    }

    try {
      if (mSocket != null) {
        mSocket.shutdownOutput();
      }
    } catch (IOException e) {
      Log.d(LOGTAG, "exception when closing outputstream: " + e);
    }

    try {
      if (mSocket != null) {
        mSocket.close();
      }
    } catch (IOException e) {
      Log.d(LOGTAG, "exception when closing socket: " + e);
    }

    mSocket = null;

    mBufferKeeper.clear();
    mOutQueue.clear();
    mQueueSize.set(0);
  }

  @Override
  public final void send(MovinoPacket p) {
    // Packets sent while the connection is not ok, and null packets, are dropped without notice.
    if (isOk() && p != null) {
      mOutQueue.add(p);
      if (p.getObserver() == null) {
        // Packets with an observer are not counted in the queue size.
        mQueueSize.addAndGet(p.size());
      }
    }
  }

  @Override
  public final boolean isOk() {
    return mIsOk.get();
  }

  @Override
  public final int getSendQueueSize() {
    return mQueueSize.get();
  }

  @Override
  public final int getErrorResource() {
    return mErrorResource;
  }

  @Override
  public final BufferKeeper getBufferKeeper() {
    return mBufferKeeper;
  }

  private final class SendingThread extends Thread {
    private final static String LOGTAG = "SendingThread";

    SendingThread() {
      super(LOGTAG);
    }

    @Override
    public void run() {
      while (BaseConnection.this.isOk()) {
        MovinoPacket p = null;

        try {
          // The timed poll makes the loop recheck isOk() at least every 250 ms. An interrupt
          // leaves p null and just starts the next pass.
          p = mOutQueue.poll(250L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        try {
          // Drains whatever is already queued without waiting, then flushes once per batch instead
          // of once per packet.
          while (p != null) {
            mOutput.write(p.getData(), 0, p.size());
            MovinoPacket.Observer obs = p.getObserver();
            if (obs == null) {
              mQueueSize.addAndGet(-p.size());
            } else {
              obs.onBlockSent();
            }
            p.addToKeeper(mBufferKeeper);
            p = mOutQueue.poll();
          }

          mOutput.flush();
        } catch (IOException e) {
          Log.d(LOGTAG, "exception while sending: " + e);
          // compareAndSet ensures that only the first thread to fail, sending or receiving, sets
          // the error and calls onConnectionClosed.
          if (BaseConnection.this.mIsOk.compareAndSet(true, false)) {
            BaseConnection.this.mErrorResource = R.string.connection_error_sending;
            if (BaseConnection.this.mObserver != null) {
              BaseConnection.this.mObserver.onConnectionClosed();
            }
          }
        }
      }
    }
  }

  private final class ReceivingThread extends Thread {

    private static final String LOGTAG = "ReceivingThread";
    private byte[] mReceiveBuffer = new byte[256];
    private int mReceiveBufferPos = 0;

    ReceivingThread() {
      super(LOGTAG);
    }

    /**
     * Doubles the length until pos plus additionalSpace is strictly smaller, so at least one free
     * byte always remains and read is never asked for zero bytes. For example, length 256, pos 200
     * and 100 available give 300 >= 256, so the buffer grows to 512.
     */
    private final void assureBufferSize(int additionalSpace) {
      if ((this.mReceiveBufferPos + additionalSpace) >= this.mReceiveBuffer.length) {
        int newBufferSize = this.mReceiveBuffer.length;
        while ((this.mReceiveBufferPos + additionalSpace) >= newBufferSize) {
          newBufferSize = newBufferSize * 2;
        }
        byte[] tmpBuf = new byte[newBufferSize];
        if (this.mReceiveBufferPos > 0) {
          System.arraycopy(this.mReceiveBuffer, 0, tmpBuf, 0, this.mReceiveBufferPos);
        }
        this.mReceiveBuffer = tmpBuf;
      }
    }

    @Override
    public void run() {
      while (BaseConnection.this.isOk()) {
        int len = 0;
        try {
          // available() is only a size hint for growing the buffer; read may still return fewer
          // bytes, or block until data arrives.
          assureBufferSize(BaseConnection.this.mInput.available());
          len = mInput.read(mReceiveBuffer, mReceiveBufferPos,
            mReceiveBuffer.length - mReceiveBufferPos);
        } catch (IOException e) {
          Log.d(LOGTAG, "exception while receiving: " + e);

          if (BaseConnection.this.mIsOk.compareAndSet(true, false)) {
            BaseConnection.this.mErrorResource = R.string.connection_error_receiving;
            if (BaseConnection.this.mObserver != null) {
              BaseConnection.this.mObserver.onConnectionClosed();
            }
          }
        }

        if (len > 0) {
          mReceiveBufferPos += len;

          // The observer returns how many bytes it consumed, so several messages in one buffer are
          // parsed in turn. A result of 0 or less leaves a partial message for the next read. For
          // example, pos 120 with 50 parsed moves the remaining 70 bytes to the front.
          while (BaseConnection.this.mObserver != null) {
            int bytesParsed = BaseConnection.this.mObserver.onReceived(mReceiveBuffer,
              mReceiveBufferPos);
            if (bytesParsed > 0) {
              // update mReceiveBufferPos and shift buffer
              mReceiveBufferPos -= bytesParsed;
              if (mReceiveBufferPos > 0) {
                System.arraycopy(mReceiveBuffer, bytesParsed, mReceiveBuffer, 0, mReceiveBufferPos);
              }
            } else {
              break;
            }
          }
        } else if (len == -1) {
          // -1 means the peer closed the stream.
          if (BaseConnection.this.mIsOk.compareAndSet(true, false)) {
            BaseConnection.this.mErrorResource = R.string.connection_error_disconnected;
            if (BaseConnection.this.mObserver != null) {
              BaseConnection.this.mObserver.onConnectionClosed();
            }
          }
        }
      }
    }

  }

}
