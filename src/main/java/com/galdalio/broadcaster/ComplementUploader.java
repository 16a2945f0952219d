/*
 * Uploads one stored complement, or all of them, one after another, and shows the index, progress,
 * speed and time left. onCreate builds a DialogHandler and an UploadController, then loadAll
 * gathers and sorts the items on a background thread, and startNextUpload walks mComplementList by
 * mIndex. The controller reports back through the Observer callbacks (status, ready, start
 * position, bytes sent, finished, failed). Each finished item is deleted and the next one started,
 * and after the last the activity finishes with RESULT_OK. A failure stores the current item, sets
 * RESULT_UPLOAD_FAILED and shows an alert.
 */
package com.galdalio.broadcaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Worker class to upload all, or only one, complement files.
 */
public final class ComplementUploader extends Activity implements DialogHandler.Observer, UploadController.Observer {

	private static final String LOGTAG = "ComplementUploader";

	/**
	 * Read in onCreate: the basename selects one item, and a true value for this extra adds every
	 * stored item.
	 */
	public static final String INTENT_EXTRA_ALL = "com.galdalio.broadcaster.all";
	public static final String INTENT_EXTRA_BASENAME = "com.galdalio.broadcaster.basename";

	/** Request code ComplementList uses to start uploads and to recognize their result. */
	public static final int UPLOAD_REQUEST_CODE = 1;
	/** Result code for a failed upload; ComplementList shows a toast for it. */
	public static final int RESULT_UPLOAD_FAILED = 2;

	/**
	 * Held in atomics so that onPause and onDestroy can take the controller and the current item
	 * with getAndSet, which makes stop and store run at most once even if both callbacks run.
	 */
	private final AtomicReference<DialogHandler> mDialogHandler = new AtomicReference<DialogHandler>();
	private final AtomicReference<UploadController> mUploadController = new AtomicReference<UploadController>();
	private final AtomicReference<ComplementData> mComplement = new AtomicReference<ComplementData>();
	private TextView mUploadIndexView = null;
	private View mComplementDataView = null;
	private TextView mUploadStatusView = null;
	private ProgressBar mUploadProgressBar = null;
	private TextView mUploadSpeedView = null;
	/**
	 * Filled by the loader thread before startNextUpload first reads it; entries are never removed
	 * while uploading, and mIndex points at the current one.
	 */
	private final List<ComplementData> mComplementList = new LinkedList<ComplementData>();
	private final AtomicInteger mIndex = new AtomicInteger();
	/** bytes sent since the current upload session started */
	private final AtomicLong mSessionBytes = new AtomicLong();
	/** bytes counted as already sent before the current session */
	private final AtomicLong mApproximatedSentBytes = new AtomicLong();
	/** sum bytes in all files (need not be the same as sessionBytes + approximatedSentBytes) */
	private final AtomicLong mTotalBytes = new AtomicLong();
	/** used to calculate upload speed */
	private final AtomicLong mStartTime = new AtomicLong();
	/** used to throttle off too frequent updates  */
	private final AtomicLong mLastSpeedUpdateTime = new AtomicLong();
	/** for speed string */
	private final StringBuilder mStringBuilder = new StringBuilder();
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.complement_uploader);
        mUploadIndexView = (TextView) findViewById(R.id.complement_uploader_index_textview);
        mComplementDataView = findViewById(R.id.complement_data_view);
        mUploadStatusView = (TextView) findViewById(R.id.complement_uploader_status_textview);
        mUploadProgressBar = (ProgressBar) findViewById(R.id.complement_uploader_progressbar);
        mUploadSpeedView = (TextView) findViewById(R.id.complement_uploader_speed_textview);
        final DialogHandler dialogHandler = new DialogHandler(this, new SettingsReader(this));
		final UploadController uploadController = new UploadController(this, dialogHandler);
		uploadController.setObserver(this);
		mDialogHandler.set(dialogHandler);
        mUploadController.set(uploadController);
        Intent intent = getIntent();
        final String basename = intent.getStringExtra(INTENT_EXTRA_BASENAME);
        final boolean all = intent.getBooleanExtra(INTENT_EXTRA_ALL, false);
        loadAll(basename, all);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// When finishing, the controller is stopped and the current item is stored so its count of
    	// uploaded bytes is kept for a later resume.
    	if (isFinishing()) {
	    	setPersistent(false);
	    	final UploadController uploadController = mUploadController.getAndSet(null);
	    	if (uploadController != null) {
	    		uploadController.stop();
    	    }
    		final ComplementData complement = mComplement.getAndSet(null);
			if (complement != null) {
				complement.store();
		    }
		} else {
			setPersistent(true);
		}
	}
    
    @Override
    protected void onDestroy() {
    	// Same teardown as in onPause; whichever runs first does the work, and the other finds
    	// null.
    	final UploadController uploadController = mUploadController.getAndSet(null);
    	if (uploadController != null) {
    		uploadController.stop();
	    }
		final ComplementData complement = mComplement.getAndSet(null);
		if (complement != null) {
			complement.store();
	    }
		mComplementList.clear();
		// With the handler cleared, onCreateDialog falls back to the platform implementation.
		mDialogHandler.set(null);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final DialogHandler dialogHandler = mDialogHandler.get();
        final Dialog dialog = (dialogHandler != null) ? dialogHandler.createDialog(id, this) : null;
		return (dialog != null) ? dialog: super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		final DialogHandler dialogHandler = mDialogHandler.get();
        final UploadController uploadController = mUploadController.get();
		if (dialogHandler != null && uploadController != null) {
			dialogHandler.prepareDialog(id, dialog, uploadController);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Only logs, leaving the running upload and the views untouched.
		Log.i(LOGTAG, "keyboard or orientation configuration changed, ignoring.");
	}

	/**
	 * Collects the complements to upload in a background thread and starts the first upload.
	 */
	private void loadAll(final String basename, final boolean all) {
		new Thread(new Runnable() {
			@Override
			public void run() {				
				// Counters are reset here, on the loader thread, before the list is rebuilt.
				mIndex.set(0);
				mComplementList.clear();				
				mApproximatedSentBytes.set(0L);
				mTotalBytes.set(0L);
				String thisUsername = null;
				// The named item is added first, and its username becomes the preferred user when
				// sorting.
				if(basename != null) {
					final ComplementData complement = ComplementUtils.getComplementData(ComplementUploader.this, basename);
					thisUsername = complement.getUsername();
					mComplementList.add(complement);					
					mTotalBytes.addAndGet(complement.getSize());
					// Bytes sent in earlier sessions count as done, so progress starts where those
					// uploads stopped.
					mApproximatedSentBytes.addAndGet(complement.getUploadedBytes());
				}
				if (all) {
					for (final ComplementData complement : ComplementUtils.getComplementList(ComplementUploader.this)) {
						// Skips the named item so it is not added a second time.
						if(basename == null || !basename.equals(complement.getBasename())) {
							mComplementList.add(complement);
							mTotalBytes.addAndGet(complement.getSize());
							mApproximatedSentBytes.addAndGet(complement.getUploadedBytes());
						}
					}						
				}
				// Items of thisUsername come first, then the rest by username: with thisUsername
				// "b" and users a, b, c the order is b, a, c. With no basename it is alphabetical,
				// and because the sort is stable, items with equal usernames keep their loaded
				// order.
				Collections.sort(mComplementList, new ComplementComparator(thisUsername));
				startNextUpload();
			}

		}, "ComplementLoaderThread").start();
	}

	private void startNextUpload() {
		final int index = mIndex.get();
		final int size = mComplementList.size();
		// Past the last item, or with an empty list at once, the run ends with RESULT_OK.
		if (index >= size) {			
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			final ComplementData complement = mComplementList.get(index); 
			mComplement.set(complement);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The index shows only when there are several items, e.g. "2 / 5" for index 1
					// of 5.
					if (size > 1 && mUploadIndexView != null) {
						mUploadIndexView.setText((index+1) + " / " + size);													
						mUploadIndexView.setVisibility(View.VISIBLE);
					}
					ComplementUtils.initComplementDataView(mComplementDataView, complement);
				}
			});

			final UploadController uploadController = mUploadController.get();
			if (uploadController != null) {
				// An open connection is reused; otherwise the controller connects as the item's
				// user, and onReadyForUploadStart starts the upload once it is ready.
				if (uploadController.isConnectionReady()) {
					uploadController.startUpload(complement);
				} else {
					uploadController.startConnecting(complement.getUsername());
				}
			}		
		}
	}

    @Override
    public void onCredentials(final String username, final String password) {
    	final UploadController uploadController = mUploadController.get();
    	if (uploadController != null) {
        	uploadController.respondToChallenge(username, password);
    	}
    }

	@Override
	public void onResult(final int dialogId, final int which) {
		final UploadController uploadController = mUploadController.get();
		switch (dialogId) {
			case DialogHandler.LOGIN_DIALOG:
			case 2:
			case 10:
				// For the login dialog and dialogs 2 and 10, any answer other than positive aborts
				// the connection.
				if (which != Dialog.BUTTON_POSITIVE && uploadController != null) {
					uploadController.abortConnection();
				}
				break;
		}
	}

	@Override
	public void onConnectionStatusChange(final int textRes, final int colorRes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUploadStatusView != null) {
					mUploadStatusView.setText(textRes);
					mUploadStatusView.setTextColor(getResources().getColor(colorRes));
				}
			}
		});
	}
	
	@Override
	public void onReadyForUploadStart() {
		// Timers restart so that the speed is measured per session.
		final long time = SystemClock.uptimeMillis();
		mLastSpeedUpdateTime.set(time);
		mStartTime.set(time);
		// The last session's bytes fold into the approximated count, so the progress sum is
		// unchanged while mSessionBytes restarts: 1000 approximated plus 300 in the session
		// becomes 1300 and 0.
		mApproximatedSentBytes.addAndGet(mSessionBytes.getAndSet(0L));		
		final ComplementData complement = mComplement.get();
		final UploadController uploadController = mUploadController.get();
		final DialogHandler dialogHandler = mDialogHandler.get();
		// Without a current item or a controller there is nothing to upload, so only an alert is
		// shown.
		if (complement == null || uploadController == null) {
			if (dialogHandler != null) {
				dialogHandler.showAlertDialog(R.string.upload_failed, R.string.complement_not_found);
			}
		} else {
			uploadController.startUpload(complement);
        }
	}
	
	@Override
	public void onUploadFinished() {
		// getAndSet makes the item no longer current, so onPause or onDestroy will not store it
		// after it is deleted.
		final ComplementData complement = mComplement.getAndSet(null);
		if (complement != null) {
			complement.delete();
        }
		mIndex.incrementAndGet();		
		startNextUpload();
	}
	
	@Override
	public void onUploadFailed(final int errorRes) {
		final ComplementData complement = mComplement.get(); 
		final UploadController uploadController = mUploadController.get();
		final DialogHandler dialogHandler = mDialogHandler.get();
		// On a username mismatch, reconnects as the item's user and retries instead of failing.
		if (errorRes == R.string.complement_username_mismatch && complement != null && uploadController != null) {
			uploadController.startConnecting(complement.getUsername());
		} else {
			// Any other error ends the run: the item is stored to keep its resume point, and no
			// next upload is started.
			mComplement.set(null);
			setResult(RESULT_UPLOAD_FAILED);
	    	if (complement != null) {
			    complement.store();
	    	}
	    	if (dialogHandler != null) {
	    		if (errorRes == R.string.upload_rejected_title) {
	    			dialogHandler.showAlertDialog(errorRes, R.string.upload_rejected_message);
	    		} else {
	    			dialogHandler.showAlertDialog(R.string.upload_failed, errorRes);
	    		}
	    	}
		}
	}
	
	@Override
	public void onStartPos(long pos) {
		final ComplementData complement = mComplement.get();
		if (complement != null) {
			// Corrects the estimate by the gap between the controller's start position and the
			// locally counted bytes: 400 counted and a start at 500 adds 100, while a start at 0
			// subtracts 400.
			final long counted = pos - complement.getUploadedBytes();
			mApproximatedSentBytes.addAndGet(counted);
		}
	}

	@Override
	public void onSentComplementBytes(final int count) {

		final long sent = mSessionBytes.addAndGet(count);
		final long total = mTotalBytes.get();
		final long approximated = mApproximatedSentBytes.get();

		{ // store resume data
			final ComplementData complement = mComplement.get();
			if (complement != null) {
				// Keeps the item's own byte count current so that store saves the right resume
				// point.
				complement.incrementUploadedBytes(count);
			}
		}

		{ // update progress
			final ProgressBar progressBar = mUploadProgressBar;
			if (progressBar != null) {
				final int max = progressBar.getMax();
				if (total > 0) {
					// Clamped to 0..max because the approximated count is an estimate: with max
					// 100, total 2000, 500 sent and 300 approximated, progress is 800 * 100 / 2000
					// = 40.
					final int progress = (int) Math.min(Math.max((sent + approximated) * max / total, 0), max);
					progressBar.setProgress(progress);
				} else { 
					// A total of 0 would divide by zero, so the bar is shown full instead.
					progressBar.setProgress(max);
				}
			}
		}

		if (mUploadSpeedView != null) { // show speed
			final long time = SystemClock.uptimeMillis();
			final long ms = time - mStartTime.get();
			// Speed is shown only after 3 s of the session and at most once per second.
			if (ms >= 3000 && time - mLastSpeedUpdateTime.get() >= 1000) {
				mLastSpeedUpdateTime.set(time);
				// Bytes per second in this session: 600000 bytes over 4000 ms gives 150000.
				final long speed = sent * 1000 / ms;
				mStringBuilder.delete(0, mStringBuilder.length());
				if (speed > 0) {
					mStringBuilder.append(Formatter.formatFileSize(this, speed)).append('/').append(getString(R.string.short_second));
					// With total 2000000, 800000 done and a speed of 150000, integer division
					// gives 8 s; a value of 0 or less shows no time left.
					final long secondsLeft = (total - (approximated + sent)) / speed;
					if (secondsLeft > 0) {
						mStringBuilder.append(". ").append(getString(R.string.estimated_time_left))
							.append(": ").append(DateUtils.formatElapsedTime(secondsLeft));
					}
				}
				// The string is built on the calling thread and only the setText call is posted to
				// the UI thread.
				final String output = mStringBuilder.toString();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mUploadSpeedView != null) {
							mUploadSpeedView.setText(output);
						}
					}
				});
			}
		}
	}

    private static class ComplementComparator implements Comparator<ComplementData> {
    	
    	private final String mUsername;
    	
    	ComplementComparator(final String username) {
    		mUsername = username;
    	}

		@Override
		public int compare(final ComplementData cd1, final ComplementData cd2) {
        	// A null element counts as an empty username.
        	final String u1 = cd1 != null ? cd1.getUsername() : "";
        	final String u2 = cd2 != null ? cd2.getUsername() : "";
        	// Equal usernames tie, the preferred username sorts first, and all other usernames
        	// compare by String order.
        	return 
        			u1.equals(u2) ? 0 : 
        			(mUsername != null && mUsername.equals(u1)) ? -1 : 
        			(mUsername != null && mUsername.equals(u2)) ? +1 :
        			u1.compareTo(u2);
		}
    }
}
