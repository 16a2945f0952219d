/*
 * Drives the ComplementList screen through Host: rows in timestamp order and their fields, the row
 * menu, and the Upload all item that needs two complements. It also checks the confirmations
 * before deleting, and before uploading without a network or while roaming. Each test records
 * complements on disk with Host.record and opens the list after logging in. The list only shows
 * new recordings after a pause and resume. Dialogs are found through ShadowDialog, which answer
 * resets after each click so the next wait sees only new dialogs.
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ComplementListTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;
  private ActivityController<ComplementList> list;

  @Before
  public void setUp() throws Exception {
    host = new Host(folder.getRoot());
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  private ListView openList() {
    list = host.openList();
    return list.get().getListView();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void showsComplementsNewestFirst() throws Exception {
    ListView view = openList();
    assertEquals(0, view.getCount());
    Host.record("old", "Old one", "alice", 1000, 3, 100, false);
    // This one has an empty title and the only preview, and its timestamp of 3000 is the largest,
    // so it must be row 0.
    final ComplementData newest = Host.record("new", "", "bob", 3000, 2, 100, true);
    Host.record("mid", "Middle", "alice", 2000, 1, 100, false);
    // The list was already open, so pausing and resuming is what makes it pick up the three
    // recordings just made.
    list.pause().resume();
    Host.waitFor(() -> view.getCount() == 3);
    final View row = view.getAdapter().getView(0, null, view);
    // An empty title is shown as Untitled.
    assertEquals("Untitled", text(row, R.id.complement_title_textview));
    assertEquals("bob", text(row, R.id.complement_username_textview));
    assertEquals(newest.getTimestampString(), text(row, R.id.complement_timestamp_textview));
    assertEquals("00:02", text(row, R.id.complement_length_textview));
    assertEquals(newest.getSizeString(), text(row, R.id.complement_size_textview));
    assertNotNull(((ImageView) row.findViewById(R.id.complement_preview_imageview)).getDrawable());
    // Rows follow timestamps 3000, 2000 and 1000, newest first, whatever order they were recorded
    // in.
    assertEquals("Middle", text(view.getAdapter().getView(1, null, view), R.id.complement_title_textview));
    final View last = view.getAdapter().getView(2, null, view);
    assertEquals("Old one", text(last, R.id.complement_title_textview));
    // A complement stored without a preview leaves the row's image view with no drawable.
    assertNull(((ImageView) last.findViewById(R.id.complement_preview_imageview)).getDrawable());
  }

  /** Answers the confirmation shown last with button, after checking its message. */
  private static void answer(String message, int button) {
    assertEquals(message, Host.alertMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Clearing the shadow's dialogs means a later rowMenu or wait cannot pick up this dialog
    // again.
    ShadowDialog.reset();
    // The always-true condition just idles the main looper once, so the work started by the click
    // is done before the caller asserts.
    Host.waitFor(() -> true);
  }

  @Test
  public void tapOpensRowMenuAndUploadAllNeedsTwo() throws Exception {
    Host.record("one", "One", "alice", 1000, 1, 100, false);
    ListView view = openList();
    Host.waitFor(() -> view.getCount() == 1);
    final Menu menu = shadowOf(list.get()).getOptionsMenu();
    list.get().onPrepareOptionsMenu(menu);
    // With a single complement, Upload all stays hidden.
    assertFalse(menu.findItem(R.id.upload_all_menu_item).isVisible());
    // Picks Delete but never answers its confirmation, so the row must still be there afterwards.
    Host.rowMenu(view, 0, 1);
    Host.record("two", "Two", "alice", 2000, 1, 100, false);
    list.pause().resume();
    Host.waitFor(() -> view.getCount() == 2);
    list.get().onPrepareOptionsMenu(menu);
    // A second complement makes Upload all visible.
    assertTrue(menu.findItem(R.id.upload_all_menu_item).isVisible());
  }

  @Test
  public void deleteAsksFirst() throws Exception {
    final ComplementData complement = Host.record("one", "One", "alice", 1000, 1, 100, false);
    ListView view = openList();
    Host.waitFor(() -> view.getCount() == 1);
    // Each complement leaves two files in this folder, its data file and its info file, so the
    // parent's count is checked below.
    final File data = ComplementUtils.getComplementFolder(list.get()).listFiles()[0];
    Host.rowMenu(view, 0, 1);
    answer("Delete this complement?", AlertDialog.BUTTON_NEGATIVE);
    // Declining keeps both files.
    assertEquals(2, data.getParentFile().list().length);
    Host.rowMenu(view, 0, 1);
    answer("Delete this complement?", AlertDialog.BUTTON_POSITIVE);
    // Confirming removes both files and the row.
    assertEquals(0, data.getParentFile().list().length);
    assertEquals(0, view.getCount());
  }

  @Test
  public void uploadAsksFirstWithoutNetworkOrWhenRoaming() throws Exception {
    Host.record("one", "One", "alice", 1000, 1, 100, false);
    Host.record("two", "Two", "alice", 2000, 1, 100, false);
    ListView view = openList();
    Host.waitFor(() -> view.getCount() == 2);
    final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) list.get().getSystemService(Context.CONNECTIVITY_SERVICE));
    // Without an active network, uploading asks first.
    connectivity.setActiveNetworkInfo(null);
    // Row 1 is "one", because its timestamp of 1000 is older than that of "two".
    Host.rowMenu(view, 1, 0);
    answer("No network is available. Upload anyway?", AlertDialog.BUTTON_NEGATIVE);
    // Declining starts no upload.
    assertNull(shadowOf(list.get()).getNextStartedActivity());
    Host.rowMenu(view, 1, 0);
    answer("No network is available. Upload anyway?", AlertDialog.BUTTON_POSITIVE);
    Intent intent = shadowOf(list.get()).getNextStartedActivity();
    assertEquals(ComplementUploader.class.getName(), intent.getComponent().getClassName());
    // Confirming starts ComplementUploader with the basename of the tapped row.
    assertEquals("one", intent.getStringExtra(ComplementUploader.INTENT_EXTRA_BASENAME));

    // A connected mobile network that is roaming brings up a different question.
    final NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    roaming.setRoaming(true);
    connectivity.setActiveNetworkInfo(roaming);
    shadowOf(list.get()).clickMenuItem(R.id.upload_all_menu_item);
    // Upload all shows its dialog through the looper, so the test waits for it before answering.
    Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    answer("You are roaming on mobile data. Upload anyway?", AlertDialog.BUTTON_POSITIVE);
    intent = shadowOf(list.get()).getNextStartedActivity();
    // Upload all passes the all flag instead of a basename.
    assertTrue(intent.getBooleanExtra(ComplementUploader.INTENT_EXTRA_ALL, false));
  }
}
