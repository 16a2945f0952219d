/*
 * Gives the server's host and port and the default username from the app's preferences, falling
 * back to the default string resources when a key is unset; every getter reads the preferences
 * anew.
 */
package com.galdalio.broadcaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the settings from the default shared preferences; the keys are strings in strings.xml.
 */
public final class SettingsReader {

  private final Context mContext;
  private final SharedPreferences mPreferences;

  public SettingsReader(Context context) {
    mContext = context;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  private String getString(int keyRes, int defaultRes) {
    return mPreferences.getString(mContext.getString(keyRes), mContext.getString(defaultRes));
  }

  public String getHost() {
    return getString(R.string.host_key, R.string.default_host);
  }

  public int getPort() {
    // The port is stored as a string, so a value that is not a number makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(getString(R.string.port_key, R.string.default_port));
  }

  public String getUsername() {
    return getString(R.string.username_key, R.string.default_username);
  }
}
