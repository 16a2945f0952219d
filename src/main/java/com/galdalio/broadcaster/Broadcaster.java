/*
 * Runs the live session's screen on top of an UploadController, which it creates in onCreate and
 * stops in onDestroy. The controller reports status changes and failures through
 * UploadController.Observer from worker threads, and the activity turns them into the status text
 * and alerts. DialogHandler builds the login and alert dialogs, whose answers come back through
 * DialogHandler.Observer and are passed on to the controller. The share menu item follows the
 * broadcast info held by XMLUtils.
 */
package com.galdalio.broadcaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.galdalio.broadcaster.broadcastinfo.SharingActivity;
import com.galdalio.broadcaster.broadcastinfo.XMLUtils;

/**
 * The live session's screen: connects to the broadcast server, shows the connection's status and
 * opens the complements and the sharing screens.
 */
public final class Broadcaster extends Activity implements DialogHandler.Observer, UploadController.Observer {

	private DialogHandler mDialogHandler = null;
	private UploadController mUploadController = null;
	private TextView mStatusView = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broadcaster);
		mStatusView = (TextView) findViewById(R.id.broadcaster_status_textview);
		final SettingsReader settings = new SettingsReader(this);
		mDialogHandler = new DialogHandler(this, settings);
		mUploadController = new UploadController(this, mDialogHandler);
		// The observer is set before connecting because startConnecting reports the connecting
		// status at once, on this thread, and an unset observer would miss it.
		mUploadController.setObserver(this);
		mUploadController.startConnecting(settings.getUsername());
	}

	@Override
	protected void onDestroy() {
		// Stopping first mutes every later report from the controller, so no callback reaches this
		// activity after it is destroyed.
		mUploadController.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean result = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.broadcaster_options_menu, menu);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Evaluated each time the menu opens, so the item tracks whether broadcast info is held
		// right now.
		final boolean hasInfo = XMLUtils.getBroadcastInfo() != null;
		menu.findItem(R.id.share_menu_item).setEnabled(hasInfo).setVisible(hasInfo);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.complements_menu_item:
				startActivity(new Intent(this, ComplementList.class));
				return true;
			case R.id.share_menu_item:
				startActivity(new Intent(this, SharingActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog = mDialogHandler.createDialog(id, this);
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// The controller serves as the username provider, so the login dialog is prefilled with
		// the current session's name rather than the stored setting.
		mDialogHandler.prepareDialog(id, dialog, mUploadController);
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onCredentials(final String username, final String password) {
		mUploadController.respondToChallenge(username, password);
	}

	@Override
	public void onResult(final int dialogId, final int which) {
		// A positive login answer arrives through onCredentials instead, so only the login
		// dialog's cancel button matters here; answers to the other dialogs are ignored.
		if (dialogId == DialogHandler.LOGIN_DIALOG && which != Dialog.BUTTON_POSITIVE) {
			mUploadController.abortConnection();
		}
	}

	@Override
	public void onConnectionStatusChange(final int textRes, final int colorRes) {
		// Status changes come from the controller's worker threads, and views may only be touched
		// on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusView.setText(textRes);
				mStatusView.setTextColor(getResources().getColor(colorRes));
			}
		});
	}

	@Override
	public void onUploadFailed(final int errorRes) {
		mDialogHandler.showAlertDialog(R.string.connection_failed, errorRes);
	}

	/**
	 * Upload progress and results are not shown on this screen.
	 */
	@Override
	public void onReadyForUploadStart() {
	}

	@Override
	public void onUploadFinished() {
	}

	@Override
	public void onStartPos(final long pos) {
	}

	@Override
	public void onSentComplementBytes(final int count) {
	}
}
