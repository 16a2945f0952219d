/*
 * Runs the real Broadcaster under Robolectric with native graphics against a server on the local
 * machine. The port and user name come from system properties. It waits for the first dialog, then
 * draws the screen and that dialog into one bitmap and saves it as PNG. It asserts nothing.
 */
package com.galdalio.broadcaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app in its host against the server on 127.0.0.1 (port from -Dport, user
 * from -Dusername) and writes target/broadcaster.png of its screen. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunBroadcaster {

  @Test
  public void run() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    // Without -Dport and -Dusername, the port is 8765 and the user is alice.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(app.getString(R.string.host_key), "127.0.0.1")
        .putString(app.getString(R.string.port_key), System.getProperty("port", "8765"))
        .putString(app.getString(R.string.username_key), System.getProperty("username", "alice"))
        .commit();
    final View screen = Robolectric.buildActivity(Broadcaster.class).setup().get().getWindow().getDecorView();
    // Pumps the looper for at most 100 rounds of 20 ms, about two seconds, and stops early once a
    // dialog exists. If none appears, only the screen is drawn.
    for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      SystemClock.sleep(20);
    }
    final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    screen.draw(canvas);
    final Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null) {
      final View view = dialog.getWindow().getDecorView();
      // The dialog's decor view is drawn over the screen, offset by half the difference in size so
      // that it sits centred.
      canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
      view.draw(canvas);
    }
    try (FileOutputStream out = new FileOutputStream("target/broadcaster.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
