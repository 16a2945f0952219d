/*
 * Tests the sharing screens against broadcast info that the Host server serves from the user's XML
 * file. The tests cover which targets and groups are listed and how their rows look, and nested
 * screens for groups. They check that a tap on a check target sends an update whose result comes
 * back in new info. They also cover the push confirmation with an editable message, the text
 * handed to other apps, and screens closing when the session ends. Finally they check that
 * buildUpdateXML reports each changed target once.
 */
package com.galdalio.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalio.broadcaster.broadcastinfo.BroadcastElement;
import com.galdalio.broadcaster.broadcastinfo.GroupElement;
import com.galdalio.broadcaster.broadcastinfo.SharingActivity;
import com.galdalio.broadcaster.broadcastinfo.TargetElement;
import com.galdalio.broadcaster.broadcastinfo.XMLUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

  /**
   * Besides valid rows, the XML holds entries that must not be listed: a target without id, one
   * without label, one of an unknown type, and a group without label. Disabled entries remain in
   * the list.
   */
  private static final String INFO = "<broadcast url='http://example.org/live'><targets>"
      + "<target id='t1' label='Tw' longLabel='Twitter' type='check' description='Post a link'/>"
      + "<target id='p1' label='Friends' type='push' messageAllowed='true' defaultMessage='Watch me'/>"
      + "<target id='d1' label='Off' type='check' disabled='true'/>"
      + "<target label='No id' type='check'/><target id='x' type='check'/><target id='y' label='Fax' type='fax'/>"
      + "<group label='More'><target id='g1' label='Inner' type='check' checked='true'/></group>"
      + "<group description='no label'/><group label='Dis' disabled='true'><target id='z' label='Z' type='check'/></group>"
      + "</targets></broadcast>";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;
  private File info;

  @Before
  public void setUp() throws Exception {
    host = new Host(folder.getRoot());
    info = new File(host.dir, "alice.xml");
    // The server reads the info from this file, and the tests read it back after updates.
    Files.writeString(info.toPath(), INFO);
    host.launcher = Robolectric.buildActivity(Broadcaster.class).setup();
    Host.logIn("secret");
    // The info reaches XMLUtils only after the login succeeds, so tests start once it is held.
    Host.waitFor(() -> XMLUtils.getBroadcastInfo() != null);
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  /** Opens the screen that activity started last. */
  private static ActivityController<SharingActivity> open(Activity activity) {
    return Robolectric.buildActivity(SharingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
  }

  private ActivityController<SharingActivity> share() {
    shadowOf(host.launcher.get()).clickMenuItem(R.id.share_menu_item);
    return open(host.launcher.get());
  }

  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static String label(ListView list, int position) {
    final View row = row(list, position);
    // Header rows are plain TextViews; the other rows keep their label in their own text view.
    return row instanceof TextView ? ((TextView) row).getText().toString()
        : ((TextView) row.findViewById(R.id.sharing_label_textview)).getText().toString();
  }

  /** Taps the row labelled text. */
  private static View tap(ListView list, String text) {
    for (int i = 0; i < list.getCount(); i++) {
      if (label(list, i).equals(text)) {
        final View row = row(list, i);
        list.performItemClick(row, i, 0);
        // The always-true wait just idles the looper once, so whatever the click started has run
        // before the row is returned.
        Host.waitFor(() -> true);
        return row;
      }
    }
    throw new AssertionError(text);
  }

  private static String rows(ListView list) {
    final StringBuilder labels = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      labels.append(label(list, i)).append('|');
    }
    return labels.toString();
  }

  @Test
  public void listsTargetsUnderTheirHeaderWithNativeSharingBelow() {
    final ListView list = share().get().getListView();
    // The header comes first, then the valid targets and both labelled groups in document order,
    // then the native sharing entries. A longLabel, when given, replaces the label.
    assertEquals("Galdalio targets|Twitter|Friends|Off|More|Dis|Share with apps|Other apps|", rows(list));
    assertEquals("Post a link", ((TextView) row(list, 1).findViewById(R.id.sharing_description_textview)).getText().toString());
    assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.sharing_checked_checkbox).getVisibility());
    // A check target shows a checkbox, and a push target hides it.
    assertEquals(View.GONE, row(list, 2).findViewById(R.id.sharing_checked_checkbox).getVisibility());
    assertEquals(list.getContext().getColor(R.color.disabled_target_color),
        ((TextView) row(list, 3).findViewById(R.id.sharing_label_textview)).getCurrentTextColor());
    assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.sharing_group_imageview).getVisibility());
    // The disabled group is listed but carries no children, even though its XML holds one target.
    assertTrue(((GroupElement) list.getItemAtPosition(5)).getChildren().isEmpty());
  }

  @Test
  public void groupOpensNestedScreenAndChecksFollowTheServersInfo() throws Exception {
    final ActivityController<SharingActivity> top = share();
    tap(top.get().getListView(), "More");
    // Tapping a group starts a nested SharingActivity whose first row is the group's own label.
    final ListView nested = open(top.get()).get().getListView();
    assertEquals("More|Inner|", rows(nested));
    final BroadcastElement before = XMLUtils.getBroadcastInfo();
    final View inner = tap(nested, "Inner");
    assertFalse(((CheckBox) inner.findViewById(R.id.sharing_checked_checkbox)).isChecked());
    // The server's new info arrives as a new BroadcastElement, so waiting for a different object
    // waits for that round trip.
    Host.waitFor(() -> XMLUtils.getBroadcastInfo() != before);
    // The change from the tap is in the server's file, with g1 now unchecked.
    assertTrue(Files.readString(info.toPath()).contains("checked=\"false\" id=\"g1\""));
    assertFalse(((TargetElement) nested.getItemAtPosition(1)).isChecked());
    tap(top.get().getListView(), "Twitter");
    // The top screen also picks up new info, so Twitter, unchecked in the XML, ends up checked.
    Host.waitFor(() -> ((TargetElement) top.get().getListView().getItemAtPosition(1)).isChecked());
    // The nested screen must stay open while the top screen refreshes.
    assertFalse(nested.getContext() instanceof Activity && ((Activity) nested.getContext()).isFinishing());
  }

  @Test
  public void pushAsksFirstAndSendsTheEditedMessage() throws Exception {
    final ListView list = share().get().getListView();
    final File pushes = new File(host.dir, "pushes.txt");
    tap(list, "Friends");
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The prompt names the target's label and the edit text starts with its defaultMessage.
    assertEquals("Push to \"Friends\"? You may edit the message:",
        ((TextView) dialog.findViewById(R.id.PushConfirmationTextView)).getText().toString());
    assertEquals("Watch me", ((EditText) dialog.findViewById(R.id.PushConfirmationMessageEditText)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Host.waitFor(() -> true);
    // Declining sends nothing, so the server never creates its pushes file.
    assertFalse(pushes.exists());
    tap(list, "Friends");
    ((EditText) dialog.findViewById(R.id.PushConfirmationMessageEditText)).setText("Come now");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.waitFor(() -> pushes.exists() && pushes.length() > 0);
    // Gives the server time to finish writing, so the exact comparison below sees the whole file.
    Thread.sleep(200);
    assertEquals("alice\tp1\tCome now\n", Files.readString(pushes.toPath()));
  }

  private static String shared(ListView list) {
    tap(list, "Other apps");
    final Intent chooser = shadowOf((Activity) list.getContext()).getNextStartedActivity();
    // The chooser carries the actual share intent as an extra, and the shared text is read from
    // that inner intent.
    return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void nativeSharingSendsTheUrlOrTheChannelAndTheTitle() throws Exception {
    final ListView list = share().get().getListView();
    // The title shared comes from the title preference.
    PreferenceManager.getDefaultSharedPreferences(list.getContext()).edit().putString("title", "My show").commit();
    assertEquals("I am broadcasting live. Watch it at http://example.org/live\nTitle: My show\n", shared(list));
    // Without a url in the info, the shared text must fall back to a channel address built from
    // the user name. The tap on Twitter makes the server send the new info.
    Files.writeString(info.toPath(), INFO.replace(" url='http://example.org/live'", ""));
    tap(list, "Twitter");
    // the screen takes the server's new info on the UI thread, after XMLUtils holds it
    Host.waitFor(() -> shared(list).contains(" http://galdalio.com/channel/alice\n"));
  }

  @Test
  public void sharingScreensCloseWhenTheSessionEnds() {
    final ActivityController<SharingActivity> top = share();
    tap(top.get().getListView(), "More");
    final ActivityController<SharingActivity> nested = open(top.get());
    host.launcher.destroy();
    // Clearing launcher stops host.close from destroying it a second time.
    host.launcher = null;
    Host.waitFor(() -> top.get().isFinishing() && nested.get().isFinishing());
  }

  @Test
  public void updateHoldsOnlyUpdatedEnabledTargetsOnce() {
    final BroadcastElement broadcast = XMLUtils.getBroadcastInfo();
    // Only top-level TargetElements are switched; the target inside the More group is left as it
    // was.
    for (Object target : broadcast.getTargets().getChildren()) {
      if (target instanceof TargetElement) {
        ((TargetElement) target).switchChecked();
      }
    }
    final String update = XMLUtils.buildUpdateXML(broadcast);
    // After switching, t1 is sent as checked, and p1 is sent as a push with an empty message. The
    // disabled d1 and the other entries do not appear.
    assertTrue(update, update.endsWith("<update><check id=\"t1\" checked=\"true\" /><push id=\"p1\" message=\"\" /></update>"));
    // Building a second time with no new changes gives an empty update, so each change is sent
    // only once.
    assertTrue(XMLUtils.buildUpdateXML(broadcast).endsWith("<update />"));
  }
}
