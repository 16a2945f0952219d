/*
 * Manages one locally stored data file of packets and a metadata map that is saved to a separate
 * info file with Java serialization. write() appends packets and locks the object once free space
 * drops below 5 MB. Readers get a buffered input stream and can skip ahead with inputSkip(). At
 * most one stream is open at a time, because opening one closes the other. Setters fill the map,
 * store() writes it together with the uploaded byte count, and load() merges it back. File
 * operations do nothing useful until setComplementFile or setInfoFile has supplied a file. State
 * methods are synchronized on the instance.
 */
package com.galdalio.broadcaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.StatFs;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public final class ComplementData implements Comparable<ComplementData>{

  private static final String LOGTAG = "ComplementData";

  private static final String PREVIEW_KEY = "preview";
  private static final String TITLE_KEY = "title";
  private static final String USERNAME_KEY = "username";
  private static final String ID_KEY = "id";
  private static final String LENGTH_KEY = "length";
  private static final String TIMESTAMP_KEY = "timestamp";
  private static final String UPLOADED_BYTES = "uploaded_bytes";
  private static final int PREVIEW_WIDTH = 72;
  private static final int PREVIEW_HEIGHT = 54;

  /**
   * Values are String, Long or byte[]. The getters cast them back to those types, so each key must
   * keep the type its setter stores.
   */
  private final HashMap<String, Object> mMetadata = new HashMap<String, Object>();
  private File mComplementFile = null;
  private BufferedOutputStream mOut = null;
  private BufferedInputStream mIn = null;
  private StatFs mComplementDriveStat = null;
  private File mInfoFile = null;
  /**
   * Kept apart from the map and copied into it only by store().
   */
  private long mUploadedBytes= 0;
  /**
   * No method here clears this flag, so once write() or lock() sets it, all later packets are
   * ignored.
   */
  private boolean mLocked = false;
  private final Context mContext;

  ComplementData(final String id, final Context c) {
    mMetadata.put(ID_KEY, id); //put the id field
    mContext = c;
  }

  @Override
  protected void finalize() throws Throwable {
    closeOutput();
    closeInput();
    super.finalize();
  }

  /**
   * Does nothing without an info file. It rewrites the whole file each time, and failures are only
   * logged.
   */
  public synchronized void store() {
    if (mInfoFile != null) {
      mMetadata.put(UPLOADED_BYTES, mUploadedBytes);

      try (FileOutputStream file = new FileOutputStream(mInfoFile);
          ObjectOutputStream out = new ObjectOutputStream(file)) {
        out.writeObject(mMetadata);
      } catch (Exception e) {
        Log.w(LOGTAG, "could not write complement metadata", e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized void load() {
    // An empty info file is skipped because it has no serialization header to read. putAll merges
    // the loaded values over the in-memory map, so keys absent from the file survive.
    if (mInfoFile != null && mInfoFile.length() != 0) {
      try (FileInputStream file = new FileInputStream(mInfoFile);
          ObjectInputStream in = new ObjectInputStream(file)) {
        final Object obj = in.readObject();

        if (obj != null && obj instanceof HashMap) {
          mMetadata.putAll((HashMap<String, Object>) obj);
        }
      } catch (Exception e) {
        Log.w(LOGTAG, "could not read complement metadata: " + e.toString());
      }

      // store() saved this as a boxed Long, so the cast restores the counter.
      if (mMetadata.containsKey(UPLOADED_BYTES)) {
        setUploadedBytes((Long) mMetadata.get(UPLOADED_BYTES));
      }
    }
  }

  /**
   * Streams are closed before the files are deleted. With both references cleared, later reads and
   * writes only log warnings and get null streams.
   */
  public synchronized void delete() {
    closeOutput();
    closeInput();

    if (mComplementFile != null) {
      mComplementFile.delete();
    }

    mComplementFile = null;

    if (mInfoFile != null) {
      mInfoFile.delete();
    }

    mInfoFile = null;
  }

  private synchronized void closeOutput() {
    if (mOut != null) {
      try {
        mOut.flush();
      } catch (IOException e) {
        Log.w(LOGTAG, "could not flush data to complement file", e);
      }

      try {
        mOut.close();
      } catch (IOException e) {
        Log.w(LOGTAG, "could not close complement file properly", e);
      }

      mOut = null;
    }
  }

  private synchronized void closeInput() {
    if (mIn != null) {
      try {
        mIn.close();
      } catch (IOException e) {
        Log.w(LOGTAG, "could not close complement file properly", e);
      }

      mIn = null;
    }
  }

  /**
   * Opens in append mode, so existing content is kept. It returns null when the file is missing or
   * not writable, and the next call tries again.
   */
  private synchronized BufferedOutputStream getOutputStream() {
    if (mOut != null) {
      return mOut;
    }

    // Close any open input stream before writing.
    closeInput();

    if (mComplementFile != null
        && mComplementFile.canWrite()
        && mComplementFile.isFile()
        && mComplementFile.exists()) {
      try {
        mOut = new BufferedOutputStream(new FileOutputStream(mComplementFile, true),
          8192);
      } catch (FileNotFoundException e) {
        Log.e(LOGTAG, "could not open complement file for writing" , e);
      }
    } else {
      Log.w(LOGTAG, "The complement file (" + mComplementFile
          + ") doesn't exist or can't be opened for writing");
    }

    return mOut;
  }

  public synchronized BufferedInputStream getInputStream() {
    if (mIn != null) {
      return mIn;
    }

    // Close any open output stream before reading.
    closeOutput();

    if (mComplementFile != null
        && mComplementFile.canRead()
        && mComplementFile.isFile()
        && mComplementFile.exists()) {
      try {
        mIn = new BufferedInputStream(new FileInputStream(mComplementFile),
          8192);
      } catch (FileNotFoundException e) {
        Log.e(LOGTAG, "could not open complement file for reading" , e);
      }
    } else {
      Log.w(LOGTAG, "The complement file (" + mComplementFile
          + ") doesn't exist or can't be opened for reading");
    }

    return mIn;
  }

  /**
   * skip() may skip fewer bytes than asked, so the loop repeats. For example, a request for 10000
   * might skip 8192 and then 1808. A result of 0 or less, as at end of file, is treated as an
   * error.
   */
  public synchronized void inputSkip(long numBytes) throws IOException {
    final BufferedInputStream stream = getInputStream();

    if (stream == null) {
      throw new IOException("could not get inputstream");
    }

    long totalSkippedBytes = 0;

    while (totalSkippedBytes < numBytes) {
      final long skippedBytes = stream.skip(numBytes - totalSkippedBytes);

      if (skippedBytes <= 0) {
        throw new IOException("could not skip " + numBytes + " bytes data, skip returned "
            + skippedBytes);
      }

      totalSkippedBytes += skippedBytes;

      if (totalSkippedBytes < numBytes) {
        Log.d(LOGTAG, "has skipped only " + totalSkippedBytes + " of requested " + numBytes
          + ", retrying");
      }
    }
  }

  public synchronized boolean hasComplementFile() {
    return mComplementFile != null;
  }

  /**
   * A null packet or a locked object counts as success, returning true. False means the space ran
   * low or the write failed. Flushing after every packet lets getSize() and later readers see the
   * data.
   */
  public synchronized boolean write(MovinoPacket p) {
    if (p == null || mLocked) {
      return true;
    }

    // Stop writing when less than 5 MB is free.
    if (freeBytes() < 5242880L) {
      lock();
      return false;
    }

    final BufferedOutputStream out = getOutputStream();
    if (out == null) {
      return false;
    }

    try {
      out.write(p.getData(), 0, p.size());
      out.flush();
      return true;
    } catch (IOException e) {
      Log.w(LOGTAG, "complement writing failing");
      return false;
    }
  }

  /**
   * Returns 0 when there is no file or StatFs rejects the path, which makes write() lock. The
   * StatFs is created once per file and re-read on later calls.
   */
  private long freeBytes() {
    if (mComplementFile == null) {
      return 0;
    }
    try {
      if (mComplementDriveStat == null) {
        mComplementDriveStat = new StatFs(mComplementFile.getPath());
      } else {
        mComplementDriveStat.restat(mComplementFile.getPath());
      }

      // The cast to long before multiplying keeps block count times block size from overflowing
      // int on large volumes.
      return (long) mComplementDriveStat.getAvailableBlocks()
          * mComplementDriveStat.getBlockSize();
    } catch (IllegalArgumentException e) {
      Log.w(LOGTAG, "external media is supposed to be mounted but failed with: " + e);
      return 0;
    }
  }

  public synchronized void lock() {
    mLocked = true;
  }

  public synchronized void setComplementFile(File f) {
    // The cached StatFs and any open streams belong to the old file, so they are reset.
    mComplementDriveStat = null;
    mComplementFile = f;
    closeOutput();
    closeInput();
  }

  public synchronized void setInfoFile(File f) {
    mInfoFile = f;
  }

  public synchronized void setTitle(String t) {
    mMetadata.put(TITLE_KEY, t);
  }

  public synchronized void setUsername(String u) {
    mMetadata.put(USERNAME_KEY, u);
  }

  public synchronized void setTimestamp(long t) {
    mMetadata.put(TIMESTAMP_KEY, t);
  }

  public synchronized void setLength(long l) {
    mMetadata.put(LENGTH_KEY, l);
  }

  public synchronized void incrementUploadedBytes(long inc) {
    mUploadedBytes += inc;
  }

  public synchronized void setUploadedBytes(long uploaded) {
    mUploadedBytes = uploaded;
  }

  /**
   * The old preview is removed first, so a null or undecodable image leaves no preview. Larger
   * images are scaled to exactly 72x54, without keeping the aspect ratio; smaller ones are kept as
   * they are.
   */
  public synchronized void setPreview(byte[] b, int offset, int length) {
    mMetadata.remove(PREVIEW_KEY);
    if (b != null) {
      final Bitmap icon = BitmapFactory.decodeByteArray(b, offset, length, null);
      if (icon != null) {
        final Bitmap scaledIcon;
        if (icon.getWidth() > PREVIEW_WIDTH || icon.getHeight() > PREVIEW_HEIGHT) {
          scaledIcon = Bitmap.createScaledBitmap(icon, PREVIEW_WIDTH, PREVIEW_HEIGHT, true);
        } else {
          scaledIcon = icon;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // PNG ignores quality factor.
        scaledIcon.compress(Bitmap.CompressFormat.PNG, 95, baos);
        mMetadata.put(PREVIEW_KEY, baos.toByteArray());
      }
    }
  }

  public synchronized String getBasename() {
    return mComplementFile != null ? ComplementUtils.getBasename(mComplementFile.getName()) : null;
  }

  public synchronized String getId() {
    return mMetadata.containsKey(ID_KEY) ? (String) mMetadata.get(ID_KEY) : "";
  }

  /**
   * Flushing first makes the file length include bytes still held in the output buffer.
   */
  public synchronized long getSize() {
    if (mComplementFile == null) {
      return 0;
    }
    if (mOut != null) {
      try {
        mOut.flush();
      } catch (IOException e) {
        Log.w(LOGTAG, "could not flush data to complement file", e);
      }
    }
    return mComplementFile.length();
  }

  public String getSizeString() {
    return Formatter.formatFileSize(mContext, getSize());
  }

  /**
   * Both a missing title and an empty one fall back to the untitled string.
   */
  public synchronized String getTitle() {
    if (!mMetadata.containsKey(TITLE_KEY)) {
      return mContext.getString(R.string.untitled);
    } else {
      final String title = (String) mMetadata.get(TITLE_KEY);
      if (title.length() > 0) {
        return title;
      } else {
        return mContext.getString(R.string.untitled);
      }
    }
  }

  public synchronized String getUsername() {
    return mMetadata.containsKey(USERNAME_KEY) ? (String) mMetadata.get(USERNAME_KEY) : "";
  }

  private synchronized long getTimestamp() {
    // Returns 0 when no timestamp was set.
    return mMetadata.containsKey(TIMESTAMP_KEY) ? (Long) mMetadata.get(TIMESTAMP_KEY) : 0;
  }

  public synchronized String getTimestampString() {
    return mMetadata.containsKey(TIMESTAMP_KEY) ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
        DateFormat.MEDIUM).format(new Date(getTimestamp())) : mContext
        .getString(R.string.unknown_value);
  }

  public synchronized String getLengthString() {
    return mMetadata.containsKey(LENGTH_KEY) ? DateUtils.formatElapsedTime((Long) mMetadata
        .get(LENGTH_KEY)) : mContext.getString(R.string.unknown_value);
  }

  public synchronized long getUploadedBytes() {
    return mUploadedBytes;
  }

  public synchronized BitmapDrawable getPreview() {
    if (!mMetadata.containsKey(PREVIEW_KEY)) {
      return null;
    }

    final byte[] previewData = (byte[]) mMetadata.get(PREVIEW_KEY);
    if (previewData == null) {
      return null;
    }
    final Bitmap preview = BitmapFactory.decodeByteArray(previewData, 0, previewData.length, null);
    return preview == null ? null : new BitmapDrawable(preview);
  }

  @Override
  public String toString() {
    return getTitle();
  }

  @Override
  public int compareTo(ComplementData c) {
    // Orders by timestamp, oldest first, using the sign of the difference.
    return Long.signum(this.getTimestamp() - c.getTimestamp());
  }
}
