/*
 * Builds the dialogs that the activities show through Activity.showDialog, keyed by the id
 * constants, and routes every button press to one DialogHandler.Observer. The activity calls
 * createDialog once per id and prepareDialog before every showing, so content that changes between
 * showings is set in prepareDialog. The alert's text is kept in two fields that showAlertDialog
 * sets on the UI thread before showing, and that createDialog and prepareDialog read.
 */
package com.galdalio.broadcaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Creates and prepares the dialogs that the activities show by id, and passes the answers to a
 * DialogHandler.Observer.
 */
public final class DialogHandler {

  public static final int LOGIN_DIALOG = 1;
  public static final int ALERT_DIALOG = 3;
  public static final int ROAMING_DIALOG = 5;
  public static final int NO_NETWORK_DIALOG = 6;
  public static final int DELETE_DIALOG = 9;

  private final Activity mActivity;
  private final SettingsReader mSettings;
  /**
   * Title and message for ALERT_DIALOG, written and read on the UI thread.
   */
  private int mAlertTitle = R.string.upload_failed;
  private int mAlertMessage = R.string.connection_no_error;

  public DialogHandler(Activity activity, SettingsReader settings) {
    mActivity = activity;
    mSettings = settings;
  }

  /**
   * @return the dialog for id, or null for an id this class doesn't know
   */
  public Dialog createDialog(final int id, final Observer observer) {
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Only OK on the login dialog carries data, read from its two fields; any other button of
        // any dialog goes to onResult with the DialogInterface button constant.
        if (id == LOGIN_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
          observer.onCredentials(getText((Dialog) dialog, R.id.login_username_edittext),
              getText((Dialog) dialog, R.id.login_password_edittext));
        } else {
          observer.onResult(id, which);
        }
      }
    };
    // Not cancelable, so the dialog closes only through a button and the observer always hears an
    // answer.
    final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setCancelable(false)
        .setPositiveButton(R.string.ok_button, listener);
    switch (id) {
      case LOGIN_DIALOG:
        builder.setTitle(R.string.login_title)
            .setView(mActivity.getLayoutInflater().inflate(R.layout.login_dialog, null));
        break;
      case ALERT_DIALOG:
        // The alert returns here, before the cancel button is added, so it has only OK.
        return builder.setTitle(mAlertTitle).setMessage(mAlertMessage).create();
      case ROAMING_DIALOG:
        builder.setTitle(R.string.roaming_title).setMessage(R.string.roaming_message);
        break;
      case NO_NETWORK_DIALOG:
        builder.setTitle(R.string.no_network_title).setMessage(R.string.no_network_message);
        break;
      case DELETE_DIALOG:
        builder.setTitle(R.string.delete_title).setMessage(R.string.delete_message);
        break;
      default:
        // Null lets the caller fall back to the platform's handling of unknown ids.
        return null;
    }
    return builder.setNegativeButton(R.string.cancel_button, listener).create();
  }

  /**
   * Fills the login dialog's username from usernameProvider, or from the settings when it is null,
   * and the alert with its current title and message.
   */
  public void prepareDialog(int id, Dialog dialog, UsernameProvider usernameProvider) {
    // The password is cleared on every showing, so a reused login dialog never shows the last
    // entry.
    if (id == LOGIN_DIALOG) {
      ((EditText) dialog.findViewById(R.id.login_username_edittext)).setText(
          usernameProvider != null ? usernameProvider.getUsername() : mSettings.getUsername());
      ((EditText) dialog.findViewById(R.id.login_password_edittext)).setText("");
    } else if (id == ALERT_DIALOG) {
      // The alert is built once and reused by the activity, so each showing must copy in the
      // current title and message, or it would repeat the first alert's text.
      dialog.setTitle(mAlertTitle);
      ((AlertDialog) dialog).setMessage(mActivity.getString(mAlertMessage));
    }
  }

  /** Shows an alert with an OK button; callable from any thread. */
  public void showAlertDialog(final int titleRes, final int messageRes) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Set inside the runnable so that they change on the UI thread just before showDialog,
        // which runs createDialog or prepareDialog with them.
        mAlertTitle = titleRes;
        mAlertMessage = messageRes;
        mActivity.showDialog(ALERT_DIALOG);
      }
    });
  }

  private static String getText(Dialog dialog, int viewId) {
    return ((EditText) dialog.findViewById(viewId)).getText().toString();
  }

  public interface Observer {
    void onCredentials(String username, String password);

    void onResult(int dialogId, int which);
  }

  public interface UsernameProvider {
    String getUsername();
  }
}
