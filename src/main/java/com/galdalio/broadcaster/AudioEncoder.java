package com.galdalio.broadcaster;

import android.util.Log;

/**
 * Wraps the native encoder. Native state is reached only through init, encode and close. The
 * synchronized wrappers keep encode and close from running at once on one instance.
 */
public final class AudioEncoder {

  private static final String LOGTAG = "AudioEncoder";

  /** ID of Nellymoser codec. */
  public static final int Nellymoser = 0;

  private static boolean loadedSuccessfully;

  static {
    // Any failure to load, including UnsatisfiedLinkError, is caught here rather than failing
    // class initialisation. Callers should check isLoaded() before constructing an encoder.
    try {
      System.loadLibrary("avutil");
      System.loadLibrary("avcodec");
      System.loadLibrary("galdalio-ffmpeg");
      AudioEncoder.loadedSuccessfully = true;
    } catch (Throwable e) {
      Log.w(LOGTAG, "Unable to load galdalio-ffmpeg", e);
      AudioEncoder.loadedSuccessfully = false;
    }
  }

  /**
   * Check if the native audio encoding libraries could be loaded.
   * @return True if System.loadLibrary('galdalio-ffmpeg') succeeded, false otherwise.
   */
  public static final boolean isLoaded() {
    return AudioEncoder.loadedSuccessfully;
  }

  public native void init(int inputFormat, int sampleRate);

  private long privData = 0;

  AudioEncoder(int inputFormat, int sampleRate) {
    this.init(inputFormat, sampleRate);
  }

  /** Synchronized wrapper around encode. */
  public final synchronized int syncedEncode(byte[] pcm, int byteOffset, int length, byte[] ans) {
    return this.encode(pcm, byteOffset, length, ans);
  }

  /** Encode PCM audio into ans.
   * @param pcm PCM data
   * @param byteOffset Offset in pcm
   * @param length Number of bytes (not shorts) audio
   * @param ans Buffer to store the encoded data in
   * @return Number of bytes written to ans
   */
  private final native int encode(byte[] pcm, int byteOffset, int length, byte[] ans);

  /** Synchronized wrapper around close. */
  public synchronized void syncedClose() {
    this.close();
  }

  /** Finalize instance */
  @Override
  protected void finalize() {
    // Goes through syncedClose so that finalization cannot close the encoder while a syncedEncode
    // is still running.
    this.syncedClose();
  }

  private native void close();

}
