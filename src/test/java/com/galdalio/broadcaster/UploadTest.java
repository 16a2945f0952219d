/*
 * Robolectric tests that drive the complement list and uploader activities against the server kept
 * by Host under a temporary folder. Each test records complements through Host and starts
 * ComplementUploader from the list, through a row's menu or the Upload all menu item. It then
 * answers the login dialogs and checks the uploader's views, the server's copies under
 * host.dir/uploads/USER/ID, the local .data files and the toast the list shows once it gets the
 * uploader's result. The fields list and uploader are set by upload() or by the test itself, and
 * close() uses both, so it may only follow upload().
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

  /**
   * Each test gets a fresh root that JUnit deletes afterwards, so server files written by one test
   * are not seen by the next.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;
  private ActivityController<ComplementList> list;
  private ActivityController<ComplementUploader> uploader;

  @Before
  public void setUp() throws Exception {
    host = new Host(folder.getRoot());
  }

  @After
  public void tearDown() throws Exception {
    // JUnit runs @After even when the test failed, so the Host is closed in either case.
    host.close();
  }

  /** Picks Upload on row, or Upload all when row is negative, and starts the uploader. */
  private Intent upload(int row) {
    list = host.openList();
    final ListView view = list.get().getListView();
    // The list loads rows in the background, so this waits until the row to pick exists. For row 0
    // or -1, Math.max gives 1 and the condition is count > 0; for row 2 it is count > 2.
    Host.waitFor(() -> view.getCount() > Math.max(row, 1) - 1);
    if (row < 0) {
      shadowOf(list.get()).clickMenuItem(R.id.upload_all_menu_item);
    } else {
      Host.rowMenu(view, row, 0);
    }
    // Robolectric records activities that are started instead of launching them, so the uploader
    // is built here from the recorded intent. The intent is returned so close() can route the
    // result back to the same request.
    final Intent intent = shadowOf(list.get()).getNextStartedActivity();
    uploader = Robolectric.buildActivity(ComplementUploader.class, intent).setup();
    return intent;
  }

  /** Closes the uploader and hands its result to the list; returns the toast shown. */
  private String close(Intent intent) {
    // An uploader that already finished on its own is left as it is, so the result code it set is
    // kept.
    if (!uploader.get().isFinishing()) {
      uploader.get().finish();
    }
    // Running the rest of the lifecycle is what breaks off an upload still in progress, as
    // brokenOffUploadResumesFromTheServersPosition relies on.
    uploader.pause().stop().destroy();
    // receiveResult looks up the request the list made for this intent and hands it the uploader's
    // result code with no data intent. The list reacts with the toast read on the next line.
    shadowOf(list.get()).receiveResult(intent, shadowOf(uploader.get()).getResultCode(), null);
    return ShadowToast.getTextOfLatestToast();
  }

  private File data(String basename) {
    // This is the complement's local recording; a finished upload deletes it, and a refused one
    // keeps it.
    return new File(ComplementUtils.getComplementFolder(RuntimeEnvironment.getApplication()), basename + ".data");
  }

  private File uploaded(String user, String id) {
    return new File(host.dir, "uploads/" + user + "/" + id);
  }

  @Test
  public void uploadsOneComplementWithProgressAndSpeed() throws Exception {
    Host.record("one", "One", "alice", 1, 512, 8192, false);
    final byte[] recorded = Files.readAllBytes(data("one").toPath());
    final Intent intent = upload(0);
    Host.logIn("secret");
    final ProgressBar bar = uploader.get().findViewById(R.id.complement_uploader_progressbar);
    final TextView speed = uploader.get().findViewById(R.id.complement_uploader_speed_textview);
    boolean partway = false;
    boolean speedShown = false;
    // Each round moves the Robolectric clock by 1.5 s so that timed progress and speed updates can
    // fire, then samples the views. The flags are OR-ed and never reset, so one mid-way reading at
    // any point in the upload is enough.
    while (!uploader.get().isFinishing()) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
      Host.waitFor(() -> true);
      partway |= bar.getProgress() > 0 && bar.getProgress() < 100;
      speedShown |= speed.getText().toString().contains("/s");
    }
    assertTrue(partway);
    assertTrue(speedShown);
    assertEquals("Connected", ((TextView) uploader.get().findViewById(R.id.complement_uploader_status_textview)).getText().toString());
    assertArrayEquals(recorded, Files.readAllBytes(uploaded("alice", "one").toPath()));
    // A complete upload removes the local data file.
    assertFalse(data("one").exists());
    assertEquals("Upload finished", close(intent));
  }

  @Test
  public void brokenOffUploadResumesFromTheServersPosition() throws Exception {
    Host.record("big", "Big", "alice", 1, 512, 8192, false);
    final byte[] recorded = Files.readAllBytes(data("big").toPath());
    Intent intent = upload(0);
    Host.logIn("secret");
    // Waiting only until the server holds some bytes, and then closing, leaves the server's copy
    // partial.
    Host.waitFor(() -> uploaded("alice", "big").length() > 0);
    close(intent);
    final long held = uploaded("alice", "big").length();
    // The server's copy is shorter than the recording, so the first attempt really was cut off.
    assertTrue(held < recorded.length);
    // The app also stored a nonzero uploaded count, which the second attempt must not trust over
    // the server.
    assertTrue(ComplementUtils.getComplementData(list.get(), "big").getUploadedBytes() > 0);
    list.pause().resume();
    intent = upload(0);
    Host.logIn("secret");
    Host.waitFor(() -> uploader.get().isFinishing());
    assertArrayEquals(recorded, Files.readAllBytes(uploaded("alice", "big").toPath()));
  }

  @Test
  public void resumesFromTheServersPositionNotTheStoredOne() throws Exception {
    Host.record("one", "One", "alice", 1, 4, 1000, false);
    final byte[] recorded = Files.readAllBytes(data("one").toPath());
    uploaded("alice", "one").getParentFile().mkdirs();
    // The server already holds the first 1500 bytes while this fresh complement has no stored
    // progress. The server appends each DATA payload to its file, so the copy only ends up equal
    // to the recording if the upload resumes from the server's start position of 1500 and not from
    // 0.
    Files.write(uploaded("alice", "one").toPath(), Arrays.copyOf(recorded, 1500));
    upload(0);
    Host.logIn("secret");
    Host.waitFor(() -> uploader.get().isFinishing());
    assertArrayEquals(recorded, Files.readAllBytes(uploaded("alice", "one").toPath()));
  }

  @Test
  public void uploadAllLogsInOncePerUser() throws Exception {
    Host.record("a1", "A1", "alice", 1, 3, 1000, false);
    Host.record("b1", "B1", "bob", 2, 3, 1000, false);
    Host.record("a2", "A2", "alice", 3, 3, 1000, false);
    final Intent intent = upload(-1);
    final TextView index = uploader.get().findViewById(R.id.complement_uploader_index_textview);
    Host.logIn("secret");
    // After the first password the uploader is on the first of the three complements.
    assertEquals("1 / 3", index.getText().toString());
    // Only two logins are needed for three complements of two users. The second dialog comes with
    // bob's name already filled in.
    final AlertDialog dialog = Host.logIn("hunter2");
    assertEquals("bob", ((EditText) dialog.findViewById(R.id.login_username_edittext)).getText().toString());
    assertEquals("3 / 3", index.getText().toString());
    Host.waitFor(() -> uploader.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(uploader.get()).getResultCode());
    for (String id : new String[] {"a1", "a2"}) {
      assertTrue(uploaded("alice", id).exists());
      assertFalse(data(id).exists());
    }
    assertTrue(uploaded("bob", "b1").exists());
    assertEquals("Upload finished", close(intent));
  }

  @Test
  public void refusedUploadKeepsTheComplement() throws Exception {
    Host.record("one", "One", "alice", 1, 2, 1000, false);
    // An empty copy of "one" under bob makes the server reject the same id from alice.
    uploaded("bob", "one").getParentFile().mkdirs();
    uploaded("bob", "one").createNewFile();
    final Intent intent = upload(0);
    Host.logIn("secret");
    Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("The server refused this complement.", Host.alertMessage());
    // A refused upload keeps the local data file.
    assertTrue(data("one").exists());
    assertEquals("Upload failed", close(intent));
  }

  @Test
  public void missingDataFileFails() throws Exception {
    list = host.openList();
    uploader = Robolectric.buildActivity(ComplementUploader.class, new Intent(list.get(), ComplementUploader.class)
        .putExtra(ComplementUploader.INTENT_EXTRA_BASENAME, "gone")).setup();
    // No recorded complement supplies a user for basename "gone", so the username is typed into
    // the login dialog by hand before the password is given.
    Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
    ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.login_username_edittext)).setText("alice");
    Host.logIn("secret");
    Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("The complement's data file was not found", Host.alertMessage());
  }
}
