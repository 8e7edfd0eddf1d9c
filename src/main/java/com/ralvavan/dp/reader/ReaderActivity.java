package com.ralvavan.dp.reader;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvavan.AFDebugTools.AFAveErrorReporter;
import com.ralvavan.AFDebugTools.HierarchyViewerServer;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.ZaveDownloadManager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.matriceview.ActivityExtraReference;
import com.ralvavan.dp.reader.gui.browsebar.matriceview.MatriceViewActivity;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.parser.AVEDocumentParserFactory;
import com.ralvavan.dp.reader.persistance.MetaDataPersistance;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.dp.reader.reflow.ReflowManager;
import com.ralvavan.dp.reader.reflow.ReflowWebViewActivity;
import com.ralvavan.dp.reader.widget.HelpPopupView;
import com.ralvavan.dp.reader.widget.SettingsPopupView;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderActivity extends Activity implements EventWellLayout.GlobalGestureListener, AVEDocumentController.OnAVEDocumentParsedListener,
		OnCatchEventWellListener, BrowseBar.BrowseBarListener, OnPageChangeListener, LayoutContainer.OnPageSizeListener, MenuBar.MenuBarListener,
		DialogUtils.SimpleQuestionListener, StackBar.OnClickStackBarListener, CheckHashAsyncTask.OnHashCheckedListener, MenuBar.CreateMenuItemListener {
	
	static {
		// The native library is loaded when the class is first initialized, before any instance
		// exists.
		System.loadLibrary("nativeInterface");
	}

	/**
	 * Fatal error codes broadcast by the reader when we land on an error dialog
	 */
	public static final int RESULT_CODE_ISSUEID_MISSING = 11;
	public static final int RESULT_CODE_PATH_MISSING = 12;
	public static final int RESULT_CODE_CANT_VALID_HASH = 13;
	public static final int RESULT_CODE_CANT_PARSE_DOCUMENT = 14;
	public static final int RESULT_CODE_CANT_FIND_DOCUMENT = 15;

	private static final String LOG_TAG = "ReaderActivity";

    /**
     * The listeners are static, so they outlive activity instances. A copy-on-write list lets
     * listeners unregister themselves while a notification is being iterated.
     */
    private static CopyOnWriteArrayList<OnReaderStateListener> _onReaderStateListener = new CopyOnWriteArrayList<ReaderActivity.OnReaderStateListener>();

	/**
	 * Action Code for the dialog when we catch a fatal error. This allows us to dissociate to
	 * dialog and the activity result when we call {@link #showFatalErrorDialog(String)}
	 */
	private static final String ACTION_DIALOG_ERROR = "ActionDialogError";

	/**
	 * Mandatory extra (String) Extra to pass to the reader to open a document located at a local
	 * path.
	 */
	public static final String EXTRA_DOCUMENT_PATH = "ExtraDocumentPath";

	/**
	 * Mandatory extra (String) Extra to pass to the reader to be able to check the document
	 * integrity using the given issue id
	 */
	public static final String EXTRA_ISSUE_ID = "ExtraIssueID";

	/**
	 * Extra holding the issue id of the document when the hash check fails.
	 */
	public static final String EXTRA_RESULT_ISSUE_ID = "ExtraResIssueID";

	/**
	 * Optionnal extra (String) Extra to pass to the reader to pass to it an hash to check the
	 * integrity of the document pointed by the document path. The hash computed by the reader must
	 * match this hash to open the document.
	 */
	public static final String EXTRA_ANDROID_HASH = "ExtraAndroidHash";

	public static final String EXTRA_OPTION_RICHTEXT_SCROLLBAR_ALWAYS_VISIBLE = "ExtraOptionRichTextScrollBarAlwaysVisible";
	public static final String EXTRA_OPTION_FIT_IN_BEST_LAYOUT = "ExtraOptionFitInBestLayout";
	public static final String EXTRA_OPTION_LOADING = "ExtraOptionLoading";
	public static final String EXTRA_OPTION_HELP = "ExtraOptionHelp";
	public static final String EXTRA_OPTION_PREVIOUSDOC = "ExtraOptionPreviousDoc";
    public static final String EXTRA_OPTION_REFLOW = "ExtraOptionReflowOuestFrance";

    /**
     * This extra is used to display or not a sublayout's scrollbars. In the same way, look at {@link ReaderActivity#EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ALWAYS_VISIBLE}
     */
    public static final String EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ENABLE = "ExtraOptionSubLayoutScrollBarEnable";

    /**
     * This extra is used to always display the sublayout's scrollbars.
     */
    public static final String EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ALWAYS_VISIBLE = "ExtraOptionSubLayoutScrollBarAlwaysVisible";

    /**
     * Pass this option to the intent to choose the GUI to display.
     */
    public static final String EXTRA_OPTION_GUI = "ExtraOptionGui";

	public static final int REQUEST_CODE_FILE_PICKER = 4815;
	public static final int REQUEST_CODE_MATRICE_VIEW = 4816;

	public static final String EXTRA_OPTION_ALLOWS_PINCH_TO_ZOOM = "ExtraOptionAlloxsPinchToZoom";

	public static final String EXTRA_OPTION_DISPLAY_GLASSPAN = "ExtraOptionDisplayGlassPan";

	/**
	 * Enable (or let disable) the log of the reader.
	 */
	public static final String EXTRA_OPTION_LOG_ENABLE = "ExtraOptionLogEnable";

	/**
	 * Establish the file to use to write the various logs produces by the reader
	 */
	public static final String EXTRA_OPTION_LOG_FILE_NAME = "ExtraOptionLogFile";

	public static final String EXTRA_OPTION_DISPLAY_LOADING_ERRORS = "ExtraOptionDisplayloadingErrors";

	// Intent extra holding the location to open
	public static final String EXTRA_GO_TO_LOCATION = "readerLocation";

	protected String _extraDocumentPath;
	private String _extraIssueID;
	private String _extraAndroidHash;

	/**
	 * Contains Location extra. It is null if there is no location to go to at the opening.
	 */
	private ReaderLocation _extraBeginAtLocation;

	/**
	 * Previous documents to go back to when the back key is pressed.
	 */
	private static Stack<String> _docStack = new Stack<String>();

	/**
	 * True while the reader is able to receive request by API. False else. We wait for the
	 * initialization of the mecanism of scale and position.
	 */
	private boolean _isReadyReader;

	/**
	 * Comparing to the screen with, the width of the screen in portait mode
	 */
	public static int PORTRAIT_SCREEN_WIDTH = 0;

	/**
	 * Comparing to the screen with, the height of the screen in portrait mode
	 */
	public static int PORTRAIT_SCREEN_HEIGHT = 0;

	private AVEDocumentController _documentController;
	private List<Reader> _readers;
	private ReaderView _readerView;
	private AVEDocument _aveDocument;

	private BookmarkController _bookmarkController;
	private StatController _statController;
	private ZaveDownloadManager _zaveDownloadManager;
	private ReaderPersistance _readerPersistance;

	/**
	 * Guided navigation controller
	 */
	private GuidedNavigationController _readerGuidedNavigation;

	private ReaderGlobalListener _readerGlobalListeners;

	/**
	 * Initial flag to know if it has to right to set portrait or landscape screen size
	 */
	private boolean _isInitializedScreenSize;

	private View _loading;
	private FrameLayout _rootLayout;
	private LinearLayout _readerViewLayout;
	private FrameLayout _barLayout;
	private ReaderBarManager _readerBarManager;

	/** Popup of reader activity */
	private SettingsPopupView _settingsPopup;
	private StackBar _stackBar;
	private HelpPopupView _helpPopupView;

	private int _readingMode;
	private boolean _isScaleGesture;
	private boolean _isOriginalSize;
	private boolean _isBrowserBarShowed;
	private boolean _isReflowToPDFZoomedEnabled;
	private boolean _isMenuBarButtonEnabled;
	private boolean _isChainedSceneUsed;
	private String _articleTitle = "";
	private ReflowManager _reflowManager;
	private ReflowController _reflowController;

	private DisplayStateType _browserBarStateType = DisplayStateType.REMOVED;

	/**
	 * The location associated to the event well that caught the gesture begin event
	 */
	private Constants.Point _currentPoint;
	/**
	 * The currently active page
	 */
	private LayoutContainer _currentLayoutContainer;

	private Handler _handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_handler = SafeHandler.getInstance().createHandler();

		// Initialize all the configuration listener of the reader
		_readerGlobalListeners = new ReaderGlobalListener();
		_bookmarkController = null;
		_readerPersistance = null;
		_statController = null;

		// Nuke the reader
		resetReader();
		
		// Init the intent and the UI
		initReader(getIntent());
	}

	/**
	 * Nuke everything and reset the reader to brand new
	 */
	private void resetReader() {
		// Reset MetaDataPersistence
		MetaDataPersistance.release();
		InputStreamFactory.release();
		
		// Destroy the current reader view
		if (_readerView != null) {
			_readerView.onDestroy();
		}

		// Reset local variables
		_extraDocumentPath = null;
		_extraIssueID = null;
		_extraAndroidHash = null;
		_isLoadingViewBeingRemoved = false;
		// Reset the reader state
		setIsReadyReader(false);
		_isInitializedScreenSize = false;

		// Release all singletons to start from brand new
		AVEDocumentParserFactory.releaseInstance();
		
		StatController.releaseInstance();
		BookmarkController.releaseInstance();
		ReadingMotionNavigator.releaseInstance();
	}
	
	private void setIsReadyReader(boolean isReader) {
		_isReadyReader = isReader;
		if (_isReadyReader){
			performOnReaderReadyListener();
		}
	}

	public StatController getStatController() {
		return _statController;
	}

    public static void addOnReaderStateListener(OnReaderStateListener l) {
        if (_onReaderStateListener != null && !_onReaderStateListener.contains(l)) {
            _onReaderStateListener.add(l);
        }
    }

    public static void removeOnReaderStateListener(OnReaderStateListener l) {
        if (_onReaderStateListener != null && _onReaderStateListener.contains(l)) {
            _onReaderStateListener.remove(l);
        }
    }

	public void performOnReaderReadyListener() {
        for (OnReaderStateListener l : _onReaderStateListener){
			l.onReaderReady(this);
		}
	}

    public void performOnReaderBuildingUI() {
        for (OnReaderStateListener l : _onReaderStateListener){
            l.onReaderBuildingUI(this);
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intent open, reset the reader and start the new doc
		resetReader();
		
		initReader(intent);
	}

	/**
	 * Initialized the reader with the extra passed in the intent
	 * 
	 * @param intent
	 */
	private void initReader(Intent intent) {
		// Collecting status
		if (intent != null && intent.getExtras() != null) {
			_extraDocumentPath = intent.getExtras().getString(ReaderActivity.EXTRA_DOCUMENT_PATH);
			_extraIssueID = intent.getExtras().getString(ReaderActivity.EXTRA_ISSUE_ID);
			_extraAndroidHash = intent.getExtras().getString(ReaderActivity.EXTRA_ANDROID_HASH);
			_extraBeginAtLocation = (ReaderLocation) intent.getExtras().getSerializable(EXTRA_GO_TO_LOCATION);

			// Options are read into a process-wide singleton, so later reads through getInstance
			// see the options of the intent opened last.
			ReaderExtraOptions.getInstance().readExtras(intent.getExtras());

			// Depending on the document the Persistor can be initialize with another to save data
			// independently
			Persistor.getInstance(this).initialize(_extraDocumentPath);
			
			// Depending on the document path, MetaDataPersistance is initialized separately
			String key = (String) MetaDataPersistance.getInstance(_extraDocumentPath).getData().get("Key");
			InputStreamFactory.getInstance(_extraDocumentPath, key);
		}

		ReaderEngineConstants.DEBUG_MODE = ReaderExtraOptions.getInstance().isLogEnable();
		String logFileName = ReaderExtraOptions.getInstance().getLogFileName();

		if (ReaderEngineConstants.DEBUG_MODE) {
			AFAveErrorReporter errorReporter = AFAveErrorReporter.getInstance(getApplicationContext(), "DPReader");
			errorReporter.CheckErrorAndSendMail(this);
		}

		// Build the UI
		buildUI();

		if (ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER) {
			HierarchyViewerServer.get(this).addWindow(this);
		}

		// intent is dereferenced here without a null check, unlike the extras read above.
		if (intent.hasExtra(ReaderActivity.EXTRA_OPTION_PREVIOUSDOC)) {
			_docStack.push(intent.getStringExtra(ReaderActivity.EXTRA_OPTION_PREVIOUSDOC));
		}
	}

	protected void buildUI() {
		// Layout before the reader is ready
		MainLayoutInitialization mainLayoutInitialization = new MainLayoutInitialization(this, this);
		LayoutParams paramMain = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainLayoutInitialization.setLayoutParams(paramMain);
		mainLayoutInitialization.setGravity(Gravity.CENTER);
		// Two separate loading views are built. The first is shown during initialization. _loading
		// is kept for the full reader layout, because a view cannot have two parents.
		View loading = buildLoadingView();
		_loading = buildLoadingView();
		if (loading != null) {
			mainLayoutInitialization.addView(loading);
		}
		setContentView(mainLayoutInitialization);
		AFMultiOSWrapper.setSystemUiStatusBarVisible(mainLayoutInitialization, false);
	}

	protected View buildLoadingView() {
		View loading;
		// -1 means no custom layout was given, and a centred ProgressBar is used instead.
		if (ReaderExtraOptions.getInstance().getLoadingLayout() != -1) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loading = inflater.inflate(ReaderExtraOptions.getInstance().getLoadingLayout(), null);
			loading.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			loading = new ProgressBar(this);
			LayoutParams paramsProgressBar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsProgressBar.gravity = Gravity.CENTER;
			loading.setLayoutParams(paramsProgressBar);
		}
		return loading;
	}

	/**
	 * Initialize the screen size. Given width is the width of the screen returned by the OS, not
	 * the width of the reader.
	 * 
	 * @param width
	 * @param height
	 */
	public void initializeScreenSize(int width, int height) {
		if (_isInitializedScreenSize == false) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				PORTRAIT_SCREEN_HEIGHT = height;
				PORTRAIT_SCREEN_WIDTH = width;
			} else {
				PORTRAIT_SCREEN_WIDTH = height;
				PORTRAIT_SCREEN_HEIGHT = width;
			}

			_isInitializedScreenSize = true;
			// Integrity checks start only after the first screen size is known, so the reader view
			// built afterwards can rely on PORTRAIT_SCREEN_WIDTH and PORTRAIT_SCREEN_HEIGHT.
			checkIntegrety();
		}
	}

	/**
	 * Check the document path and issue id, then check the document hash.
	 */
	public void checkIntegrety() {
		if (_extraDocumentPath != null) {
			File testFile = new File(_extraDocumentPath);
			if (testFile.exists() == true) {
				if (_extraIssueID != null) {
					// The expected hash may be null, because EXTRA_ANDROID_HASH is optional. The
					// task reports back through onHashChecked on this activity.
					new CheckHashAsyncTask(this, this, _extraDocumentPath, _extraIssueID, _extraAndroidHash).execute();
				} else {
					broadcastMessage(RESULT_CODE_ISSUEID_MISSING, getString(R.string.afdpreader_fatal_error_missing_issue_id));
					showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_missing_issue_id));
				}
			} else {
				broadcastMessage(RESULT_CODE_CANT_FIND_DOCUMENT, getString(R.string.afdpreader_fatal_error_cant_find_document));
				showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_cant_find_document));
			}
		} else {
			broadcastMessage(RESULT_CODE_PATH_MISSING, getString(R.string.afdpreader_fatal_error_missing_path));
			showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_missing_path));
		}
	}

	protected void showFatalErrorDialog(String error) {
		if (ReaderExtraOptions.getInstance().displayLoadingErrors()) {
			DialogUtils.showSimpleQuestionDial(this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error), error,
					getString(R.string.afdpreaderengine_dialog_btn_close), null, this, ACTION_DIALOG_ERROR);
		} else {
			finish();
		}
	}

	/**
	 * Send a broadcast with a message id and a message string. This message "tells" something about
	 * the current state of the reader.
	 */
	private void broadcastMessage(int msgID, String message) {
		// The action is namespaced with the host package name. Only receivers for
		// "<package>.intent.action.notification" will get the message.
		Intent notificationIntent = new Intent(getPackageName() + ".intent.action.notification");
		notificationIntent.putExtra("notificationType", "readerNotification");
		notificationIntent.putExtra("notificationId", msgID);
		notificationIntent.putExtra("notificationParameter", message);
		sendBroadcast(notificationIntent);
	}

	@Override
	public void onHashChecked(boolean success) {
		if (success) {
			launchReaderWithPath();
		} else {
			Intent intent = new Intent();
			intent.putExtra(ReaderActivity.EXTRA_RESULT_ISSUE_ID, _extraIssueID);
			broadcastMessage(RESULT_CODE_CANT_VALID_HASH, getString(R.string.afdpreader_fatal_error_invalid_hash));
			showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_invalid_hash));
		}
	}

	private void launchReaderWithPath() {
		// Create the document controller to parse the document in another thread
		_documentController = new AVEDocumentController(this, _extraDocumentPath);

        String guiPath = ReaderExtraOptions.getInstance().getGuiXmlPath();
        if (!StringUtils.isNullOrEmpty(guiPath)) {
            _documentController.setGuiXmlPath(guiPath);
        }

		_documentController.setOnDocumentParsedListener(this);
		_documentController.parseDocumentAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_MATRICE_VIEW) {
			if (data != null && data.getExtras() != null) {
				int indexArticle = data.getExtras().getInt("ArticleID");
				// Matrix view results carry the chosen page's article index under "ArticleID" and
				// its index in that article under "PageIndex".
				_readerView.goToPageInArticle(indexArticle, data.getExtras().getInt("PageIndex"));
			}
		} else if (_readerView.isRequestCodeTargeted(requestCode)) {
			_readerView.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == ReflowWebViewActivity.REQUEST_CODE && resultCode == RESULT_OK) {
			// Get the result of the reflow activity
			if (data != null && data.getExtras() != null) {
				String reflowTargetId = data.getExtras().getString("ExtraTargetId");
				String sceneId = _reflowController.getSceneID(reflowTargetId);
				Map<String, Spread> scenes = _aveDocument.getScenes();
				Spread spread = null;
				if (scenes != null && scenes.containsKey(sceneId)) {
					spread = scenes.get(sceneId);
				}
				if (spread != null) {
					if (_isReflowToPDFZoomedEnabled) {
						_readerView.goToSceneInArticle(sceneId, spread.getArticleIndex(), spread.getReadingMotions());
						_reflowManager.setTitleBarText(_articleTitle);
					} else {
						_currentLayoutContainer.setScale(1.0);
						_readerView.goToPageInArticle(Constants.parseInt(spread.getIndex()), -1, false);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_readerView != null)
			_readerView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reader resumes only once it is ready and focused. onWindowFocusChanged covers the
		// case where focus arrives after onResume.
		if (_isReadyReader && this.hasWindowFocus())
			_readerView.onResume();
		if (ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER) {
			HierarchyViewerServer.get(this).setFocusedWindow(this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && _isReadyReader)
			_readerView.onResume();
	}

	@Override
	protected void onStop() {
		if (_isReadyReader)
			_readerView.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (_readerView != null) {
			_readerView.onDestroy();
		}

		super.onDestroy();
	}

	private boolean _readyToBeDestroyed = false;

	@Override
	public void onBackPressed() {
		// -1 with a null message reports a normal exit, the same as finishReader.
		broadcastMessage(-1, null);
		if (_docStack.isEmpty()) {
			_readyToBeDestroyed = true;
			finish();
            super.onBackPressed();
		} else {
			// Each previous document opens in a fresh ReaderPrivateActivity while this instance
			// finishes.
			String prevDoc = _docStack.pop();
			finish();
			Intent intent = new Intent(this, ReaderPrivateActivity.class);
			intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, prevDoc);
			startActivity(intent);
		}
	}

	/**
	 * Get the current {@link AVEDocumentController} associated to the reader. The Document
	 * Controller is instantiated once the document hash has been checked.
	 * 
	 * @return
	 */
	public AVEDocumentController getDocumentController() {
		return _documentController;
	}

	public ReaderBarManager getReaderBarManager() {
		return _readerBarManager;
	}

	@Override
	public void onAVEDocumentParsed(boolean success, AVEDocument document) {
		if (success) {
			_aveDocument = document;
			if (_aveDocument != null) {
				_aveDocument.setCanZoom(ReaderExtraOptions.getInstance().isAllowedPinchToZoom());
                _aveDocument.setSubLayoutScrollBarsEnable(ReaderExtraOptions.getInstance().isSublayoutScrollBarsEnable());
                _aveDocument.setSubLayoutScrollBarsAlwaysVisible(ReaderExtraOptions.getInstance().isSublayoutScrollBarsAlwaysVisible());
                _aveDocument.setDisplayGlassPan(ReaderExtraOptions.getInstance().displayGlassPan());
                _aveDocument.getReflowSettings().setReadingMode(ReaderExtraOptions.getInstance().isReflowEnable() ? ReflowSettings.REFLOW_MODE : ReflowSettings.GUIDED_NAVIGATION_MODE);
			}
			if (_documentController != null) {
				_readers = _documentController.getReaders();
				initializeReader();
			}
		} else {
			Log.e(LOG_TAG, "AVEDocumentController did fail parsing document.");
			Toast.makeText(this, "Can't load document.", Toast.LENGTH_LONG).show();
			broadcastMessage(RESULT_CODE_CANT_PARSE_DOCUMENT, getString(R.string.afdpreaderengine_cant_read_file));
			finish();
		}
	}

	/**
	 * A document that offers only one layout orientation forces a rotation. In that case the UI
	 * build is deferred until the resulting configuration change arrives. Otherwise the UI is
	 * built immediately.
	 */
	private void initializeReader() {
		boolean orientationMustChange = false;
		if (!_aveDocument.isAvailableVLayout() && _aveDocument.isAvailableHLayout()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationMustChange = true;
			// The rotation recreates the window state, so the activity is marked as not ready to
			// be destroyed while the orientation change is pending.
			_readyToBeDestroyed = false;
		} else if (!_aveDocument.isAvailableHLayout() && _aveDocument.isAvailableVLayout()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientationMustChange = true;
			_readyToBeDestroyed = false;
		}

		// A one-shot listener: it unregisters itself before building, so any later configuration
		// change does not rebuild the reader UI a second time.
		ReaderGlobalListener.OnConfigurationChangedListener onConfigurationChangedListener = new ReaderGlobalListener.OnConfigurationChangedListener() {

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				_readerGlobalListeners.removeOnConfigurationChangedListener(this);
				buildReaderUI();
			}
		};
		// Registered before applyOrientation, so a configuration change triggered by that call
		// cannot be missed.
		_readerGlobalListeners.addOnConfigurationChangedListener(onConfigurationChangedListener);

		ReaderView.applyOrientation(this, _aveDocument);

		// No rotation is expected, so the one-shot listener is dropped and the UI is built now.
		// Without the removal, the next rotation would rebuild the whole reader.
		if (!orientationMustChange) {
			_readerGlobalListeners.removeOnConfigurationChangedListener(onConfigurationChangedListener);
			buildReaderUI();
		}

	}

	private void initControllers(AVEDocument doc) {
		String uniqueID = getDocumentUniqueID();

		_zaveDownloadManager = new ZaveDownloadManager(this, doc, _extraIssueID);

		_statController = StatController.getInstance(_readerView, doc, uniqueID);

		_bookmarkController = BookmarkController.getInstance(_readerView, uniqueID);

		_readerPersistance = ReaderPersistance.getInstance(_readerView, doc);
	}

	/**
	 * Get the unique issue id. It can be the _extraIssueID if it's not empty and not null, else it
	 * will return the _extraDocumentPath.
	 * 
	 * @return
	 */
	private String getDocumentUniqueID() {
		// The issue id is preferred. When it is null or empty, the document path identifies the
		// document for stats and bookmarks.
		String uniqueID = _extraIssueID;
		if (StringUtils.isNullOrEmpty(_extraIssueID)) {
			uniqueID = _extraDocumentPath;
		}
		return uniqueID;
	}

	@SuppressLint("NewApi")
	private void buildReaderUI() {
		try {
            performOnReaderBuildingUI();

			// Depending on the document the Persistor can be initialize with another to save data
			// independently
			Persistor.getInstance(this).initialize(_extraDocumentPath);
			
			_readerView = new ReaderView(this, _aveDocument);
			_readerView.addPageChangeListener(this);
			// Controllers are created after _readerView because they receive it. StatController,
			// BookmarkController and ReaderPersistance all bind to this view.
			initControllers(_aveDocument);

			_barLayout = new FrameLayout(this);
			LayoutParams paramBarLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			_barLayout.setLayoutParams(paramBarLayout);
			_readerBarManager = new ReaderBarManager(this, _barLayout, _aveDocument);
			_readerBarManager.setHideableCondition(new ReaderBarManager.Hideable() {

				@Override
				public boolean isHideable() {
					// Bars may auto-hide only when no settings or help popup is showing, the stack
					// bar is collapsed, and no bookmark popup is open. Otherwise the bars stay
					// until they are explicitly hidden.
					return _readerBarManager == null
							|| !_readerBarManager.isShowing()
							|| ((_settingsPopup == null || !_settingsPopup.isShowing()) && (_helpPopupView == null || !_helpPopupView
									.isShowing())
									&& (_stackBar == null || _stackBar.isCollapsed()) && (_bookmarkController == null || !_bookmarkController
									.isPopupShowing()));
				}
			});

			if (_bookmarkController != null)
				_bookmarkController.setBarManager(_readerBarManager);

			BrowseBarDescription browseBarDesc = getBestLayoutDescription().getBrowseBar();
			// Scroll bars are shown only with a stack-bar browse bar, and never with menu bar type
			// 2.
			boolean showScrolBars = browseBarDesc instanceof StackBarDescription
					&& _aveDocument.getMenuBar().getBarType() != MenuBarDescription.BAR_TYPE_NONE;
			_readerView.showScrollBars(showScrolBars);

			// Init the readerView size
			int readerViewScreenHeight = PORTRAIT_SCREEN_HEIGHT;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				_readerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, readerViewScreenHeight));
			} else {
				readerViewScreenHeight = PORTRAIT_SCREEN_WIDTH;
				_readerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, readerViewScreenHeight));
			}
			buildStackBar();
			buildPopups();

			_readerViewLayout = new LinearLayout(this);
			_readerViewLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			_readerViewLayout.setOrientation(LinearLayout.VERTICAL);
			_readerViewLayout.addView(_stackBar);
			_readerViewLayout.addView(_readerView);

			_rootLayout = new FrameLayout(this);
			_rootLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Z-order from bottom to top: the event well, then the stack bar and reader column,
			// then the bars, then the loading view. The loading view is added last so it covers
			// everything until it fades out.
			_rootLayout.addView(_readerView.removeEventWellLayout());
			_rootLayout.addView(_readerViewLayout);
			_rootLayout.addView(_barLayout);
			if (_loading != null) {
				_rootLayout.addView(_loading);
			}
			setContentView(_rootLayout);

			AFMultiOSWrapper.setSystemUiStatusBarVisible(_rootLayout, false);
			_reflowManager = new ReflowManager(this, _readerView, _aveDocument, _readerBarManager);
			_reflowController = new ReflowController(_readerView, _readers, _aveDocument, _reflowManager);
			_readerGuidedNavigation = new GuidedNavigationController(_readerView, getReaderBarManager(), _reflowController);

			// When last-page saving is enabled, an explicit location extra still wins over the
			// saved position. If persistence is unavailable, no initial navigation happens at all.
			if (_aveDocument.isLastPageReadSaved()) {
				if (_readerPersistance != null) {
					// Retrieve the page index and the article occurence in case
					// the persistor works
					int firstArticle = _readerPersistance.getArticleIndex();
					int firstPage = _readerPersistance.getPageIndex();

					// If a location is in the parameter locations, then we go to
					// the page associated
					// else we go to the page set in the Persistance
					if (_extraBeginAtLocation != null) {
						_readerView.goToLocation(_extraBeginAtLocation);
					} else {
						_readerView.goToPageInArticle(firstArticle, firstPage);
					}
				}
			} else {
				// If a location is in the parameter locations, then we go to the
				// page associated
				// else we go to the first page of the issue
				if (_extraBeginAtLocation != null) {
					_readerView.goToLocation(_extraBeginAtLocation);
				} else {
					_readerView.goToPageInArticle(0, 0);
				}
			}

			// Let the activity receive the gestures handled by the event well
			_readerView.getEventWellLayout().addViewToHandelGesture(this);

			// Init the reflow settings
			initReflowSettings();

			if (_isMenuBarButtonEnabled) // Enable the reflow button menu
				_reflowManager.enableButtonMenuBar(true);

			_readerGuidedNavigation.setRMNavigationMode(_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE ? true : false);

			_reflowController.getSceneHighlight().setIsChainedSecenUsed(_isChainedSceneUsed);

			// Marks the reader ready and notifies the state listeners. This must stay last,
			// because listeners may call back into a fully built reader.
			setIsReadyReader(true);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Reader is not well initialized");
			e.printStackTrace();
			finish();
		}

	}

	private void buildPopups() {
		_settingsPopup = new SettingsPopupView(this, _aveDocument.getReaderSettings());
		_helpPopupView = new HelpPopupView(this);

		int helpResource = ReaderExtraOptions.getInstance().getHelpDrawable();
		if (helpResource != -1) {
			_helpPopupView.setHelpImageResource(helpResource);
		}
	}

	private void buildStackBar() {
		_stackBar = new StackBar(this);
		_stackBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		_stackBar.setOnClickStackBarListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On API 13 and above, the portrait-normalised screen size is refreshed from the display
		// using the same axis swap as initializeScreenSize. On older APIs the first measured
		// values are kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				PORTRAIT_SCREEN_HEIGHT = size.y;
				PORTRAIT_SCREEN_WIDTH = size.x;
			} else {
				PORTRAIT_SCREEN_WIDTH = size.y;
				PORTRAIT_SCREEN_HEIGHT = size.x;
			}
		}

		if (_isReadyReader) {
			// The reader height is changed only after the root has laid out in the new
			// orientation. A second one-shot listener then forces a refresh once the reader view
			// itself has laid out at that height.
			_rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (_rootLayout != null && _readerView != null) {

						// Removed on the first call, so the height is adjusted once per
						// configuration change and does not repeat on every layout pass.
						_rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						_readerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								if (_readerView != null) {
									_readerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									_readerView.forceRefresh();
								}
							}
						});

						if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
							_readerView.getLayoutParams().height = PORTRAIT_SCREEN_HEIGHT;
						} else {
							_readerView.getLayoutParams().height = PORTRAIT_SCREEN_WIDTH;
						}
					}
				}
			});
		}

		// Close all popup to do the reset more easly.
		if (_settingsPopup != null && _settingsPopup.isShowing()) {
			_settingsPopup.dismiss();
		}
		if (_helpPopupView != null && _helpPopupView.isShowing()) {
			_helpPopupView.dismiss();
		}
		// Remove the reflow popup
		if (_reflowManager != null) {
			_reflowManager.removeReflowPopup();
		}
		// _reflowManager is not null-checked here. This branch is reached only when a browse-bar
		// state was recorded, which happens in onBrowserBarStateTypeChanged when the reflow
		// manager exists.
		if (_browserBarStateType == DisplayStateType.ADDED || _browserBarStateType == DisplayStateType.ADDING) {
			_reflowManager.hideBrowserBar(_browserBarStateType);
		}

		if (_readerBarManager != null) {
			_bookmarkController.setScreenChanged(true);
		}

		// Notify all configuration global listeners that a configuration has been changed
		_readerGlobalListeners.performConfigurationChanged(newConfig);
	}

	@Override
	public int getNumberOfArticles() {
		return _aveDocument.getArticles().size();
	}

	@Override
	public int getNumberOfPages() {
		return _aveDocument.getNbrTotalPages();
	}

	@Override
	public String getFormatedPageIndex(int articleIndex) {
		LayoutDescription bestLayout = getBestLayoutDescription();
		// Depending on the articleIndex you want the the formatted page index
		Page page = _aveDocument.getArticles().get(articleIndex).getLayout(bestLayout).getPages().get(0);

		return SpreadHelper.getPageIndexForDisplay(page);
	}

	@Override
	public Bitmap getThumbnailBitmap(int articleIndex, int height) {
		PreviewConstraint pc = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, height, true);
		LayoutDescription bestLayout = getBestLayoutDescription();
		String thumb = _aveDocument.getArticles().get(articleIndex).getLayout(bestLayout).getPages().get(0).getThumbnailFilePath();

		// A thumbnail path may hold several images. splitString separates them and concatBitmaps
		// joins the images into one bitmap, sized by the height or width constraint.
		List<String> thumbnails = SpreadHelper.splitString(thumb);

		Bitmap thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, pc);
		return thumbnailBitmap;
	}

	@Override
	public Bitmap getThumbnailBitmap(int articleIndex, float width) {
		PreviewConstraint pc = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, Math.round(width), true);
		LayoutDescription bestLayout = getBestLayoutDescription();
		String thumb = _aveDocument.getArticles().get(articleIndex).getLayout(bestLayout).getPages().get(0).getThumbnailFilePath();
		List<String> thumbnails = SpreadHelper.splitString(thumb);

		Bitmap thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, pc);

		return thumbnailBitmap;
	}

	@Override
	public Constants.Size getThumbnailBitmapSize(int articleIndex, int height) {
		PreviewConstraint pc = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, height, true);
		LayoutDescription bestLayout = getBestLayoutDescription();
		String thumb = _aveDocument.getArticles().get(articleIndex).getLayout(bestLayout).getPages().get(0).getThumbnailFilePath();

		List<String> thumbnails = SpreadHelper.splitString(thumb);

		Constants.Size size = SpreadHelper.getSizeOfConcatBitmaps(thumbnails, pc);
		return size;
	}

	@Override
	public void onSeekChanged(int index) {
		if (_readerBarManager != null)
			_readerBarManager.removeDisplayTimeout();

	}

	@Override
	public Page getPage(int articleIndex, int pageIndex) {
		Page page = _aveDocument.getArticles().get(articleIndex).getLayout(_aveDocument.getBestLayout(this))
				.getPages().get(pageIndex);
		return page;
	}

	@Override
	public Article getArticle(int articleIndex) {
		Article article = _aveDocument.getArticles().get(articleIndex);
		return article;
	}

	/**
	 * True is the loadingViwe is being removed, false else
	 */
	protected boolean _isLoadingViewBeingRemoved = false;

	/**
	 * Fade out and remove the loading view once the given page is loaded
	 * 
	 * @param layoutContainer
	 */
	@SuppressLint("NewApi")
	private void removeLoadingView(LayoutContainer layoutContainer) {

		// Guarded so that repeated page selections schedule only one removal. The flag is cleared
		// by resetReader, so the loading view is removed at most once per loaded document.
		if (_isLoadingViewBeingRemoved == false) {
			_isLoadingViewBeingRemoved = true;

			// Create a copy of the loading where the referenced
			// is locally used when removing the view in the layout
			final View tmpLoading = _loading;
			final int duration = 1500;

			final ReaderView.OnPageLoadListener loadingListener = new ReaderView.OnPageLoadListener() {

				@Override
				public void currentPageLoaded(LayoutContainer sender, int index) {
					// Both the page-load callback and the 2 second fallback call this listener.
					// The null check makes whichever arrives second do nothing.
					if (_loading != null) {
						_loading = null;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							tmpLoading.animate().alpha(0).setDuration(duration).setListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									_rootLayout.removeView(tmpLoading);
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}
							});
						} else {
							_rootLayout.removeView(tmpLoading);
						}
					}

				}
			};

			_readerView.addOnPageLoadListener(layoutContainer.getPageModel().getArticleIndex(), layoutContainer.getPageModel().getIndexInArticle(),
					loadingListener);

			// Fallback: if the page-load callback has not arrived within 2000 ms, the loading view
			// is removed anyway.
			_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadingListener.currentPageLoaded(null, 0);
				}
			}, 2000);
		}
	}

	@Override
	public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
		if (Debug.LOGENABLED) {
			Log.i(LOG_TAG, "onPageSelected with position [" + articleIndex + ", " + pageIndex + "]");
		}

		LayoutContainer layoutContainer = _readerView.getCurrentLayoutContainer();
		_currentLayoutContainer = layoutContainer;

		removeLoadingView(_currentLayoutContainer);

		layoutContainer.setOnPageSizeListener(this);
		layoutContainer.addOnCatchEventWellListener(this);

		// The reflow detector is wired up only when HTML reflow is available for this document.
		if (_reflowController.isAvailableReaderReflowHtml())
			layoutContainer.getReflowDetector().setOnReflowDetectorListener(_reflowController);

		_readerBarManager.setArticleIndex(_readerView.getCurrentArticleIndex());

		// Set the page consulted for GUI update
		Article article = _aveDocument.getArticle(articleIndex);

		_zaveDownloadManager.changeCurrentPage(article.getPage(this, pageIndex));

		// Hide menu and browse bar
		if (_readerView.getReadingMotionNavigator().isRunning()) {
			_readerBarManager.showDetectorGuidedNavBar(false);
			if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE)
				_readerBarManager.showGuidedNavBar(true);
		} else {
			_readerBarManager.setLastBarTypeToNone();
			_readerBarManager.hideAllBars();

			if (_isBrowserBarShowed)
				_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
		}
		_reflowManager.enableTitleBar(false);
		_stackBar.collapse();

	}

	public Article getCurrentArticle() {
		return _aveDocument.getArticles().get(_readerView.getCurrentArticleIndex());
	}

	public LayoutDescription getBestLayoutDescription() {
		return _aveDocument.getBestLayout(this);
	}

	@Override
	public void onPageSizeChanged(boolean isOriginalSize, Constants.Rect bounds) {
		_isOriginalSize = isOriginalSize;
		if (isOriginalSize) {
			if (!_readerView.getReadingMotionNavigator().isPageChanging())
				_readerGuidedNavigation.stopGuidedNavigation();
			_reflowManager.enableTitleBar(false);
			// Remove the pdf popup in case it was generate by a double tap
			_reflowManager.removeReflowPopup();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (_isReadyReader) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (event.getRepeatCount() == 0) {
					// In guided navigation mode, or when no reflow is detected, the menu key
					// toggles the bars. In both cases the key counts as handled, so long-press
					// repeats fall through to the default handling.
					if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE || !_reflowController.isReflowDetected()) {
						_readerBarManager.toggleMenuBrowseBar();
					}
					handled = true;
				}
				break;
			}
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onMenuAction(View sender, int actionType, AveActionDescription aveActionDescription) {
		// Menu actions are ignored unless the menu bar is fully shown, which prevents taps landing
		// during its show and hide animations.
		if (_readerBarManager.getMenuBarDisplayStateType() == DisplayStateType.ADDED) {
			switch (actionType) {

			// Action codes here are the numeric menu action types. -2 and -1 move to the next and
			// previous article.
			case -2:
				_readerView.goToNextArticle();
				break;

			case -1:
				_readerView.goToPreviousArticle();
				break;

			case MenuBarItemDescription.TYPE_SUMMARY:
				_readerView.goToPageInArticle(_aveDocument.getIndexForSummaryArticle(), 0);
				break;

			case MenuBarItemDescription.TYPE_CLOSE:
				finishReader();
				break;

			case MenuBarItemDescription.TYPE_HELP:
				showhelpPopup(sender);
				break;

			case MenuBarItemDescription.TYPE_SETTINGS:
				showSettingsPopup(sender);
				break;

			case MenuBarItemDescription.TYPE_ASMALL:
				Toast.makeText(this, "TYPE_ASMALL not implemented yet", Toast.LENGTH_LONG).show();
				break;

			case MenuBarItemDescription.TYPE_ABIG:
				Toast.makeText(this, "TYPE_ABIG not implemented yet", Toast.LENGTH_LONG).show();
				break;

			case MenuBarItemDescription.TYPE_BROWSER:
			case MenuBarItemDescription.TYPE_STACKBAR:
				toggleStackBar();
				break;

			case MenuBarItemDescription.TYPE_ACTION:
				_readerView.getAveActionController().onAveActionHappened(sender, aveActionDescription);
				break;

			case MenuBarItemDescription.TYPE_GALLERY:
				AveActionStartGallery actionStartGallery = new AveActionStartGallery();
				actionStartGallery.setImageStarter("first Image");
				actionStartGallery.setMode(AveActionStartGallery.MODE_GRID);

				_readerView.getAveActionController().onAveActionHappened(sender, actionStartGallery);
				break;

			// The document is handed over through ActivityExtraReference rather than the intent,
			// and the chosen page returns through onActivityResult.
			case -10:
				// Save the avedocument and get it from the MatriceView
				// Activity
				startMatriceActivity();
				break;
			default:
				break;
			}
		}
	}

	private void finishReader() {
		broadcastMessage(-1, null);
		_readyToBeDestroyed = true;
		finish();
	}

	@Override
	public void finish() {
		// Teardown happens only when the reader was ready. Otherwise the views were never built
		// and removing them would dereference null fields. Every reference is then dropped and the
		// static singletons are reset through resetReader.
		super.finish();

		if (_isReadyReader) {
			if (_readerView != null) {
				_readerView.release();
			}

			_isReadyReader = false;
			// removeEventWellLayout is called again to detach the same event well layout that
			// buildReaderUI added to the root.
			_rootLayout.removeView(_readerView.removeEventWellLayout());
			_rootLayout.removeView(_readerViewLayout);
			_rootLayout.removeView(_barLayout);
			_readerViewLayout.removeAllViews();
		}

		_documentController = null;
		_readers = null;
		_aveDocument = null;

		_readerGlobalListeners = null;

		_statController = null;
		_bookmarkController = null;
		_readerGuidedNavigation = null;
		_reflowController = null;

		_aveDocument = null;
		_currentLayoutContainer = null;

		_readerPersistance = null;
		_zaveDownloadManager = null;

		_readerBarManager = null;
		_settingsPopup = null;
		_stackBar = null;
		_reflowController = null;
		_reflowManager = null;

		_readerView = null;
		
		// Reset Reader
		resetReader();
		
		if (ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER) {
			HierarchyViewerServer.get(this).removeWindow(this);
		}

		System.gc();
	}

	/**
	 * Display the settings popup.
	 * 
	 * @param anchor
	 *            is the view to anchor the popup on.
	 */
	private void showSettingsPopup(View anchor) {
		_settingsPopup.show(anchor);
	}

	/**
	 * Display the help popup.
	 * 
	 * @param anchor
	 */
	private void showhelpPopup(View anchor) {
		_helpPopupView.show(anchor);
	}

	public void toggleStackBar() {
		LayoutDescription currentLayoutDesc = getBestLayoutDescription();
		if (currentLayoutDesc.isStackBarEnabled()) {
			// The stackbar is collapsed, show it.
			if (_stackBar.isCollapsed()) {
				boolean showOnlyFirstPageFromArticle = false;
				// Paging mode 1 makes the stack bar show only each article's first page.
				if (_aveDocument.getPagingMode() == 1) {
					showOnlyFirstPageFromArticle = true;
				}
				_stackBar.setStackBarDescription(currentLayoutDesc, _aveDocument.getArticles(), showOnlyFirstPageFromArticle);
				_stackBar.setPosition(_readerView.getCurrentArticleIndex(), _readerView.getCurrentPageIndex());
				// The stack bar is offset by the menu bar height so it opens below the menu bar.
				_stackBar.setTopMargin(_readerBarManager.getHeightMenuBar());

				_stackBar.expand();
			} else {
				// Stack bar is not collapsed, hide it.
				_stackBar.collapse();
			}
		}
	}

	private void startMatriceActivity() {
		_readerBarManager.hideAllBars();
		_readerBarManager.setLastBarTypeToNone();

		_readerView.getReadingMotionNavigator().stop();

		String pageIndex = String.valueOf(_readerView.getCurrentLayoutContainer().getPageModel().getIndex());

		ActivityExtraReference.getInstance().putExtra(MatriceViewActivity.class, _aveDocument);
		Intent i = new Intent(this, MatriceViewActivity.class);
		// The index (id) of the page being read is sent as a String. The result is read back with
		// getInt("ArticleID") and getInt("PageIndex").
		i.putExtra("ArticleID", pageIndex);
		startActivityForResult(i, REQUEST_CODE_MATRICE_VIEW);
		overridePendingTransition(android.R.anim.fade_in, 0);
	}

	@Override
	public String getPageLabelDisplay() {
		LayoutContainer layoutContainer = _readerView.getCurrentLayoutContainer();
		String indexCurrentPage = SpreadHelper.getPageIndexForDisplay(layoutContainer.getPageModel());
		String totalPages = String.valueOf(_aveDocument.getNbrTotalPages());
		return getResources().getString(R.string.afdpreadermodel_menubar_label_page) + " " + indexCurrentPage + " "
				+ getResources().getString(R.string.afdpreadermodel_menubar_label_page_of) + " " + totalPages;
	}

	@Override
	public void onPagedItemClick(View view, int indexArticle, int indexPage) {
		// The clicked item is the current page. Collapse the stackbar as there is
		// no need to go to it
		if (indexArticle == _readerView.getCurrentArticleIndex() && indexPage == _readerView.getCurrentPageIndex()) {
			_stackBar.collapse();
		} else {
			if (_stackBar.isFullScreenExpanded()) {
				_stackBar.collapse();
			}
			_readerView.goToPageInArticle(indexArticle, indexPage);
		}
	}

	@Override
	public View createView(int actionType) {
		return _bookmarkController.createView(actionType);
	}

	public ReaderGlobalListener getGlobalListener() {
		return _readerView.getGlobalListener();
	}


	@Override
	public void goToArticle(int article) {
		// Page index -1 is passed to goToPageInArticle as the page to open, leaving the choice of
		// page to the reader view.
		_readerView.goToPageInArticle(article, -1);
	}

	@Override
	public void dialogCancelled(Object tag) {
		// Only the fatal error dialog finishes the activity, whichever button is used. Other
		// dialog tags are ignored.
		if (tag.equals(ACTION_DIALOG_ERROR)) {
			finish();
		}
	}

	@Override
	public void dialogResponse(boolean positive, Object tag) {
		if (tag.equals(ACTION_DIALOG_ERROR)) {
			finish();
		}
	}

	@Override
	public void onCatchBeginGesture(LayoutContainer layoutContainer, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction,
			Constants.Point p) {
		try {

			_currentLayoutContainer = layoutContainer;
			_currentPoint = p;

			// Double tap ends the browse bar. During guided navigation, reading-motion type "711"
			// closes the bars and type "730" starts smart zoom when the tap is inside a reading
			// motion. Outside guided navigation, a detected motion starts guided navigation, or
			// smart zoom for "730".
			if (type.equals(ITouchEventWell.GestureType.DoubleTap)) {
				if (_isBrowserBarShowed) {
					_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
				}

				if (_readerView.getReadingMotionNavigator().isRunning()) {
					ReadingMotion rm = _readerGuidedNavigation.getDetectedReadingMotion();
					if (rm != null) {
						// Treat special case for guided navigation, when a reading motion tap zone
						// is
						// detected and there is a gesture double tap instead a gesture single tap.
						if (rm.getType().equals(ReadingMotion.TYPE_SMART_READING)) {
							_reflowManager.enableTitleBar(false);
							// force close all the bar
							_readerGuidedNavigation.closeBar(layoutContainer);
						} else if (rm.getType().equals(ReadingMotion.TYPE_SMART_ZOOM) && layoutContainer.isAvailableReadingMotion(_currentPoint)) {
							// Start the smart zoom for a special case when the
							// touch down is made on the center of the page
							_readerGuidedNavigation.startSmartZooming(_currentPoint, layoutContainer);
						}
					}
				} else if (layoutContainer.isAvailableReadingMotion(_currentPoint)) {
					// Start the smart zooming if there is a reading motion detect at current mouse
					// position
					ReadingMotion rm = _readerGuidedNavigation.getDetectedReadingMotion();
					if (rm != null) {
						if (!rm.getType().equals(ReadingMotion.TYPE_SMART_ZOOM))
							_readerGuidedNavigation.startGuidedNavigation(false, ReadingMotionNavigator.ReadingMotionDirection.NONE);
						else
							_readerGuidedNavigation.startSmartZooming(_currentPoint, layoutContainer);
					}

					// Update the reflow title bar if it's enable
					if (_reflowController.isReflowDetected()) {
						_articleTitle = _reflowController.getArticleTitle();
						_reflowManager.setTitleBarText(_articleTitle);
						_reflowManager.setPopupTitle(_articleTitle);
						_reflowManager.enableTitleBar(true);
					}
				}
				// Remove the popup in case it was generate by a double tap
				_reflowManager.removeReflowPopup();
			} else if (type.equals(ITouchEventWell.GestureType.LongPress)) {
				// If zoom, enable "pdf" popup
				if (layoutContainer.isAvailableReadingMotion(p)) {
					if (_reflowController.isReflowDetected()) {
						_articleTitle = _reflowController.getArticleTitle();
						_reflowManager.enableTitleBar(false);
						_reflowManager.setPopupTitle(_articleTitle);
						if (!_isScaleGesture)
							_reflowManager.enablePopupSpinner(true);
					}
				}
			} else if (type.equals(ITouchEventWell.GestureType.TouchUp)) {
				_reflowManager.enablePopupSpinner(false);
			} else if (type.equals(ITouchEventWell.GestureType.Scale) || type.equals(ITouchEventWell.GestureType.ScrollHorizontal)
					|| type.equals(ITouchEventWell.GestureType.ScrollVertical)) {
				_reflowManager.enablePopupSpinner(false);// Remove the pdf popup spinner

				if (_isBrowserBarShowed) {
					_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
				}

				if (_readerView.getReadingMotionNavigator().isRunning()) {
					ReadingMotion rm = _readerGuidedNavigation.getDetectedReadingMotion();
					_readerBarManager.showGuidedNavBar(false);
					_readerView.getReadingMotionNavigator().pause();
					// The guided navigation is paused by a scroll or scale. The detector bar comes
					// back only in guided mode with the detector active, and never for motion type
					// "730". Here rm is dereferenced without a null check.
					if (_aveDocument.getReaderSettings().isRMDetectorActivated() && _readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE
							&& !rm.getType().equals(ReadingMotion.TYPE_SMART_ZOOM)) {
						_readerBarManager.showDetectorGuidedNavBar(true);
					}
				}
				else {
					// When not running, a scroll while zoomed over detected reflow restarts guided
					// navigation without advancing to the next split zone.
					if (!_isOriginalSize && _reflowController.isReflowDetected()) {
						_readerGuidedNavigation.startGuidedNavigationWithoutReadingNextSplitedRZ(false);
					}
				}
				// Remove the popup when the user scrolls or scales the screen
				_reflowManager.removeReflowPopup();
			}

			// Remove the mask when the user is scaling
			if (type.equals(ITouchEventWell.GestureType.Scale)) {
				_readerView.getCurrentLayoutContainer().removeMask();
			}

			if (type.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed)) {
				layoutContainer.invalidate();

				// For the guided navigation reading motion saving, we must not show the bar
				if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE || !layoutContainer.isAvailableReadingMotion(p)
						|| !_reflowController.isReflowDetected()) {

					_readerBarManager.toggleMenuBrowseBar();
				}
				_stackBar.collapse();

				_reflowManager.enableTitleBar(false);
				if (!_reflowController.isReflowDetected()) {
					_reflowManager.removeReflowPopup();
				} else {
					_articleTitle = _reflowController.getArticleTitle();
					_reflowManager.setPopupTitle(_articleTitle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCatchEndGesture(LayoutContainer layoutContainer, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
		try {
			if (type == ITouchEventWell.GestureType.Scale)
				_isScaleGesture = false;

			// The end of a double tap is ignored. Only the ends of scale and scroll gestures
			// update the reflow title bar.
			if (type != ITouchEventWell.GestureType.DoubleTap) {
				if (type.equals(ITouchEventWell.GestureType.Scale) || type.equals(ITouchEventWell.GestureType.ScrollHorizontal)
						|| type.equals(ITouchEventWell.GestureType.ScrollVertical)) {

					// The title bar follows the reading motion under the gesture's start point
					// only while zoomed in and after a reading-motion detection. Otherwise the
					// title bar is hidden.
					if ((_readerGuidedNavigation.getLastRMDetectEvent() != null) && !_isOriginalSize) {
						// Get current active frame depending on the point detect by the reading
						// motion
						ReadingMotion readingMotion = layoutContainer.getReadingMotion(_currentPoint);
						if (_reflowController.isReflowMode() && _reflowController.isAvailableReaderReflowHtml() && !_isOriginalSize
								&& readingMotion != null) {

							_reflowManager.enableTitleBar(true);
							_reflowController.setCurrentReadingMotion(readingMotion);
							String title = _reflowController.getArticleTitle();
							// The title views are updated only when the article title has actually
							// changed.
							if (!_articleTitle.equals(title)) {
								_articleTitle = title;
								_reflowManager.setTitleBarText(_articleTitle);
								_reflowManager.setPopupTitle(_articleTitle);
							}
						}
					} else
						_reflowManager.enableTitleBar(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the path associated with the loaded {@link AVEDocument}
	 * 
	 * @return Path of the document
	 */
	public String getDocumentPath() {
		return _aveDocument.getDocumentPath();
	}

	@Override
	public void onGestureHandled(ITouchEventWell view, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction,
			Constants.Point pPrecision) {
		try {
			// Remove the popups and bars when a PagerLayoutEventWell scrolls horizontally
			if (view instanceof PagerLayoutEventWell) {
				if (type == ITouchEventWell.GestureType.ScrollHorizontal) {
					_reflowManager.removeReflowPopup();

					if (_readerBarManager != null)
						_readerBarManager.showGuidedNavBar(false);
					if (_isBrowserBarShowed) {
						_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
					}

					/*
					 * Cancel the ease on the bookmarkBar if the user scroll on other page.
					 */
					if (_bookmarkController != null && _readerBarManager != null && _readerBarManager.getBookmarkBar() != null) {
						if (_readerBarManager.getBookmarkBar().getDisplayStateType() == DisplayStateType.ADDING) {
							_readerBarManager.getBookmarkBar().getAnimation().cancel();
						}
						_readerBarManager.getBookmarkBar().removeFromParentView();
						_readerBarManager.cancelRemovingBookmarkBar();
						_bookmarkController.cancelShowingBookmarBar();
						_bookmarkController.setScolling(true);
					}
				}
			}

			if (type == ITouchEventWell.GestureType.Scale && _readerBarManager != null) {
				_readerBarManager.showGuidedNavBar(false);
				// Marks a scale in progress so that a long press does not show the popup spinner.
				// The flag is cleared when the scale gesture ends.
				_isScaleGesture = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGestureEnded(ITouchEventWell view, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {

		try {
			if (view instanceof PagerLayoutEventWell) {
				// The bookmark bar comes back only after the horizontal pager scroll that hid it
				// has ended.
				if (type == ITouchEventWell.GestureType.ScrollHorizontal && _bookmarkController != null && _readerBarManager != null
						&& _readerBarManager.getBookmarkBar() != null) {
					_bookmarkController.setScolling(false);
					_bookmarkController.showBookmarkBarOnPageScrolled();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBrowserBarStateTypeChanged(DisplayStateType displayStateType) {
		if (_reflowManager != null) {
			_browserBarStateType = displayStateType;
			// REMOVING and ADDED both reset the flag and request a hide. ADDING shows the bar
			// once, until the flag is cleared again.
			if (displayStateType == DisplayStateType.REMOVING || displayStateType == DisplayStateType.ADDED) {
				_isBrowserBarShowed = false;
				_reflowManager.hideBrowserBar(displayStateType);
			} else if (displayStateType == DisplayStateType.ADDING && !_isBrowserBarShowed) {
				_isBrowserBarShowed = true;
				_reflowManager.showBrowserBar(displayStateType);
			}
		} else {
			// Here _reflowManager is null, so the show call is skipped.
			if (displayStateType == DisplayStateType.ADDING && !_isBrowserBarShowed && _reflowManager != null) {
				_isBrowserBarShowed = true;
				_reflowManager.showBrowserBar(displayStateType);
			}
		}
	}

	private void initReflowSettings() {
		// Read the reflow settings from the document
		_readingMode = _aveDocument.getReflowSettings().getReadingMode();
		_isMenuBarButtonEnabled = _aveDocument.getReflowSettings().isMenuBarButtonEnabled();
		_isReflowToPDFZoomedEnabled = _aveDocument.getReflowSettings().isReflowToPDFZoomedEnabled();
		_isChainedSceneUsed = _aveDocument.getReflowSettings().isChainedSceneUsed();
	}

	public GuidedNavigationController getReaderGuidedNavigation() {
		return _readerGuidedNavigation;
	}

	public LayoutContainer getCurrentLayoutContainer() {
		return _currentLayoutContainer;
	}

	public Constants.Point getCurrentPoint() {
		return _currentPoint;
	}

	public ReflowController getReflowController() {
		return _reflowController;
	}

	public BookmarkController getBookmarkController() {
		return _bookmarkController;
	}

    public static interface OnReaderStateListener {
        void onReaderReady(ReaderActivity reader);
        void onReaderBuildingUI(ReaderActivity reader);
    }
}
