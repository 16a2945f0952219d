/*
 * Shared setup for the screen tests. The constructor gives a BroadcastServer from stubs its own
 * folder and users file, then points the app's preferences and free-space figures at it. Static
 * helpers drive the Robolectric main looper: waitFor pumps it until a condition holds, logIn
 * answers the login dialog, and rowMenu opens a list row's menu. record writes a complement to
 * disk through ComplementData, and png makes preview images. openList sets launcher, and close
 * destroys it and stops the server, so each Host is closed once per test.
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.BroadcastServer;

/** Test helper: the stand-in in a folder of its own, the settings pointing at it, and waits. */
final class Host {

  final File dir;
  final BroadcastServer server;
  /**
   * Set by openList or directly by tests. close destroys it only when it is not null, so a test
   * that destroys it itself sets it back to null.
   */
  ActivityController<Broadcaster> launcher;

  Host(File dir) throws Exception {
    this.dir = dir;
    Files.writeString(new File(dir, "users.txt").toPath(), "alice:secret\nbob:hunter2\n");
    // Port 0 lets the server take any free port, which getPort then reports to the preferences.
    // The server works from dir, where the users file was just written.
    server = new BroadcastServer(0, dir);
    final Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(app.getString(R.string.host_key), "127.0.0.1")
        .putString(app.getString(R.string.port_key), String.valueOf(server.getPort()))
        .putString(app.getString(R.string.username_key), "alice").commit();
    // the free space the host reports for the complements' folder
    ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 18, 1 << 18);
  }

  /** Starts the launcher, logs in and opens the complements from its menu, loaded. */
  ActivityController<ComplementList> openList() {
    // Building Broadcaster connects and shows the login dialog that logIn then answers.
    launcher = Robolectric.buildActivity(Broadcaster.class).setup();
    logIn("secret");
    shadowOf(launcher.get()).clickMenuItem(R.id.complements_menu_item);
    final ActivityController<ComplementList> list = Robolectric.buildActivity(ComplementList.class,
        shadowOf(launcher.get()).getNextStartedActivity()).setup();
    final TextView empty = list.get().findViewById(android.R.id.empty);
    // The empty view's text is set once the list has finished its first load, so the caller starts
    // from a settled screen.
    waitFor(() -> empty.getText().toString().equals("No complements stored"));
    return list;
  }

  void close() throws Exception {
    if (launcher != null) {
      launcher.destroy();
    }
    server.close();
  }

  /** Taps a row and picks item of the menu it opens, checking the menu's items. */
  static void rowMenu(ListView view, int row, int item) {
    // Clears earlier dialogs so that the wait below finds the menu opened by this tap and not an
    // older dialog.
    ShadowDialog.reset();
    shadowOf(view).performItemClick(row);
    waitFor(() -> ShadowDialog.getLatestDialog() != null);
    final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // The menu must hold exactly Upload at 0 and Delete at 1, which is why callers pass 0 or 1 as
    // item.
    assertEquals(2, menu.getCount());
    assertEquals("Upload", menu.getItemAtPosition(0).toString());
    assertEquals("Delete", menu.getItemAtPosition(1).toString());
    shadowOf(menu).performItemClick(item);
  }

  /** Records a complement of packets packets of size bytes through ComplementData's own calls. */
  static ComplementData record(String basename, String title, String user, long timestamp,
      int packets, int size, boolean preview) throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final File folder = ComplementUtils.getComplementFolder(app);
    folder.mkdirs();
    final File data = new File(folder, basename + ComplementUtils.DATA_SUFFIX);
    // The data file exists before ComplementData is given it and before anything is written.
    data.createNewFile();
    final ComplementData complement = new ComplementData(basename, app);
    complement.setComplementFile(data);
    complement.setInfoFile(new File(folder, basename + ComplementUtils.INFO_SUFFIX));
    // Seeding with the timestamp makes each complement's payload bytes the same on every run.
    final Random random = new Random(timestamp);
    for (int i = 0; i < packets; i++) {
      final byte[] payload = new byte[size];
      random.nextBytes(payload);
      complement.write(new MovinoPacket((byte) 8, payload));
    }
    complement.setTitle(title);
    complement.setUsername(user);
    complement.setTimestamp(timestamp);
    // The length is set to the packet count, so two packets show as 00:02.
    complement.setLength(packets);
    if (preview) {
      final byte[] png = png(160, 120);
      complement.setPreview(png, 0, png.length);
    }
    // store writes the info file, without which the list and getComplementData find no metadata.
    complement.store();
    return complement;
  }

  static byte[] png(int width, int height) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Runs the main looper until condition holds. */
  static void waitFor(BooleanSupplier condition) {
    // Gives up after 10 seconds. Each round first runs all pending main-looper work, then checks
    // the condition, then sleeps 10 ms so other threads such as the server can make progress. An
    // interrupt ends the loop and the test fails.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        break;
      }
    }
    fail("timed out");
  }

  /** @return the message of the alert shown last */
  static String alertMessage() {
    return ShadowAlertDialog.getLatestAlertDialog().<TextView>findViewById(android.R.id.message).getText().toString();
  }

  /** Waits for the login dialog and answers it with password. */
  static AlertDialog logIn(String password) {
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.login_password_edittext)).setText(password);
    // Both shadows are cleared before the click, so later waits and alertMessage see only dialogs
    // shown after the answer.
    ShadowDialog.reset();
    ShadowAlertDialog.reset();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return dialog;
  }
}
