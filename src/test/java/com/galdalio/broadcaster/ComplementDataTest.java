/*
 * Tests ComplementData on its own: the bytes it counts per written packet, refusing writes when
 * free space is low, metadata and preview surviving store and load, scaling of previews, and an
 * empty info file. Complements are created through Host.record, which uses the class's own setters
 * and write. ShadowStatFs figures decide how much space the complements' folder reports.
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ComplementDataTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // A Host is built only for what it leaves behind, the preferences and the free-space figures.
    // Its server is closed at once because nothing here connects.
    new Host(folder.getRoot()).server.close();
  }

  @Test
  public void writeLocksBelowFiveMegabytesAndDropsPacketsOnceLocked() throws Exception {
    final ComplementData complement = Host.record("c", "T", "alice", 1, 2, 100, false);
    // Two packets with 100 payload bytes each count as 210 bytes, so every packet adds five bytes
    // on top of its payload.
    assertEquals(210, complement.getSize());
    final File complements = ComplementUtils.getComplementFolder(app);
    ShadowStatFs.registerStats(complements, 2000, 1000, 1000);
    // With 1000 available blocks the write is refused. The later write with 1 << 18 blocks returns
    // true, yet the size stays 210: once refused, packets are dropped.
    assertFalse(complement.write(new MovinoPacket((byte) 8, new byte[10])));
    ShadowStatFs.registerStats(complements, 1 << 20, 1 << 18, 1 << 18);
    assertTrue(complement.write(new MovinoPacket((byte) 8, new byte[10])));
    assertEquals(210, complement.getSize());
  }

  @Test
  public void metadataSurvivesStoreAndLoad() throws Exception {
    final ComplementData stored = Host.record("c", "Title", "alice", 5000, 2, 100, true);
    stored.incrementUploadedBytes(77);
    stored.store();
    final ComplementData loaded = ComplementUtils.getComplementData(app, "c");
    assertEquals("c", loaded.getId());
    assertEquals("Title", loaded.getTitle());
    assertEquals("alice", loaded.getUsername());
    assertEquals(stored.getTimestampString(), loaded.getTimestampString());
    assertEquals("00:02", loaded.getLengthString());
    assertEquals(77, loaded.getUploadedBytes());
    // record stored a 160 by 120 preview, and it comes back 72 wide after loading.
    assertEquals(72, loaded.getPreview().getBitmap().getWidth());
  }

  private static Bitmap preview(int width, int height) {
    final ComplementData complement = new ComplementData("p", RuntimeEnvironment.getApplication());
    final byte[] png = Host.png(width, height);
    complement.setPreview(png, 0, png.length);
    return complement.getPreview().getBitmap();
  }

  @Test
  public void largerPreviewIsScaledSmallerKept() {
    // An image of 160 by 20 comes out 72 by 54, so a larger preview is not kept at its own aspect
    // ratio. A 40 by 30 image fits and stays as it is.
    final Bitmap scaled = preview(160, 20);
    assertEquals(72, scaled.getWidth());
    assertEquals(54, scaled.getHeight());
    final Bitmap kept = preview(40, 30);
    assertEquals(40, kept.getWidth());
    assertEquals(30, kept.getHeight());
  }

  @Test
  public void emptyInfoFileLeavesMetadata() throws Exception {
    final ComplementData complement = new ComplementData("x", app);
    complement.setTitle("Kept");
    complement.setInfoFile(folder.newFile("x.info"));
    // Loading an info file of zero bytes must not clear the title set beforehand or the id given
    // to the constructor.
    complement.load();
    assertEquals("Kept", complement.getTitle());
    assertEquals("x", complement.getId());
  }
}
