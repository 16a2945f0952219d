/*
 * Checks the Nellymoser AudioEncoder on a generated tone. The same PCM must give identical bytes
 * whether it goes through syncedEncode in one call or in uneven pieces. A sample rate the encoder
 * does not accept must be refused when it is built.
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

  /** One second of a 440 Hz tone at 8000 Hz, 16-bit native order. */
  private static byte[] tone() {
    final ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.nativeOrder());
    for (int i = 0; i < 8000; i++) {
      pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
    }
    return pcm.array();
  }

  /**
   * Feeds pcm to one encoder in pieces that end at each byte offset in cuts, and joins what every
   * call wrote. With cuts 1002, 9000, 16000 the pieces are 1002, 7998 and 7000 bytes long.
   */
  private static byte[] encode(byte[] pcm, int... cuts) {
    final AudioEncoder encoder = new AudioEncoder(AudioEncoder.Nellymoser, 8000);
    final byte[] out = new byte[4096];
    int written = 0;
    int start = 0;
    for (int end : cuts) {
      final byte[] ans = new byte[4096];
      final int n = encoder.syncedEncode(pcm, start, end - start, ans);
      System.arraycopy(ans, 0, out, written, n);
      written += n;
      start = end;
    }
    // The second close is part of the check: if it threw, both tests that use this helper would
    // fail.
    encoder.syncedClose();
    encoder.syncedClose();
    return Arrays.copyOf(out, written);
  }

  @Test
  public void encodesOneSecondTheSameInOneOrThreeCalls() {
    assertTrue(AudioEncoder.isLoaded());
    final byte[] pcm = tone();
    final byte[] whole = encode(pcm, pcm.length);
    // 31 * 64 = 1984 bytes is the only length accepted for one second at 8000 Hz.
    assertEquals(31 * 64, whole.length);
    assertArrayEquals(whole, encode(pcm, 1002, 9000, pcm.length));
  }

  @Test
  public void unsupportedRateThrows() {
    assertThrows(IllegalArgumentException.class, () -> new AudioEncoder(AudioEncoder.Nellymoser, 12345));
  }
}
