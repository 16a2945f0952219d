/*
 * Shows the stored complement items in a list, sorted in reverse of their natural order, and lets
 * the user upload one, upload all, or delete one from the options menu or from a context menu that
 * a tap on a row also opens. Each resume reloads the list on a background thread, and each pause
 * empties the adapter. The item picked for an upload or a delete waits in mComplement while a
 * DialogHandler confirmation dialog is open, and onResult then acts on it. Uploads are handed to
 * ComplementUploader with startActivityForResult, and its result code becomes a toast in
 * onActivityResult.
 */
package com.galdalio.broadcaster;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public final class ComplementList extends ListActivity implements DialogHandler.Observer {
	
	private static final String LOGTAG = "ComplementList";
	
	private ComplementArrayAdapter mAdapter = null;
	private ListView mListView = null;
	private DialogHandler mDialogHandler = null;
	/**
	 * Item picked for a pending single upload or delete; null while "upload all" is pending and
	 * after onResult has handled a dialog answer.
	 */
	private ComplementData mComplement = null;
	/** Counts populateList calls, so a loader that an earlier call started adds nothing. */
	private int mPopulateCount = 0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDialogHandler = new DialogHandler(this, new SettingsReader(this));
		setContentView(R.layout.complement_list);
		mAdapter = new ComplementArrayAdapter(this);
		mListView = getListView();
		setListAdapter(mAdapter);
		registerForContextMenu(mListView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loading text shows while the adapter is empty; populateList replaces it with the
		// empty-list text once its loader thread has queued every item.
		setEmptyListText(R.string.complement_list_loading);
		populateList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		setEmptyListText(R.string.complement_list_closing);
		// Nothing is kept while paused, because onResume always reloads the whole list.
		mAdapter.clear();
	}
	
	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		super.onListItemClick(listView, view, position, id);
		// A short tap offers the same upload and delete choices as a long press on the row.
		openContextMenu(view);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.complement_options_menu, menu);
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		prepareMenu(menu, false /* isContextMenu */);
		return result;
    }

	@Override
	public void onCreateContextMenu (final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.complement_options_menu, menu);
		prepareMenu(menu, true /* isContextMenu */);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = super.onContextItemSelected(item);
		// The cast holds because onCreate registered the ListView for context menus, and a
		// ListView supplies AdapterContextMenuInfo with the row position.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		applyMenuChoice(item, menuInfo.position);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		// In touch mode no row is selected and the position is -1, so applyMenuChoice rejects the
		// single-item choices; prepareMenu hides them in that case anyway.
		applyMenuChoice(item, mListView.getSelectedItemPosition());
		return result;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog = mDialogHandler.createDialog(id, this);
		// Ids that DialogHandler does not build fall back to the platform implementation.
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		mDialogHandler.prepareDialog(id, dialog, null);
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onCredentials(final String username, final String password) {
		// not needed here
	}

	@Override
	public void onResult(final int dialogId, final int which) {
		switch (dialogId) {
			// The roaming and no-network dialogs come from safeUpload; a positive answer uploads
			// anyway. A null mComplement means "upload all" was chosen, because applyMenuChoice
			// clears it for that item.
			case DialogHandler.ROAMING_DIALOG:
			case DialogHandler.NO_NETWORK_DIALOG:
				if (which == Dialog.BUTTON_POSITIVE) {
					if (mComplement != null) {
						upload(mComplement);
					} else {
						uploadAll();
					}
				}
				mComplement = null;
				break;
				
			case DialogHandler.DELETE_DIALOG:
				if (which == Dialog.BUTTON_POSITIVE) {
					// The delete dialog is only shown after a non-null item was stored in
					// mComplement.
					delete(mComplement);
				}
				mComplement = null;
				break;
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.i(LOGTAG, "result from sub activity: " + resultCode);
		switch (requestCode) {
			case ComplementUploader.UPLOAD_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// Any other result code, such as a cancel, gives no toast.
					Toast.makeText(this, R.string.upload_successful, Toast.LENGTH_LONG).show();					
				} else if (resultCode == ComplementUploader.RESULT_UPLOAD_FAILED) {
					Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_LONG).show();										
				}
				break;
			default:
				break;
		}
	}
	
	private void prepareMenu(final Menu menu, final boolean isContextMenu) {
		final int position = mListView.getSelectedItemPosition();
		// A context menu always belongs to a real row, so the single-item choices are always valid
		// there; the options menu needs a selected row outside touch mode.
		final boolean validPosition = isContextMenu || (!mAdapter.isEmpty() && !mListView.isInTouchMode() && position >= 0 && position < mListView.getCount());
		// "Upload all" appears only in the options menu and only with at least two items; with one
		// item, the single upload covers it.
		final boolean hasSeveralItems = !isContextMenu && (mAdapter.getCount() > 1);
		menu.findItem(R.id.upload_menu_item                ).setEnabled(validPosition  ).setVisible(validPosition  );
		menu.findItem(R.id.delete_menu_item                ).setEnabled(validPosition  ).setVisible(validPosition  );	
		menu.findItem(R.id.upload_all_menu_item            ).setEnabled(hasSeveralItems).setVisible(hasSeveralItems);
	}

	private boolean applyMenuChoice(final MenuItem item, final int position) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.upload_all_menu_item:
				// A null mComplement is how onResult tells that "upload all" was chosen.
				mComplement = null;
				safeUpload(true /* uploadAll */);
				break;
			case R.id.upload_menu_item:
				if (position >= 0 && position < mListView.getCount()) {
					mComplement = mAdapter.getItem(position);
					if (mComplement == null) {
						result = false;
					} else {
						safeUpload(false /* uploadAll */);
					}
				} else {
					result = false;
				}
				break;

			case R.id.delete_menu_item:
				if (position >= 0 && position < mListView.getCount()) {
					mComplement = mAdapter.getItem(position);
					if (mComplement == null) {
						result = false;
					} else {
						// Deletion waits for the confirmation; onResult calls delete on a positive
						// answer.
						showDialog(DialogHandler.DELETE_DIALOG);
					}
				} else {
					result = false;
				}
				break;
				
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Loads all complement data in a background thread; sorted in reverse order.
	 */
	private void populateList() {
		mAdapter.clear();
		// If onResume runs twice before the first loader finishes, the first loader holds 1 while
		// the field is 2, so its queued adds are dropped and no item shows twice.
		final int populateCount = ++mPopulateCount;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ComplementData> list = ComplementUtils.getComplementList(ComplementList.this);		
				// Collections.sort needs ComplementData to be Comparable; reverseOrder flips its
				// natural order.
				Collections.sort(list, Collections.reverseOrder());
				for (final ComplementData complement : list) {
					// The adapter is changed only on the UI thread, because ArrayAdapter notifies
					// the ListView of each change.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (populateCount == mPopulateCount) {
								mAdapter.add(complement);
							}
						}
					});
				}
				// Posted after all the adds, so it runs after them on the UI thread; the text is
				// only seen when the list stayed empty.
				setEmptyListText(R.string.complement_list_empty);
			}
		}, "ComplementListFiller").start();
	}
	
	private void setEmptyListText(final int res) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The empty view is found through the list's parent, as the sibling with the id
				// android.R.id.empty.
				final ViewParent parent = mListView.getParent();
				if (parent != null && parent instanceof View) {
					TextView tv = (TextView) ((View) parent).findViewById(android.R.id.empty);
					if (tv != null) {
						tv.setText(res);
					}
				}
		}});
	}

	private void safeUpload(final boolean uploadAll) {
		// With no usable network, or a mobile network while roaming, a dialog asks first and
		// onResult uploads on a positive answer; otherwise the upload starts at once.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			showDialog(DialogHandler.NO_NETWORK_DIALOG);
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isRoaming()) {
			showDialog(DialogHandler.ROAMING_DIALOG);			
		} else if (uploadAll) {
			uploadAll();
		} else {
			upload(mComplement);
			// Cleared after a direct single upload, just as onResult clears it after the dialog
			// path.
			mComplement = null;
		}
	}

	private void upload(final ComplementData complement) {
		Intent intent = new Intent(this, ComplementUploader.class);
		intent.putExtra(ComplementUploader.INTENT_EXTRA_BASENAME, complement.getBasename());
		startActivityForResult(intent, ComplementUploader.UPLOAD_REQUEST_CODE);
	}
	
	private void uploadAll() {
		Intent intent = new Intent(this, ComplementUploader.class);
		intent.putExtra(ComplementUploader.INTENT_EXTRA_ALL, true);
		startActivityForResult(intent, ComplementUploader.UPLOAD_REQUEST_CODE);
	}
		
	private void delete(final ComplementData complement) {
		// Removes the stored item first, then its row.
		complement.delete();
		mAdapter.remove(complement);
	}

	private static final class ComplementArrayAdapter extends ArrayAdapter<ComplementData> {
		
		public ComplementArrayAdapter(final Context context) {
			// ArrayAdapter puts each item's toString text into the title view; getView then lets
			// ComplementUtils fill in the rest of the row.
			super(context, R.layout.complement_data, R.id.complement_title_textview);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View complementDataView = super.getView(position, convertView, parent);
			ComplementUtils.initComplementDataView(complementDataView, this.getItem(position));
			return complementDataView;
		}
	}
}
