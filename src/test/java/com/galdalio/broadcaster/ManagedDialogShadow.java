/*
 * Replaces Activity.showDialog under Robolectric with a per-activity cache of dialogs keyed by id.
 * onCreateDialog runs only on the first showing of an id, followed by create, and onPrepareDialog
 * runs before every show. Both are called on the real activity through reflection.
 */
package com.galdalio.broadcaster;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix, set in robolectric.properties: Robolectric's Activity.showDialog prepares a managed
 * dialog before the dialog's onCreate, and only the first time. Android creates it first and
 * prepares it at every showing, as the app's onPrepareDialog methods expect.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

  @RealObject private Activity activity;
  private final Map<Integer, Dialog> dialogs = new HashMap<>();

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    Dialog dialog = dialogs.get(id);
    if (dialog == null) {
      dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
          ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
      // Nothing is cached when onCreateDialog gives null, so a later call for the same id tries to
      // create the dialog again.
      if (dialog == null) {
        return false;
      }
      // Creating the dialog before onPrepareDialog runs means its views exist when the activity
      // looks them up.
      dialog.create();
      dialogs.put(id, dialog);
    }
    ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
        ClassParameter.from(Bundle.class, args));
    dialog.show();
    return true;
  }
}
