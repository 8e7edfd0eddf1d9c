package com.ralvavan.dp.template.zavereader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.reader.ReaderFactoryTask;
import com.ralvavan.dp.template.zavereader.activities.ZaveReaderActivity;
import com.ralvavan.dp.template.zavereader.issue.IssueZReader;
import com.ralvavan.dp.template.zavereader.widget.ProgressionTaskView;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.grupoasis.cevaturquia.R;

import java.io.File;

/**
 * Controller to manage the view ProgressionTaskView. Controller is an invisible class for the final user, he sets only the {@link ProgressionTaskView}.<br>
 * Then To lunch this controller we use the methods {@link #bindAllResources()} and {@link #unbindAllResources()}.
 * 
 */
public class ZaveReaderController implements ZaveDownloadManager.ZaveDownloadListener, OnConnectionEstablishedListener, OnIssueAddedListener, SourceIssueListener,
		DialogUtils.SimpleQuestionListener, View.OnClickListener, OnConnectionHelperInitializedListener, DemoListener {

	/** "ActionDownloadNewVersion" * */
	private static final String ACTION_DOWNLOAD_NEW_VERSION = "ActionDownloadNewVersion";

	/** "ActionError" * */
	private static final String ACTION_ERROR = "ActionError";

	private static final String ACTION_CANCEL_DOWNLOAD = "ActionCancelDownload";
	
	/** "ActionDemoEnable" * */
	private static final String ACTION_DEMO_ENABLE = "ActionDemoEnable";

	private ProgressionTaskView _progressionLayout;

	/** Zave Managing **/
	private ZaveDownloadManager _zaveDownloadManager;

	/** preference **/
	private ZaveReaderPreferences _zaveReaderPreference;

	/** context **/
	private Context _context;

	/** *AVEData events **/
	private AVEDataListener _aveDataListener;

	/** Issue **/
	private IssueZReader _issueAdded;

	/** connection **/
	private ConnectionHelper _connectionHelper;

	/**
	 * Constructor to initialize the {@link ZaveReaderController} by a {@link ProgressionTaskView} and an interface.
	 * 
	 * @param progressionLayout
	 * @param aveDataListener
	 */
	public ZaveReaderController(ProgressionTaskView progressionLayout, AVEDataListener aveDataListener) {
		// resources
		this._aveDataListener = aveDataListener;
		// The controller must be attached to the view before its context is read, as the view
		// forwards clicks here.
		this._progressionLayout = progressionLayout;
		this._progressionLayout.setController(this);
		this._context = _progressionLayout.getContext();

		_zaveReaderPreference = new ZaveReaderPreferences(_context.getApplicationContext());

		// Initialize the current issue added
		String issueID = _context.getString(R.string.afdptzr_public_issue_id);
		String hashIssueAdded = _zaveReaderPreference.getHash();
		String urlIssueAdded = "";
		String kindIssueAdded = "DEFAULT";
		_issueAdded = new IssueZReader(issueID, hashIssueAdded, urlIssueAdded, kindIssueAdded);

		// Manager for notification
		Intent mainIntent = new Intent(_context, ZaveReaderActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The manager is a shared instance, so the notification view set here replaces any set by
		// an earlier controller.
		_zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
		_zaveDownloadManager.setTasksManagerNotifView(new TasksManagerNotifView(_context, android.R.drawable.stat_sys_download,
				_context.getString(R.string.afdptzr_notif_persistent_ticker), _context.getString(R.string.afdptzr_notif_persistent_title),
				mainIntent));

		// Called again here because the controller can be created before the application paths
		// were resolved.
		ZaveReaderApplication.initializeConstants(_context);

		// Initialize the connection helper
		_connectionHelper = ConnectionHelper.getInstance(_context);
		_connectionHelper.setDemoListener(this);

		// If the helper is already initialized its callback may never fire, so the connect
		// sequence is started directly.
		if (!_connectionHelper.isInitialized()) {
			_connectionHelper.setOnConnectionHelperInitializedListener(this);
		} else {
			onConnectionHelperInitialized(true);
		}

	}

	/**
	 * Bind all resources after creation of {@link ZaveReaderController}
	 */
	public void bindAllResources() {
		this._progressionLayout.bindAllResources();
		this._zaveDownloadManager.addListener(this);
	}

	/**
	 * Unbind all used elements of {@link ZaveReaderController}.
	 */
	public void unbindAllResources() {
		this._progressionLayout.unbindAllResources();
	}

	/**
	 * Register listeners for the broadcast. Currently does nothing.
	 */
	public void registerBroadcasts() {
	}

	/**
	 * Unregister listeners for the broadcast. Currently does nothing.
	 */
	public void unregisterBroadcasts() {
	}

	@Override
	public void onDemoEnabled() {
		showDemoDialog();
	}

	@Override
	public void onConnectionHelperInitialized(boolean isInitialized) {
		if (isInitialized) {
			sendConnectRequest();
		} else {
			showErrorDialog(_context.getString(R.string.afdptzr_error_internet));
		}
	}

	/**
	 * Send the connection request.
	 */
	protected void sendConnectRequest() {
		// Connection requires both network access and mounted external storage, since the
		// downloaded data is written under the external cache directory.
		if (Internet.checkInternetConnection(_context)) {
			// Check that the external storage is mounted
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				_connectionHelper.connect(this);
			} else {
				showErrorDialogOrResumeCheck(_context.getString(R.string.afdptzr_error_sdcard));
			}
		} else {
			showErrorDialogOrResumeCheck(_context.getString(R.string.afdptzr_error_internet));
		}
	}

	/**
	 * call after a connection
	 */
	@Override
	public void onConnectionEtablished(ConnectionError error) {
		// An already-existing session counts as connected, so a repeated launch does not fail at
		// this step.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError || error.getType() == ConnectionError.ConnectionErrorType.SessionExistError) {
			// Connected: add the free issue to the current account
			_connectionHelper.addFreeIssueToCurrentAccount(_issueAdded.getId(), this);
		} else {
			// The connection is failed
			showErrorDialogOrResumeCheck(error.getMessage());
		}
	}

	@Override
	public void onIssueAdded(String issueId, ConnectionError error, String requestId) {
		// Operation succeed
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
			// Always requests the "MULTI_PART" source; the kind actually returned decides the
			// download type later.
			_connectionHelper.getSourceForIssue(issueId, "MULTI_PART", null, this);
		}
		// Operation failed
		else {
			// The add failed
			showErrorDialogOrResumeCheck(error.getMessage());
		}
	}

	@Override
	public void onIssueSourceFinished(String issueId, String source, final String hashUBIH, final String kind, ConnectionError error) {
		// Operation succeed
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
			_issueAdded.setHash(hashUBIH);
			_issueAdded.setUrl(source);
			_issueAdded.setKind(kind);

			// An empty stored hash means nothing was ever committed, so this is treated as the
			// first download.
			final String lastHash = _zaveReaderPreference.getHash();
			if (lastHash.length() > 0) {
				// Same ubih
				if (lastHash.equals(hashUBIH)) {
					// First part already downloaded, just init the view
					if (_zaveDownloadManager.isFirstPartDownloaded(issueId)) {
						// The first part is already on disk, so the progress UI is removed and
						// reading starts without a new download.
						_progressionLayout.removeDownloadLayout();
						String path = _zaveDownloadManager.getFinalDestPath(issueId);
						performCompletedAVEData(path, issueId, hashUBIH);
					} else {
						// Else just keep downloading
						downloadZave(hashUBIH, source);
					}

				} else {
					// New ubih and data.zave is the old
					if (_zaveDownloadManager.isDownloaded(issueId)) {
						// With a new hash and a finished old download nothing starts until the
						// user answers; an unfinished old download is replaced by the new version.
						showDownloadAVEVersionDialog();
					} else {
						dialogResponse(true, ACTION_DOWNLOAD_NEW_VERSION);
					}
				}
			}
			// first download ever
			else {
				// The hash is committed before the download starts, so a later launch with the
				// same hash resumes instead of restarting.
				_zaveReaderPreference.commitHash(hashUBIH);
				downloadZave(hashUBIH, source);
			}
		}
		// Operation failed
		else {
			// The source request failed
			showErrorDialogOrResumeCheck(error.getMessage());
		}
	}

	/**
	 * Resume the download if a hash is known, otherwise show a dialog with the error message.
	 * 
	 * @param error
	 */
	public void showErrorDialogOrResumeCheck(String error) {

		// A non-empty hash means a source was already resolved or stored, so errors fall back to
		// downloading with it instead of stopping the user.
		if (_issueAdded.getHash().length() > 0) {
			downloadZave(_issueAdded.getHash(), _issueAdded.getUrl());
		} else {
			showErrorDialog(error);
		}
	}

	/**
	 * Download the ave.
	 * 
	 * @param hash
	 * @param aveUrl
	 */
	public void downloadZave(String hash, String aveUrl) {
		// The download and the reader opened after it use the given hash and URL.
		_issueAdded.setHash(hash);
		_issueAdded.setUrl(aveUrl);

		ZaveDownloadManager.ZaveType zaveType = ZaveDownloadManager.ZaveType.SINGLEPART;
		// Any kind other than "MULTI_PART", including null, is downloaded as a single part.
		if (_issueAdded.getKind() != null && _issueAdded.getKind().equalsIgnoreCase("MULTI_PART")) {
			zaveType = ZaveDownloadManager.ZaveType.MULTIPART;
		}

		Intent mainIntent = new Intent(_context, ZaveReaderActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TaskInfo info = new TaskInfo(R.drawable.afdptzr_ic_launcher, null, null, mainIntent, null, null,

		/* persistent notification */
		_context.getString(R.string.afdptzr_notif_persistent_title), _context.getString(R.string.afdptzr_public_app_name),

		// success
				_context.getString(R.string.afdptzr_public_app_name),

				// success content text
				_context.getString(R.string.afdptzr_notif_success_txt),

				// failed
				_context.getString(R.string.afdptzr_public_app_name),

				// failed content text
				_context.getString(R.string.afdptzr_notif_failed_txt),

				// exception
				_context.getString(R.string.afdptzr_public_app_name),

				// failed content text
				_context.getString(R.string.afdptzr_notif_failed_txt));

		String zaveIssuePath = _zaveDownloadManager.getFinalDestPath(_issueAdded.getId());
		Task<?, ?, ?> resolveDocType = new ReaderFactoryTask(_context, zaveIssuePath, hash, _issueAdded.getId(), info);
		_zaveDownloadManager.getZave(_context, _issueAdded.getId(), _issueAdded.getUrl(), info, zaveType, null, resolveDocType);
		// Set only after getZave has been called, so an exception there leaves the flag false.
		_issueAdded.setDownloadStarted(true);
	}

	/**
	 * Show a dialog to choose to downlaod new version ave.
	 */
	public void showDownloadAVEVersionDialog() {
		DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptzr_dialog_title_warning),
				_context.getString(R.string.afdptzr_dialog_newversion), _context.getString(R.string.afdptzr_dialog_btn_yes),
				_context.getString(R.string.afdptzr_dialog_btn_no), ZaveReaderController.this, ACTION_DOWNLOAD_NEW_VERSION);
	}

	/**
	 * Show a dialog with the error message.
	 */
	public void showErrorDialog(String error) {
		DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_alert, _context.getString(R.string.afdptzr_dialog_title_warning), error,
				_context.getString(R.string.afdptzr_dialog_btn_ok), null, ZaveReaderController.this, ACTION_ERROR);
	}

	/**
	 * Show a dialog to choose to cancel the downloading.
	 */
	public void showCancelDialog() {
		DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptzr_dialog_title_warning),
				_context.getString(R.string.afdptzr_dialog_title_cancel), _context.getString(R.string.afdptzr_dialog_btn_yes),
				_context.getString(R.string.afdptzr_dialog_btn_no), this, ACTION_CANCEL_DOWNLOAD);
	}
	
	/**
	 * Show a dialog for the demo with the message of the DemoEnable error.
	 */
	public void showDemoDialog() {
		String demoMessage = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable).getMessage();
		DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptzr_dialog_title_warning),
				demoMessage, _context.getString(R.string.afdptzr_dialog_btn_yes),
				null, this, ACTION_DEMO_ENABLE);
	}

	/**
	 * Dismissing the new-version question keeps the old version, as No does. Dismissing the error
	 * dialog closes the activity, as OK does. Dismissing any other dialog resumes the download
	 * with whatever hash and URL are stored, which may be empty.
	 */
	@Override
	public void dialogCancelled(Object tag) {
		if (ACTION_DOWNLOAD_NEW_VERSION.equals(tag) || ACTION_ERROR.equals(tag)) {
			dialogResponse(false, tag);
			return;
		}
		downloadZave(_issueAdded.getHash(), _issueAdded.getUrl());
	}

	/**
	 * Async task deleting the old zave and data folder, then restarting the download.
	 * 
	 */
	private class DeleteZaveAsynTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs off the UI thread because deleting the unpacked folder can be slow; the archive is
		 * removed before its extracted data.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Delete zave
			new File(ZaveReaderConstants.PATH_ZIP_AVE).delete();

			// Delete data folder
			FileUtils.deleteDirectory(ZaveReaderConstants.PATH_AVE);

			return null;
		}

		/**
		 * Restarts the download on the UI thread only once both deletions have returned.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Process the ave downloading
			downloadZave(_issueAdded.getHash(), _issueAdded.getUrl());
		}

	};

	@Override
	public void dialogResponse(boolean positive, Object tag) {

		// download new version
		if (tag.equals(ACTION_DOWNLOAD_NEW_VERSION)) {
			// OK
			if (positive) {
				// The new hash is stored before deleting, so if the app stops midway the next
				// launch sees a matching hash and resumes rather than asking again.
				_zaveReaderPreference.commitHash(_issueAdded.getHash());

				// Inform to the user that the old zave will be deleted
				// we use a toast here the user don't have to do an other action
				Toast.makeText(_context, _context.getString(R.string.afdptzr_info_deleting_zave), Toast.LENGTH_SHORT).show();

				// Delete old version: the folder and archive the manager writes, not the values set
				// by ZaveReaderApplication
				ZaveReaderConstants.PATH_AVE = _zaveDownloadManager.getFinalDestPath(_issueAdded.getId());
				ZaveReaderConstants.PATH_ZIP_AVE = ZaveReaderConstants.PATH_AVE + ".zave";
				new DeleteZaveAsynTask().execute();
			}
			// NO: the kept version is opened with the hash it was delivered with
			else {
				downloadZave(_zaveReaderPreference.getHash(), _issueAdded.getUrl());
			}
		}
		// an error happened display an error dialog
		else if (tag.equals(ACTION_ERROR)) {
			performActivityFinish();
		}
		// Cancel the downloading
		else if (tag.equals(ACTION_CANCEL_DOWNLOAD)) {
			if (positive) {
				// Cancel the download
				Task<?, ?, ?> task = _zaveDownloadManager.getTaskFromIssueId(_issueAdded.getId());
				if (task != null) {
					// Cancelling is asynchronous; the activity closes later from onCanceled. With
					// no running task there is nothing to wait for, so it finishes at once.
					task.cancel(false);
				} else {
					performActivityFinish();
				}
			}
		}
		// Demo connection enable
		else if (tag.equals(ACTION_DEMO_ENABLE)) {
			// Nothing to do
		}
	}

	@Override
	public void onFirstPartCompleted(String issueId, boolean hasMultiplePart) {
		String path = _zaveDownloadManager.getFinalDestPath(issueId);
		performCompletedAVEData(path, issueId, _issueAdded.getHash());
	}

	@Override
	public void onProgressChanged(String issueId, int globalProgress, int firstPartProgress) {
		this._issueAdded.setDownloading(true);
		// Only first-part progress below 100 is shown; completion is signalled through
		// onFirstPartCompleted instead.
		if (firstPartProgress < 100) {
			_progressionLayout.setProgress(firstPartProgress);
		}
	}

	/**
	 * The issueId argument is ignored; the listener always receives the id of the issue held by
	 * this controller.
	 */
	public void performCompletedAVEData(String path, String issueId, String androidHash) {
		if (_aveDataListener != null) {
			_aveDataListener.onCompletedAVEData(path, _issueAdded.getId(), androidHash);
		}
	}

	public void performActivityFinish() {
		if (_aveDataListener != null) {
			_aveDataListener.onActivityFinish();
		}
	}

	@Override
	public void onClick(View v) {
		// Compares by reference, so it matches only when the tag is the same interned string
		// literal.
		if (v.getTag() == "ActionDownloadCancel") {
			showCancelDialog();
		}
	}

	/**
	 * Marks the issue as cancelled and no longer downloading before closing, so state read during
	 * finish is consistent.
	 */
	@Override
	public void onCanceled(String isssueId) {
		this._issueAdded.setDownloadCancelling(true);
		this._issueAdded.setDownloadStarted(false);
		this._issueAdded.setDownloading(false);
		performActivityFinish();
	}

	@Override
	public void onCompleted(String issueID) {
		_issueAdded.setDownloaded(true);
		String path = _zaveDownloadManager.getFinalDestPath(issueID);
		performCompletedAVEData(path, issueID, _issueAdded.getHash());
	}

	@Override
	public void onExceptionOccurred(String issueID, Exception ex) {
		performActivityFinish();
	}

	/**
	 * Interface received complete download.
	 */
	public interface AVEDataListener {

		/**
		 * Triggered when the AVE data is ready to be read.
		 * 
		 * @param path
		 * @param issueId
		 * @param androidHash
		 */
		void onCompletedAVEData(String path, String issueId, String androidHash);

		/**
		 * Triggered when the activity will finish
		 */
		void onActivityFinish();
	}
}
