/*
 * Locates complements on external storage and builds ComplementData objects for them.
 * getComplementList scans the complements folder for .data files, strips the suffix with
 * getBasename and passes each basename to getComplementData, which points the object at both files
 * and loads it. initComplementDataView then copies a loaded complement's fields into a row's
 * views.
 */
package com.galdalio.broadcaster;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the stored complements and shows one in a complement_data row. A complement is two files
 * side by side in the complements folder of the app's external files: BASENAME.data holds the
 * recorded packets and BASENAME.info the metadata.
 */
public final class ComplementUtils {

  static final String COMPLEMENT_FOLDER = "complements";
  static final String DATA_SUFFIX = ".data";
  static final String INFO_SUFFIX = ".info";

  private ComplementUtils() {
  }

  static File getComplementFolder(Context context) {
    return new File(context.getExternalFilesDir(null), COMPLEMENT_FOLDER);
  }

  /** @return every stored complement, loaded, in a list the caller may change */
  public static List<ComplementData> getComplementList(Context context) {
    final List<ComplementData> list = new ArrayList<ComplementData>();
    // listFiles gives null when the folder is missing or cannot be read, which leaves the list
    // empty; the order of the files is not defined.
    final File[] files = getComplementFolder(context).listFiles();
    if (files != null) {
      for (final File file : files) {
        // Only .data files count, so an .info file without its data is never listed, while a .data
        // file is listed even with no .info beside it.
        if (file.getName().endsWith(DATA_SUFFIX)) {
          list.add(getComplementData(context, getBasename(file.getName())));
        }
      }
    }
    return list;
  }

  /** @return the complement with both its files set and its metadata loaded */
  public static ComplementData getComplementData(Context context, String basename) {
    final File folder = getComplementFolder(context);
    final ComplementData complement = new ComplementData(basename, context);
    complement.setComplementFile(new File(folder, basename + DATA_SUFFIX));
    complement.setInfoFile(new File(folder, basename + INFO_SUFFIX));
    complement.load();
    return complement;
  }

  /** @return fileName without its extension */
  public static String getBasename(String fileName) {
    final int dot = fileName.lastIndexOf('.');
    // Cuts at the last dot, and only when that dot is past the first character: "show.take2.data"
    // gives "show.take2", and ".data" stays whole.
    return dot > 0 ? fileName.substring(0, dot) : fileName;
  }

  public static void initComplementDataView(View view, ComplementData complement) {
    ((TextView) view.findViewById(R.id.complement_title_textview)).setText(complement.getTitle());
    ((TextView) view.findViewById(R.id.complement_username_textview))
        .setText(complement.getUsername());
    ((TextView) view.findViewById(R.id.complement_timestamp_textview))
        .setText(complement.getTimestampString());
    ((TextView) view.findViewById(R.id.complement_length_textview))
        .setText(complement.getLengthString());
    ((TextView) view.findViewById(R.id.complement_size_textview))
        .setText(complement.getSizeString());
    ((ImageView) view.findViewById(R.id.complement_preview_imageview))
        .setImageDrawable(complement.getPreview());
  }
}
