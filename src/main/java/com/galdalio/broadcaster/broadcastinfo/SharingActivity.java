/*
 * Shows the sharing targets and groups from the broadcast info held by XMLUtils, and lets the user
 * toggle check targets, confirm push targets in a dialog, open groups or share through other apps.
 * Each opened group runs in a new instance of this same activity. Before starting that instance,
 * the parent records the group with setDisplayedChild, and it clears the record when the child
 * returns or the parent is destroyed. XMLUtils calls onNewInfo when the info changes, and the list
 * is then rebuilt on the UI thread. The activity finishes itself once its container disappears.
 * Changes to targets are reported to the XMLUtils owner through onInfoChanged.
 */
package com.galdalio.broadcaster.broadcastinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalio.broadcaster.DialogHandler;
import com.galdalio.broadcaster.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that displays sharing information. Is used as
 * a list activity and sub list activities inside it
 *
 * @see XMLUtils
 */

public final class SharingActivity extends ListActivity implements XMLUtils.BroadcastInfoObserver, DialogInterface.OnClickListener {

	private static final String LOGTAG = "SharingActivity";
	
	/**
	 * Request code for the child activity that shows a group; onDestroy uses it to close the child
	 * and onActivityResult uses it to clear the displayed-child mark.
	 */
	private static final int REQUEST_SHOW_GROUP = 1;

	private static final int PUSH_TARGET_CONFIRMATION_DIALOG = 1;

	/**
	 * Dialog variant that also holds an editable message; onListItemClick picks it when the target
	 * allows a message.
	 */
	private static final int PUSH_TARGET_CONFIRMATION_WITH_MESSAGE_DIALOG = 2;

	/**
	 * Prefix for the link in the native share text when the broadcast has no URL of its own; the
	 * URL-encoded username is appended to it.
	 */
	private static final String SHARING_BASE_URL = "http://galdalio.com/channel/";
	
	/**
	 * Set once the activity is destroyed or has lost its data; after that rePopulateList only
	 * clears the adapter and onNewInfo ignores updates.
	 */
	private boolean mFinished = false;
	
	private InfoElementArrayAdapter mAdapter = null;
	
	private ListView mListView = null;
	
	/**
	 * Last broadcast info read from XMLUtils; rePopulateList compares it by reference to decide
	 * whether to rebuild the list.
	 */
	private BroadcastElement mCurrentBroadcastElement = null;
	
	/**
	 * Container whose children fill the list: the targets root at the top level, or a group in a
	 * child activity.
	 */
	private ContainerElement mCurrentParentElement = null;
	
	/**
	 * Snapshot taken when a push dialog opens, so a confirmed push applies to the broadcast and
	 * target that were clicked even if a refresh replaces mCurrentBroadcastElement meanwhile.
	 */
	private BroadcastElement mDialogBroadcastElement = null;

	private TargetElement mDialogTargetElement = null;

	/** Set while a push confirmation dialog awaits a button click */
	private final AtomicBoolean mAwaitingDialogCallback = new AtomicBoolean(false);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.sharing_list);
    	
    	InfoElementArrayAdapter adapter = new InfoElementArrayAdapter(this);
    	
    	// The fields are set under the same lock that the synchronized callbacks use, so onNewInfo
    	// and rePopulateList see a consistent state.
    	synchronized (this) {
    		// Reset state
    		mFinished = false;
    		mAdapter = adapter;
    		mListView = getListView();
		}
    	
    	// Registering before the first read means a change that happens right after rePopulateList
    	// still triggers a refresh.
    	XMLUtils.registerForNewInfoCallbacks(this);
    	
    	// This can call finish() and return early, for example when there are no targets.
    	rePopulateList();

		// Headers are added after population, because addListHeaders does nothing for an empty
		// adapter, and before setListAdapter, as older ListView versions require.
		addListHeaders();

    	setListAdapter(adapter);
    }

	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		
		if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
			Log.d(LOGTAG,"destroying activity, finishing child activities");
		}
		
		// Any rePopulateList that is still queued from onNewInfo now only clears the adapter.
		mFinished = true;
		
		XMLUtils.unregisterFromNewInfoCallbacks(this);
		
		mAdapter.clear();
		
		// Closes the child group activity, if one was started.
		finishActivity(REQUEST_SHOW_GROUP);
		
		if (null != mCurrentParentElement) {
			// Informing parent that there is no display of child element
			mCurrentParentElement.setDisplayedChild(null);
		}
		
		mCurrentParentElement = null;
		mCurrentBroadcastElement = null;
	}

	/**
	 * Updates the stored list with the current information
	 */
	private synchronized void rePopulateList() {
		
		if (mFinished) {
			mAdapter.clear();
			return;
		}
		
		// The old values are kept to decide whether to rebuild and which group to restore.
		BroadcastElement oldBroadcastElement = mCurrentBroadcastElement;
		ContainerElement oldParentElement = mCurrentParentElement;
		
		mCurrentBroadcastElement = XMLUtils.getBroadcastInfo();
		
		if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
			Log.d(LOGTAG,"broadcastinfo is: " + mCurrentBroadcastElement);
		}
		
		// The list is rebuilt only when XMLUtils returns a different object. Changes made in
		// place, such as a toggled checkbox, keep the same object and leave the list alone.
		if (mCurrentBroadcastElement != oldBroadcastElement) {
			mAdapter.clear();
			
			mCurrentParentElement = mCurrentBroadcastElement != null ? mCurrentBroadcastElement.getTargets() : null;
			
			if (null == mCurrentParentElement) {
				// No more data, all view stuff should finish now
				mFinished = true;
				finish();
				return;
			}

			// Set state according to old parent info
			if (null == oldParentElement) {
				// On the first population, find(null) chooses which container this activity shows.
				mCurrentParentElement = mCurrentParentElement.find(null);
			} else if (oldParentElement.is(GroupElement.ELEMENT)) {
				// Check that the old parent group still exists
				GroupElement oldParentGroup = (GroupElement)oldParentElement;
				// On a refresh inside a group, the matching group is looked up in the new tree. If
				// the result is not a group, or compareTo differs from the old group, the group
				// has gone and the activity closes. When the old parent was the targets root, the
				// new root is used as it is.
				mCurrentParentElement = mCurrentParentElement.find(oldParentGroup);
				if (!mCurrentParentElement.is(GroupElement.ELEMENT) || oldParentGroup.compareTo((GroupElement)mCurrentParentElement) != 0) {
					// Old group is gone, all view stuff should finish now
					mFinished = true;
					finish();
					return;
				}
			}
			
			List<InfoElement> children = mCurrentParentElement.getChildren();
			for (InfoElement child : children) {
				mAdapter.add(child);
			}
		}
	}

	/**
	 * Adds list headers based on current parent
	 */
	private synchronized void addListHeaders() {
		// A missing container or an empty list gets no headers.
		if (null == mCurrentParentElement || mAdapter.isEmpty()) {
			return;
		}

		// Galdalio header
		TextView galdalioTargetsHeaderView = new TextView(this, null,
				android.R.attr.listSeparatorTextViewStyle);

		// A group screen is titled with the group's name, and the top level gets a fixed header.
		if (mCurrentParentElement.is(GroupElement.ELEMENT)) {
			galdalioTargetsHeaderView
					.setText(mCurrentParentElement.toString());
		} else {
			galdalioTargetsHeaderView.setText(R.string.sharing_list_galdalio_header);
		}
		mListView.addHeaderView(galdalioTargetsHeaderView);

		// Only the top-level targets list gets the native sharing footer and its pseudo row.
		if (mCurrentParentElement.is(TargetsElement.ELEMENT)) {

			// Native sharing header
			TextView nativeTargetsHeaderView = new TextView(this, null,
					android.R.attr.listSeparatorTextViewStyle);
			nativeTargetsHeaderView.setText(R.string.sharing_list_native_header);
			mListView.addFooterView(nativeTargetsHeaderView);


			// "Pseudo Element" for native sharing
			View nativeTargetView = getLayoutInflater().inflate(R.layout.sharing_data, null);
			TextView labelView = (TextView) nativeTargetView.findViewById(R.id.sharing_label_textview);
			TextView descriptionView = (TextView) nativeTargetView.findViewById(R.id.sharing_description_textview);

			labelView.setText(R.string.sharing_native_label);
			descriptionView.setText(R.string.sharing_native_description);

			// The colours are set explicitly to match the rows that
			// InfoElementArrayAdapter.getView produces.
			labelView.setTextColor(getResources().getColor(
					android.R.color.primary_text_dark));
			descriptionView.setTextColor(getResources().getColor(
					android.R.color.secondary_text_dark));

			mListView.addFooterView(nativeTargetView);
		}
	}

	@Override
	protected synchronized void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
    	// The item is read from the ListView rather than the adapter, because the position
    	// includes the header. Headers and footers give null or a non-InfoElement.
    	Object object = mListView.getItemAtPosition(position);
    	
    	if (null == object || !(object instanceof InfoElement)) {

			// Only the native pseudo row has a label equal to sharing_native_label. The plain
			// header and footer TextViews have no such child, so label is null for them.
			TextView label = (TextView) v.findViewById(R.id.sharing_label_textview);

			if (null != label && label.getText().toString().equals(
					getString(R.string.sharing_native_label))) {
				shareUsingApps();
			}
    		return;
    	}
    	
    	InfoElement item = (InfoElement)object;
    	
    	if (item.is(GroupElement.ELEMENT)) {
    		
    		GroupElement group = (GroupElement)item;
    		
    		if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
    			Log.d(LOGTAG,"clicked group named "+group.toString());
    		}
    		
    		if (!group.isDisabled()) {
    			// Marks the group as displayed before the child activity starts; onActivityResult
    			// and onDestroy clear the mark.
    			mCurrentParentElement.setDisplayedChild(group);
    			startActivityForResult(new Intent(this,SharingActivity.class),REQUEST_SHOW_GROUP);
    		}

    	} else if (item.is(TargetElement.ELEMENT)) {
    		
    		TargetElement target = (TargetElement)item;
    		
    		if (!target.isDisabled()) {
    			
    			if (target.isType(TargetElement.TYPE_CHECK)) {
    				
    				if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
    					Log.d(LOGTAG,"clicked a check target");
    				}
    				
    				// Toggling sets the target's updated flag. The visible checkbox is updated
    				// directly instead of rebuilding the list.
    				target.switchChecked();
    				
				    CheckBox checkbox = (CheckBox) v.findViewById(R.id.sharing_checked_checkbox);
    				checkbox.setChecked(target.isChecked());
    				
    			} else if (target.isType(TargetElement.TYPE_PUSH)) {
    				
    				if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
    					Log.d(LOGTAG,"clicked a push target");
    				}

					// The target is snapshotted for the dialog. The return below skips the owner
					// notification until the user confirms.
					mDialogTargetElement = target;
					mDialogBroadcastElement = mCurrentBroadcastElement;
					
					showDialog(target.isMessageAllowed() ? PUSH_TARGET_CONFIRMATION_WITH_MESSAGE_DIALOG : PUSH_TARGET_CONFIRMATION_DIALOG);
					
		            // Pushing will happen when a response from dialogue is received, which is in another method
					return;
    			}
    			
    			// Generate observer notification for updated target
    			XMLUtils.BroadcastInfoOwner owner = XMLUtils.getOwner();
    			if (null != owner) {
    				owner.onInfoChanged(mCurrentBroadcastElement);
    			}
    		}
    	}
    }

	@Override
   	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;

		switch (id) {
		case PUSH_TARGET_CONFIRMATION_DIALOG:
		case PUSH_TARGET_CONFIRMATION_WITH_MESSAGE_DIALOG:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.push_confirmation_dialog_title);

			builder.setPositiveButton(R.string.ok_button, this);
			builder.setNegativeButton(R.string.cancel_button, this);
			// The dialog cannot be cancelled, so it closes only through a button and onClick
			// always runs.
			builder.setCancelable(false);

			if (id == PUSH_TARGET_CONFIRMATION_DIALOG) {
				
				builder.setView(getLayoutInflater().inflate(R.layout.push_confirmation_dialog, null));

			} else if (id == PUSH_TARGET_CONFIRMATION_WITH_MESSAGE_DIALOG) {
				
				builder.setView(getLayoutInflater().inflate(R.layout.push_confirmation_with_message_dialog, null));
			}

			Dialog createdDialog = builder.create();
			// Falls back to the default handling if the builder returns no dialog.
			dialog = createdDialog != null ? createdDialog : super.onCreateDialog(id);

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	} 
    
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// This runs on every showDialog, while onCreateDialog runs once per id, so the text and
		// message are refreshed here for the current target.
		if (id == PUSH_TARGET_CONFIRMATION_DIALOG || id == PUSH_TARGET_CONFIRMATION_WITH_MESSAGE_DIALOG) {

			if (null != mDialogTargetElement && null != dialog) {
				
				TextView pushConfirmationTextView = (TextView) dialog.findViewById(R.id.PushConfirmationTextView);
				StringBuilder confirmationTextBuilder = new StringBuilder(getString(R.string.push_confirmation_dialog_part1));
				// For a target labelled Radio, the text becomes part1 + " \"Radio\"?", and the
				// message variant then appends a space and part2.
				confirmationTextBuilder.append(" \"").append(mDialogTargetElement.toString()).append("\"?");
				
				if (id == PUSH_TARGET_CONFIRMATION_WITH_MESSAGE_DIALOG) {
					confirmationTextBuilder.append(' ').append(getString(R.string.push_confirmation_dialog_part2));

					EditText messageEditText = (EditText) dialog.findViewById(R.id.PushConfirmationMessageEditText);
					if (null != messageEditText) {
						// The message field starts with the target's default message, which is
						// empty unless messageAllowed was set.
						messageEditText.setText(mDialogTargetElement.getDefaultMessage());
					}
				}
				
				pushConfirmationTextView.setText(confirmationTextBuilder.toString());
				
				// Arms onClick. Only a prepared dialog with a target is accepted.
				mAwaitingDialogCallback.set(true);
	        }
			
		}
		
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public synchronized void onClick(DialogInterface dialog, int which) {
		// getAndSet makes sure only one click is handled for each prepared dialog; any later call
		// returns here.
		if (!mAwaitingDialogCallback.getAndSet(false)) {
			// Already finished
			return;
		}
		if (which == DialogInterface.BUTTON_POSITIVE ) {
			
			if (null != mDialogTargetElement && null != mDialogBroadcastElement) {
				
				if (mDialogTargetElement.isMessageAllowed()) {
					
					EditText messageEditText = (EditText) ((Dialog) dialog).findViewById(R.id.PushConfirmationMessageEditText);
					
					// If the edit field cannot be found, the default message is used instead.
					mDialogTargetElement.setMessage(null != messageEditText ? messageEditText.getText().toString() : mDialogTargetElement.getDefaultMessage());
					
				} else {
					mDialogTargetElement.setMessage(mDialogTargetElement.getDefaultMessage());
				}
				
				// The updated flag makes TargetElement.buildUpdateXML write a push element for
				// this target.
				mDialogTargetElement.setUpdated(true);
				
    			XMLUtils.BroadcastInfoOwner owner = XMLUtils.getOwner();
    			if (null != owner) {
    				owner.onInfoChanged(mDialogBroadcastElement);
    			}
			}
		}
		// The snapshot is cleared for both buttons, so a later dialog cannot reuse a stale target.
		mDialogTargetElement = null;
		mDialogBroadcastElement = null;
	}

	@Override
	protected synchronized void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
			Log.d(LOGTAG,"onActivityResult, child exited");
		}
		
		// The group child has closed, so the mark set in onListItemClick is cleared.
		if (requestCode == REQUEST_SHOW_GROUP) {
			if (null != mCurrentParentElement) {
				// Informing parent that there is no display of child element
				mCurrentParentElement.setDisplayedChild(null);
			}
		}
	}
	
	
	@Override
	public void finishFromChild (Activity child) {
		super.finishFromChild(child);
		Log.w(LOGTAG,"finishFromChild (child called finishActivityFromChild or something?)");
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation & keyboard changes do NO OP
		if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
			Log.d(LOGTAG,"keyboard or orientation configuration changed, ignoring.");
		}
	}

	@Override
	public synchronized void onNewInfo() {
		// May be called from another thread, so the list is updated on the UI thread
		if (mFinished || isFinishing()) {
			// Updates that arrive after finishing are dropped, because rePopulateList could call
			// finish() again or touch a cleared adapter.
			return;
		}
		runOnUiThread(new Runnable() {
		    public void run() {
		    	// Runs later on the UI thread; the mFinished check inside rePopulateList covers a
		    	// destroy in between.
		    	rePopulateList();
		    }
		});
	}


	private void shareUsingApps() {
			// Share using applications
			boolean hasUrl = mCurrentBroadcastElement != null && mCurrentBroadcastElement.getUrl().length() > 0;
			String url = hasUrl ? mCurrentBroadcastElement.getUrl() : "";

			XMLUtils.BroadcastInfoOwner broadcastInfoOwner = XMLUtils.getOwner();
			DialogHandler.UsernameProvider usernameProvider = broadcastInfoOwner != null ? broadcastInfoOwner.getUsernameProvider() : null;
			String username = usernameProvider != null ? usernameProvider.getUsername() : "";

			StringBuilder text = new StringBuilder(getString(R.string.sharing_native_message_part1));

			if (url.length() > 0) {
				text.append(' ').append(getString(
						R.string.sharing_native_message_part2)).append(' ').append(url);
			} else if (username.length() > 0) {
				String encodedusername;
				try {
					encodedusername = URLEncoder.encode(username, "UTF-8");
					text.append(' ').append(getString(
							R.string.sharing_native_message_part2)).append(' ').append(
							SHARING_BASE_URL).append(encodedusername);
				} catch (final UnsupportedEncodingException e) {
				}
			}

			text.append("\n");

			// Adding title if it isn't empty
			final String title = PreferenceManager.getDefaultSharedPreferences(
					this).getString(getString(R.string.title_key), "");
			if (title.length() > 0) {
				text.append(getString(R.string.title_title)).append(": ").append(
						title).append("\n");
			}

			// A plain-text ACTION_SEND shown through a chooser lets the user pick any app that can
			// share text.
			Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text.toString());
			intent.putExtra(Intent.EXTRA_SUBJECT
					, getString(R.string.sharing_native_message_title));

			startActivity(
					Intent.createChooser(intent,
							getString(
									R.string.sharing_list_native_header)));
	}


	/**
	 * Each row uses the sharing_data layout. ArrayAdapter fills sharing_label_textview with the
	 * item's toString(), and getView adds the description, checkbox, group icon and disabled
	 * styling.
	 */
	private final class InfoElementArrayAdapter extends ArrayAdapter<InfoElement> {
		
		public InfoElementArrayAdapter(Context context) {
			super(context, R.layout.sharing_data,
					R.id.sharing_label_textview);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		  View sharingdataView = super.getView(position, convertView, parent);
		  
		  InfoElement item = getItem(position);
		  
		  TextView labelView = (TextView) sharingdataView.findViewById(R.id.sharing_label_textview);
		  TextView descriptionView = (TextView) sharingdataView.findViewById(R.id.sharing_description_textview);
		  CheckBox checkbox = (CheckBox) sharingdataView.findViewById(R.id.sharing_checked_checkbox);
		  ImageView groupImage = (ImageView) sharingdataView.findViewById(R.id.sharing_group_imageview);

		  labelView.setTextColor(getColor(android.R.color.primary_text_dark));
		  descriptionView.setTextColor(getColor(android.R.color.secondary_text_dark));
		  
		  // Defaults
		  checkbox.setVisibility(View.GONE);
		  groupImage.setVisibility(View.GONE);
		  sharingdataView.setEnabled(true);
		  
		  if (item.is(TargetElement.ELEMENT)) {
			  
			  TargetElement target = (TargetElement) item;
			  
			  if (target.isDisabled()) {
				  labelView.setTextColor(getColor(R.color.disabled_target_color));
				  descriptionView.setTextColor(getColor(R.color.disabled_target_color));
				  sharingdataView.setEnabled(false);
			  }
			  
			  if (target.isType(TargetElement.TYPE_CHECK)) {
				  
				  checkbox.setVisibility(View.VISIBLE);
				  checkbox.setChecked(target.isChecked());
			  }
			  
			  descriptionView.setText(target.getDescription());
			  
		  } else if (item.is(GroupElement.ELEMENT)) {
			  
			  GroupElement group = (GroupElement) item;
			  
			  groupImage.setVisibility(View.VISIBLE);
			  
			  if (group.isDisabled()) {
				  labelView.setTextColor(getColor(R.color.disabled_target_color));
				  descriptionView.setTextColor(getColor(R.color.disabled_target_color));
				  sharingdataView.setEnabled(false);
			  }
			  
			  descriptionView.setText(group.getDescription());
			  
		  } else {
			  // Any item that is neither a target nor a group shows as a blank, disabled row.
			  labelView.setText("");
			  descriptionView.setText("");
			  sharingdataView.setEnabled(false);
			  Log.w(LOGTAG,"generating empty view for unknown item");
		  }
		  
		  return sharingdataView;
		}
		
		private int getColor(int id) {
			return SharingActivity.this.getResources().getColor(id);
		}

	}

}
