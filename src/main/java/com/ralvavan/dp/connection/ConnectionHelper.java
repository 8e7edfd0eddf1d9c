/*
 * Wraps every call to the publishing portal behind one process-wide helper: a certificate, read
 * from the classpath or from a file, is decrypted into keys and server URLs before any request can
 * be built. Each public request method fills a parameter map and hands an AsyncDPRequestTask to
 * executeSessionTask. That method either submits the task at once or parks it in _pendingRequest
 * while connect opens a session; connect's reply then stores the token and releases the parked
 * tasks. In the background each task adds the session fields, encrypts the parameters through
 * native code, posts them and decrypts the reply into plain maps. On the result step it resends
 * once after a lost session, and otherwise drops replies whose session token has changed. Results
 * reach callers only through listener interfaces, and every request method throws
 * ConnectionHelperNotInitializedException until initialize has succeeded.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
import static com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark;
import static com.ralvavan.dp.connection.ConnectionGlobals.DPCONNECTION_VERSION;
import static com.ralvavan.dp.connection.ConnectionGlobals.MARKET_TYPE_ID;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationDetailsInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.parser.CertificateParser.CertificateInfo;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create the connection to the Digital Publishing portal.<br>
 * <br>
 * The ConnectionHelper allow to :<br><br>
 *
 * -call specific features (account handling, search, getting all issue from titles or categories, etc...)<br>
 * <br>
 * <i>Many features of the ConnectionHelper use some callback interfaces, that could be useful to manipulate datas.</i><br><br>
 */
public final class ConnectionHelper {

    private static final String LOG_TAG = "DPConnection";

    /**
     * Single shared instance, created lazily by getInstance and never reassigned after that.
     */
    private static ConnectionHelper sInstance;
    /**
     * Public switch checked on the request paths; when true, request parameters, purchase
     * receipts, encrypted payloads and built URLs are written to the log.
     */
    public static boolean LOG_ENABLE = false;

    private static final boolean DEBUG_ENABLE = false;
    /**
     * When non-empty, these two values override the core and media URLs chosen in
     * DataHelper.initWithPath, taking priority over both the certificate's URLs and the defaults
     * below.
     */
    private static final String AVEPUBLISHING_URL_DEBUG = "";
    private static final String AVEPUBLISHING_MEDIA_URL_DEBUG = "";

    /**
     * Fallback core endpoint, used when the certificate gives no core URL. The preprod value also
     * matters to getDefaultMediaUrl, which compares the core URL against it to pick the matching
     * media host.
     */
    private static final String AVEPUBLISHING_CORE_DEFAULT_URL = "http://kiosk.portal.example/applicationController.php";
    private static final String AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.portal.example/applicationController.php";
    /**
     * Media hosts that getDefaultMediaUrl picks from when the certificate gives no media URL: one
     * for the non-default portal type, otherwise preprod or production to match the core URL.
     */
    private static final String AVEPUBLISHING_MEDIA_DEFAULT_URL = "http://media.portal.example/";
    private static final String AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.portal.example/";
    private static final String AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL = "http://quark.media.portal.example/";

    /**
     * When non-empty, this replaces the application package name in both bundle-id checks: the
     * check on connect's reply and the certificate check in AsyncDPRequestTask.
     */
    private static final String PACKAGE_DEBUG = "";
    /**
     * Upper bound on hello attempts in one connection cycle, counted through
     * _connectionRetryCount. With forced reconnection and repeated failures, attempts 1 and 2 are
     * retried and attempt 3 gives up, so at most three hello requests go out.
     */
    private static final int CONNECTION_MAX_RETRY = 3;

    /**
     * Classpath location of the bundled certificate, used by canFindCertificate and
     * getCertificateInputStream when no explicit path is given.
     */
    private static final String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";

    /**
     * getSourceForIssue sends DEFAULT when the caller passes no kind, and reports DEFAULT when the
     * server returns none.
     */
    public static final String ISSUE_KIND_DEFAULT = "DEFAULT";
    public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";

    /**
     * Key under which each task records the session token that was current when it ran, so
     * onPostExecute can discard replies that belong to an older session.
     */
    private static final String TAG_INFO_MAP_SESSION_ID = "SessionId";

    /**
     * Shared handler that runs the delayed demo reminders and delivers createAccountWithUser's
     * parameter error asynchronously.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Delay in milliseconds before the next demo reminder. Being static, it keeps shrinking across
     * instances. Starting one above the first step lets the first reminder run bring it down to
     * exactly 300000.
     */
    private static long sDemoCheckerDisplayTime = 300001L;

    /**
     * Maps each request kind to the pattern and service fields that select an operation on the
     * portal. The four image kinds share one entry. Kinds with no entry (the notification,
     * metadata, advantage-number and default kinds) fail with BadParameterError whenever a session
     * exists.
     */
    private final Map<AFDPConnectionRequest, RequestType> mapRequest = new HashMap<AFDPConnectionRequest, RequestType>() {

        private static final long serialVersionUID = 2631930917429087926L;

        {
            // The hello entry has no service. doInBackground adds only non-empty pattern and
            // service values, so a hello sent under an existing session carries no service field.
            put(AFDPConnectionRequest.AFDPConnectionRequestConnect, new RequestType("hello", null));
            put(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, new RequestType("account", "create"));
            put(AFDPConnectionRequest.AFDPConnectionRequestChangeInfo, new RequestType("account", "set"));
            put(AFDPConnectionRequest.AFDPConnectionRequestGetInfo, new RequestType("account", "get"));
            put(AFDPConnectionRequest.AFDPConnectionRequestForgotPassword, new RequestType("account", "forgotPassword"));
            put(AFDPConnectionRequest.AFDPConnectionRequestLookUp, new RequestType("account", "lookup"));
            put(AFDPConnectionRequest.AFDPConnectionRequestLink, new RequestType("account", "link"));
            put(AFDPConnectionRequest.AFDPConnectionRequestUnlink, new RequestType("account", "unlink"));
            put(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, new RequestType("account", "clean"));
            put(AFDPConnectionRequest.AFDPConnectionRequestCategories, new RequestType("category", "getAll"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, new RequestType("category", "getContent"));
            put(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, new RequestType("issue", "add"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssues, new RequestType("issue", "getAll"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, new RequestType("issue", "getSource"));
            put(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, new RequestType("issue", "getAllAcquired"));
            put(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, new RequestType("issue", "getUserLibrary"));
            put(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, new RequestType("issue", "addInUserLibrary"));
            put(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, new RequestType("issue", "removeFromUserLibrary"));
            put(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, new RequestType("issue", "selectIssue"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, new RequestType("issue", "getWithSimpleQuery"));
            put(AFDPConnectionRequest.AFDPConnectionRequestSearch, new RequestType("issue", "search"));
            put(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, new RequestType("featuredItems", "get"));
            put(AFDPConnectionRequest.AFDPConnectionRequestTitles, new RequestType("title", "getAll"));
            put(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, new RequestType("title", "getAllCurrentSubscriptions"));
            put(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, new RequestType("title", "subscribe"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueThumb, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssuePreview, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestIssueSummary, new RequestType("issue", "getMedia"));
            put(AFDPConnectionRequest.AFDPConnectionRequestStats, new RequestType("addStats", "data"));
            put(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, new RequestType("purchase", "restore"));
            put(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, new RequestType("purchase", "getUserSubscriptions"));
        }
    };

    /**
     * Application context from getInstance, used for system services, error messages and persisted
     * user data.
     */
    private Context _context;
    /**
     * Set only in initialize's result step; checkIntegrety reads it to reject calls until the
     * certificate has been decrypted.
     */
    private boolean _isInitialized;
    /**
     * Tester flag taken from the last successful hello reply.
     */
    private boolean _isTester;
    /**
     * Session token from the portal. Null means no session: executeSessionTask then starts a
     * connection, and session requests that run anyway fail with NoSessionError.
     */
    private String _sessionID;
    /**
     * Time of the latest scheduling of a demo reminder, recorded by triggerDemoChecker.
     */
    private long _demoCheckerLastDisplayTime;
    /**
     * Attempts made in the current connect cycle: incremented at the start of connect and reset to
     * zero when a reply ends the cycle without another retry.
     */
    private int _connectionRetryCount;
    /**
     * Guards _isConnectionInProgress and the handoff of _pendingRequest between executeSessionTask
     * and connect's reply.
     */
    private Object _connectionInProgressLock;
    /**
     * True from the start of connect until its final, non-retrying reply. While it is true,
     * executeSessionTask parks new tasks instead of submitting them.
     */
    private boolean _isConnectionInProgress;
    /**
     * Tasks waiting for the current connection cycle. Copy-on-write, so the release loop in
     * connect's reply iterates over a snapshot.
     */
    private CopyOnWriteArrayList<ConnectionHelper.AsyncDPRequestTask> _pendingRequest;

    private DemoListener _demoListener;
    private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;
    private OnConnectionEstablishedListener _connectionEstablishedListener;

    /**
     * Core endpoint and media base URL, both written by DataHelper.initWithPath. Successful
     * initialization implies they are set, which the image URL builders rely on after
     * checkIntegrety.
     */
    private String _avePublishingCoreUrl;
    private String _avePublishingMediaUrl;
    private ConnectionErrorFactory _errorFactory;
    /**
     * Persisted credentials. executeSessionTask and connect(listener) use them when isLinked
     * returns true, and the device identity otherwise.
     */
    private UserData _userData;

    /**
     * Holds the decrypted certificate and does all JSON, receipt and encryption work; every task
     * checks isready on it before sending.
     */
    private DataHelper _sharedDataHelper;

    static {
        // Loads the native library that backs the two native methods during class initialization.
        // If the library is missing, the first use of the class fails with UnsatisfiedLinkError.
        System.loadLibrary("dpconnect");
    }
    
    /**
     * Constructor of the ConnectionHelper class.<br>
     *
     * @param c The current Context.
     *
     */
    private ConnectionHelper(Context c) {
        _context = c;

        _isInitialized = false;
        _isTester = false;
        _demoCheckerLastDisplayTime = 0l;
        _connectionRetryCount = 0;
        _connectionInProgressLock = new Object();
        _isConnectionInProgress = false;
        _pendingRequest = new CopyOnWriteArrayList<AsyncDPRequestTask>();

        _onConnectionHelperInitializedListener = null;
        _connectionEstablishedListener = null;

        _avePublishingCoreUrl = null;
        _avePublishingMediaUrl = null;

        // Error objects for every path come from this factory, keyed by ConnectionErrorType.
        _errorFactory = ConnectionErrorFactory.getInstance(c);
        _userData = new UserData(c);
        _sharedDataHelper = new DataHelper();
        // Initialization starts on its own only when the bundled certificate is on the classpath.
        // With no listener passed here, the result goes to _onConnectionHelperInitializedListener,
        // which is notified only if it has been set before the background step finishes. Otherwise
        // the caller must call initialize(path, listener) itself.
        if (canFindCertificate(null)) {
            initialize(null);
        }
    }

    /**
     * Return a singleton instance of the ConnectionHelper.
     *
     * @param c the current Context.
     * @return The singleton instance.
     */
    public static ConnectionHelper getInstance(Context c) {
        // The first call creates the instance with the application context, so no Activity is
        // held; later calls ignore c.
        if (sInstance == null) {
            sInstance = new ConnectionHelper(c.getApplicationContext());
        }
        return sInstance;
    }

    public static void initHandler() {
        // Calling this static method forces class initialization, which creates sHandler and loads
        // the native library at a moment the caller chooses; the looper returned here is
        // discarded.
        sHandler.getLooper();
    }

    /**
     * Init the ConnectionHelper. It is recommended to use this method before any other requests.
     *
     * @param onConnectionHelperInitializedListener The callback to notify when initialization is done.
     */
    private void initialize(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        // Shortcut that loads the bundled certificate; the constructor uses it with a null
        // listener.
        initialize(null, onConnectionHelperInitializedListener);
    }

    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        // Decrypts the certificate on a background task, from certificatePath when one is given
        // and from the bundled resource otherwise. The result step then records success, starts
        // the demo checker and notifies at most one listener: the one passed in, or else the
        // stored one. A later successful call re-reads the certificate and overwrites its keys and
        // the core and media URLs.
        BaseAsyncTask<Void, Void, Boolean> initializeAsyncTask = new BaseAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (certificatePath != null) {
                    _sharedDataHelper.initWithPath(_context, certificatePath);
                } else {
                    _sharedDataHelper.init(_context);
                }
                // Success means DataHelper now holds a decrypted CertificateInfo.
                return _sharedDataHelper.isready();
            }

            @Override
            protected void onPostExecute(Boolean isInitialized) {
                super.onPostExecute(isInitialized);

                // The flag is written here, after the background step, so checkIntegrety keeps
                // rejecting calls until decryption has fully finished.
                _isInitialized = isInitialized;
                if (_isInitialized) {
                    startDemoChecker();
                }

                // The listener passed to this call takes precedence over the stored one, and only
                // one of them is called.
                if (onConnectionHelperInitializedListener != null) {
                    onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                } else if (_onConnectionHelperInitializedListener != null) {
                    _onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                }
            }
        };

        initializeAsyncTask.submit();
    }

    /**
     * Start the demo remind mode. The demo remind mode is activated when none of the licences of the certificat.aveapp is an authorized licence type.
     */
    private void startDemoChecker() {
        // When the build lists authorized licence types, each licence SKU of the first application
        // in the certificate is compared with them. If none matches, reminders start immediately.
        // With an empty authorized list no reminder is ever scheduled.
        if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {
            boolean isValidLicenceFinded = false;
            List<String> applicationLicences = _sharedDataHelper.getApplicationLicences();
            for (String applicationLicence : applicationLicences) {
                for (String licenceAuthorized : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
                    if (applicationLicence.equals(licenceAuthorized)) {
                        isValidLicenceFinded = true;
                    }
                }
            }

            if (!isValidLicenceFinded) {
                triggerDemoChecker(true);
            }
        }
    }

    private void triggerDemoChecker(boolean startImmediately) {
        // Each call schedules one reminder run: with no delay for the first, then after
        // sDemoCheckerDisplayTime. Every run schedules the next one, and nothing in this class
        // cancels them. Trace: starting at 300001 with delay 0, the first run sets 300000 and
        // schedules after 300000; the next sets 120000, then 60000, which repeats every minute
        // from then on.
        long triggerDelay = 0l;
        if (!startImmediately) {
            triggerDelay = sDemoCheckerDisplayTime;
        }

        _demoCheckerLastDisplayTime = System.currentTimeMillis();
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reminder interval shrinks from 5 to 2 to 1 minute
                if (sDemoCheckerDisplayTime > 300000L) {
                    sDemoCheckerDisplayTime = 300000L;
                } else if (sDemoCheckerDisplayTime == 300000L) {
                    sDemoCheckerDisplayTime = 120000L;
                } else if (sDemoCheckerDisplayTime == 120000L) {
                    sDemoCheckerDisplayTime = 60000L;
                }

                // The listener is read on each run, so one set after the reminders have started
                // still receives the later ones.
                if (_demoListener != null) {
                    _demoListener.onDemoEnabled();
                }

                // Rescheduling comes after the listener call, so the new interval set above is the
                // delay before the next reminder.
                triggerDemoChecker(false);
            }
        }, triggerDelay);
    }

    /**
     * Return true if the ConnectionHelper is correclty initialized.
     *
     * @return true if the ConnectionHelper is correclty initialized.
     */
    public boolean isInitialized() {
        return _isInitialized;
    }

    /**
     * Set the listener to call when the demo mode is active
     */
    public final void setDemoListener(DemoListener demoListener) {
        _demoListener = demoListener;
    }

    /**
     * Set the listener to call when the connection helper has finished to initialize
     */
    public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        _onConnectionHelperInitializedListener = onConnectionHelperInitializedListener;
    }

    /**
     * @return The OnConnectionHelperInitializedListener
     */
    public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
        return _onConnectionHelperInitializedListener;
    }

    /**
     * Set the listener to call the registering to the connection portal is finished
     */
    public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener connectionEstablishedListener) {
        _connectionEstablishedListener = connectionEstablishedListener;
    }

    /**
     * Return the PortalType value, must only be called if the ConnectionHelper is initialized.<br>
     * If the portal token doesn't match the Quark portal token, the portalType is set to {@link AFDPPortalTypeAVE}.
     */
    public final AFDPPortalType getPortalType() {
        // Throws until initialization has succeeded. The value is chosen from the portal string
        // decrypted out of the certificate.
        checkIntegrety();
        return _sharedDataHelper.getPortal();
    }

    /**
     * Return the ConnectionErrorFactory.
     */
    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    /**
     * Return the UserData.
     */
    public UserData getUserData() {
        return _userData;
    }

    /**
     * Set the new user mail and password and save it
     *
     * @param email
     * @param password
     */
    public void saveUser(String email, String password) {
        // Only updates the stored credentials and sends nothing. The next connection opened by
        // executeSessionTask or connect(listener) uses them when isLinked returns true.
        _userData.setUserMail(email);
        _userData.setPassword(password);
        _userData.save(_context);
    }

    /**
     * Reset the current userData
     */
    public void resetUserData() {
        // Clears the stored credentials; connect does the same itself when a linked login is
        // rejected.
        _userData.reset(_context);
    }

    /**
     * Return true if a user is linked
     */
    public boolean isLinked() {
        return _userData.isLinked();
    }

    /**
     * Return the user email
     */
    public String getLinkedLogin() {
        return _userData.getUserMail();
    }

    /**
     * @return the user password
     */
    public String getLinkedPassword() {
        return _userData.getPassword();
    }

    /**
     * Returns true if a session is opened, which means that calls can be done.
     *
     * @return true if session opened.
     */
    public boolean hasSessionOpen() {
        // A non-null token is enough; the token is not checked locally.
        return _sessionID != null;
    }

    /**
     * Closes the session so that next ConnectionHelper requests will be rejected.
     */
    public void closeSession() {
        // Besides making the next queued request reconnect, this makes onPostExecute drop the
        // replies of tasks that ran under the old token, because their recorded token no longer
        // matches.
        _sessionID = null;
    }

    /**
     * Returns if the device is allowed to run public issues
     *
     * @return true if the deviceID is a tester
     */
    public boolean isTester() {
        return _isTester;
    }

    /**
     * Check if the ConnectionHelper is available, throw an exception if it is not the case.
     */
    private void checkIntegrety() {

        // Guard called by every request method; it throws instead of letting a request run without
        // keys or URLs.
        if (!_isInitialized) {
            throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized.");
        }
    }

    /**
     * Method used to execute some request when the connection helper initialize the session.<br>
     */
    private void executeSessionTask(AsyncDPRequestTask requestDPTask) {
        // Three cases under the lock. If a connection is already running, the task waits. If there
        // is no session and the network is up, the task waits and a connection starts, with the
        // saved account or the device identity. Otherwise the task runs now; without a session it
        // fails inside doInBackground with NoSessionError, or with NoConnectionError when it needs
        // no session but the network is down.
        synchronized (_connectionInProgressLock) {
            if (_isConnectionInProgress) {
                _pendingRequest.add(requestDPTask);
            } else {
                //Lauch connection now.
                if (!hasSessionOpen() && Internet.checkInternetConnection(_context)) {
                    // The task is parked before connect is called, so the release loop in
                    // connect's reply is sure to include it. connect sets the in-progress flag on
                    // this same lock, which the current thread already holds.
                    _pendingRequest.add(requestDPTask);
                    if (isLinked()) {
                        connect(_userData.getUserMail(), _userData.getPassword(), null, true);
                    } else {
                        connect(null, null, null, true);
                    }
                } else {
                    // A session already exists, or there is no network; either way the task goes
                    // out now and reports its own error if it cannot be sent.
                    requestDPTask.submit();
                }
            }
        }
    }

    /**
     * Start a friendly connect with server to the ConnectionHelper.<br>
     * User account is retrieved from the deviceID and the token is received.<br>
     * <p/>
     * If there is a failure to connect, the method try to connect again.<br>
     *
     * @param connectionListener (Optional) The callback to notify when the deviceID is connected.
     */
    public void connect(final OnConnectionEstablishedListener connectionListener) {
        // Uses the saved account when one is linked and the device identity otherwise. With no
        // network, the listener gets NoConnectionError synchronously on the caller's thread.
        checkIntegrety();

        if (Internet.checkInternetConnection(_context)) {
            if (isLinked()) {
                connectSavedUser(connectionListener);
            } else {
                connectWithDeviceID(connectionListener);
            }
        } else {
            // As elsewhere in this class, an explicit listener takes precedence and the stored one
            // is used only when none is passed; they are never both called.
            if (connectionListener != null) {
                connectionListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError));
            } else if (_connectionEstablishedListener != null) {
                _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError));
            }
        }
    }

    /**
     * Start a connect with server to the ConnectionHelper.<br>
     * User account is retrieved from the username and password and the token is received.<br>
     * <br>
     * If there is a failure to connect, the method try to connect again.<br>
     *
     * @param user               The email/username corresponding to the desired account.
     * @param password           The password corresponding to the desired account.
     * @param connectionListener (Optional) The callback to notify when the user will be connected.
     */
    public void connectWithUser(String user, String password, OnConnectionEstablishedListener connectionListener) {
        checkIntegrety();
        // Null or empty credentials are rejected synchronously with BadParameterError, before any
        // network check.
        if (user != null && user.length() > 0 && password != null && password.length() > 0) {
            connect(user, password, connectionListener, true);
        } else {
            if (connectionListener != null) {
                connectionListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.BadParameterError));
            } else if (_connectionEstablishedListener != null) {
                _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.BadParameterError));
            }
        }
    }

    /**
     * Connect with the user saved in userData.<br>
     *
     * @param connectionListener (Optional) The callback to notify when the user will be connected.
     */
    private void connectSavedUser(OnConnectionEstablishedListener connectionListener) {
        checkIntegrety();

        // A saved-user connect with nothing saved reports UserNotFoundError instead of falling
        // back to the device identity.
        if (isLinked()) {
            connectWithUser(_userData.getUserMail(), _userData.getPassword(), connectionListener);
        } else {
            if (connectionListener != null) {
                connectionListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.UserNotFoundError));
            } else if (_connectionEstablishedListener != null) {
                _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.UserNotFoundError));
            }
        }
    }

    /**
     * Connect to the portal with the deviceID.<br>
     * <p/>
     * This method works as a lite connection system.<br>
     * <p/>
     * <br><b>Note: Only use this method if you need lite connection.</b></p> {@link connect}
     *
     * @param connectionListener (optional) The callback to notify when the deviceID is connected.
     */
    private void connectWithDeviceID(OnConnectionEstablishedListener connectionListener) {
        checkIntegrety();

        // Refuses to open a second device session; an existing token yields SessionExistError and
        // no hello is sent.
        if (_sessionID == null) {
            connect(null, null, connectionListener, true);
        } else {
            if (connectionListener != null) {
                connectionListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.SessionExistError));
            } else if (_connectionEstablishedListener != null) {
                _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionError.ConnectionErrorType.SessionExistError));
            }
        }
    }

    /**
     * Connect to the ConnectionHelper.<br>
     * Without email and password, the connection is done with the deviceID.<br>
     *
     * @param email                           The email/username corresponding to the desired account.
     * @param password                        The password corresponding to the desired account.
     * @param onConnectionEstablishedListener The callback to notify when the connection is established.
     * @param forceReconnection               Set to <b>true</b> if reconnection is needed.
     */
    public void connect(final String email, final String password, final OnConnectionEstablishedListener onConnectionEstablishedListener, final boolean forceReconnection) {
        checkIntegrety();

        // Marking the connection as running before anything else makes executeSessionTask park
        // later requests until the final reply below clears the flag.
        synchronized (_connectionInProgressLock) {
            _isConnectionInProgress = true;
        }

        // Counts this attempt; the reply handler compares the count with CONNECTION_MAX_RETRY and
        // resets it when the cycle ends.
        _connectionRetryCount++;

        // Display metrics are read again on every attempt and sent as width by height in pixels,
        // for example 1080x1920.
        Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        String screenSize = width + "x" + height;

        String openUDID = getOpenUDID(_context);

        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("os", "Android");
        deviceInfo.put("version", Build.VERSION.RELEASE);
        deviceInfo.put("modele", Build.MODEL);
        deviceInfo.put("screenSize", screenSize);

        final HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("pattern", "hello");
        // The same device identifier goes out as openUDID and as uid, and as legacyUDID with a
        // legacy_ prefix: for abc that is legacy_abc.
        postDataDict.put("openUDID", openUDID);
        postDataDict.put("uid", openUDID);
        postDataDict.put("legacyUDID", "legacy_" + openUDID);
        postDataDict.put("deviceInformation", deviceInfo);

        // Without both credentials, the hello identifies only the device.
        if (email != null && password != null) {
            postDataDict.put("email", email);
            postDataDict.put("password", password);
        }

        // The hello is submitted directly rather than through executeSessionTask, which would park
        // it behind the in-progress flag set above.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, postDataDict, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ConnectionErrorType errortype = ConnectionErrorType.NoError;

                    HashMap<String, Object> dataMap = response.getDataMap();

                    // The reply names the application it was issued for; it must match the package
                    // name, or PACKAGE_DEBUG when that is non-empty.
                    String realApplicationBundleId = _context.getPackageName();
                    if (!StringUtils.isNullOrEmpty(PACKAGE_DEBUG)) {
                        //Add Package for debug
                        realApplicationBundleId = PACKAGE_DEBUG;
                    }

                    // A reply for another bundle becomes BadApplicationError, and the token and
                    // tester flag are then not stored.
                    if (!dataMap.get("applicationBundleId").equals(realApplicationBundleId)) {
                        errortype = ConnectionErrorType.BadApplicationError;
                    }

                    boolean isCorrectEncryption = dataMap.get("applicationBundleId").equals(realApplicationBundleId);

                    if (errortype == ConnectionErrorType.NoError) {
                        // tester must arrive as a JSON boolean, which getValueFromJsonElement
                        // turns into Boolean. The token becomes the session used by every later
                        // request.
                        _isTester = (Boolean) dataMap.get("tester");
                        _sessionID = (String) dataMap.get("token");
                        if (LOG_ENABLE) {
                            Log.i("DPConnect", "Connected to the publishing portal : " + _sharedDataHelper._portalType + " (testDevice=" + _isTester + ")");
                        }
                    }
                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(errortype));
                }

                boolean isReconnecting = false;

                // A rejected login for a linked account drops the saved credentials and retries
                // with the device identity, without checking the retry count.
                if (response.getConnectionError().getType() == ConnectionErrorType.BadLoginError && _userData.isLinked()) {
                    isReconnecting = true;
                    _userData.reset(_context);
                    connect(null, null, onConnectionEstablishedListener, true);
                } else if (forceReconnection && response.getConnectionError().getType() != ConnectionErrorType.NoError && _connectionRetryCount < CONNECTION_MAX_RETRY) {
                    // Any other failure is retried with the same credentials while attempts
                    // remain. Trace with forceReconnection true: attempt 1 fails with a count of
                    // 1, below 3, so it retries; attempt 2 does the same; after attempt 3 the
                    // count is 3, which stops. A success also reaches the last branch, which
                    // resets the count.
                    isReconnecting = true;
                    connect(email, password, onConnectionEstablishedListener, true);
                } else {
                    // Ends the cycle: the next connect starts counting from one again.
                    _connectionRetryCount = 0;
                }

                // Only the final reply of a cycle ends it; while a retry is running, the flag
                // stays set and parked tasks keep waiting.
                if (!isReconnecting) {
                    synchronized (_connectionInProgressLock) {
                        //close connection.
                        _isConnectionInProgress = false;

                        //Launch pending request.
                        for (ConnectionHelper.AsyncDPRequestTask requestTask : _pendingRequest) {
                            // Parked tasks are submitted whatever the outcome. Without a session
                            // each one fails with NoSessionError, and its onPostExecute then
                            // resends it once through executeSessionTask.
                            requestTask.submit();
                        }

                        //Reset pendingRequest
                        _pendingRequest.clear();
                    }


                    //Call onConnectionEstablishedListener
                    if (onConnectionEstablishedListener != null) {
                        // The listener receives the final error only, never the intermediate ones
                        // of retried attempts.
                        onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    } else if (_connectionEstablishedListener != null) {
                        _connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    }
                }
            }
        });

        requestTask.submit();
    }

    /**
     * Build the URL of a request without sending it.
     */
    public String buildURLRequest(AFDPConnectionRequest requestId, HashMap<String, Object> postDataDict) {
        // Runs the normal request pipeline in URL-only mode and waits on get() for the background
        // step; no HTTP call is made and there is no callback.
        checkIntegrety();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(requestId, postDataDict, null, null);
        // The URL is stored on the response only when the request passes the readiness, session
        // and bundle checks in doInBackground, so a refused request yields no URL here.
        requestTask.setOnlyBuildURL(true);
        requestTask.submit();

        String urlRequest = null;
        try {
            // Interruption or a failed task is logged and leaves the result null.
            ConnectionResponse response = requestTask.get();
            urlRequest = response.getURLRequest();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return urlRequest;
    }

    /**
     * Create a user account with a username and a password.
     *
     * @param user                  The user username.
     * @param password              The user password.
     * @param checkMailFormat       (Optional) Set it to <b>true</b> if username is email, <b>false</b> otherwise.
     * @param accountCreationListener The callback to notify when the account will be created.
     */
    public void createAccountWithUser(String user, String password, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
        checkIntegrety();
        boolean isMailValid;

        // With checkMailFormat the user must pass the email validator; otherwise any non-empty
        // string is accepted.
        if (checkMailFormat) {
            isMailValid = WebUtils.validateEmail(user);
        } else {
            isMailValid = !StringUtils.isNullOrEmpty(user);
        }

        // The password must be non-empty in both modes.
        if (isMailValid && !StringUtils.isNullOrEmpty(password)) {
            HashMap<String, Object> postDataMap = new HashMap<String, Object>();
            postDataMap.put("email", user);
            postDataMap.put("password", password);
            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, postDataMap, null, new ConnectionHelper.RequestCallback() {
                @Override
                public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                    if (accountCreationListener != null) {
                        accountCreationListener.onAccountCreationFinished(response.getConnectionError());
                    }
                }
            });
            // Goes through executeSessionTask, so a session is opened first when possible, even
            // though account creation may also be sent without one.
            executeSessionTask(requestTask);
        } else {
            // The parameter error is posted to the handler, so the listener is called later, never
            // from inside this call. connectWithUser, by contrast, reports its parameter error
            // synchronously.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (accountCreationListener != null) {
                        accountCreationListener.onAccountCreationFinished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
                    }
                }
            });
        }
    }

    /**
     * Retrieve if username is already use.
     *
     * @param user                   The possible username to retrieve.
     * @param lookUpAccountListener The callback to notify if the username is already use or not.
     */
    public void lookupUser(String user, final LookUpAccountListener lookUpAccountListener) {
        checkIntegrety();
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", user);
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, postDataMap, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                // The lookup answer travels only as the error type; no data from the reply is
                // passed on.
                if (lookUpAccountListener != null) {
                    lookUpAccountListener.onLookUpAccountFinished(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Add a free issue to the current account.<br>
     * a user must be logged
     *
     * @param issueId                 The unique issue identifier. cannot be {@code null}.
     * @param onIssueAddedListener The callback to notify if the free issue was added to the current account.
     */
    public void addFreeIssueToCurrentAccount(String issueId, final OnIssueAddedListener onIssueAddedListener) {
        // Passes no receipt, signature or version, so buildFinalReceipt returns an empty string
        // and the request carries an empty receipt field.
        addIssueToCurrentAccount(issueId, null, null, null, onIssueAddedListener);
    }

    /**
     * Add a paid issue to the current account.<br>
     * a user must be logged
     *
     * @param issueId                 The unique issue identifier. cannot be {@code null}.
     * @param receipt                 The receipt returned by the Google Play Billing process. can be {@code null}.
     * @param signature               The signature returned by the Google Play Billing process. can be {@code null}.
     * @param apiVersion              The Billing API version returned by the Google Play Billing process. can be {@code null}.
     * @param onIssueAddedListener The callback to notify if the issue has been created.
     */
    public void addIssueToCurrentAccount(String issueId, String receipt, String signature, String apiVersion, final OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();
        // Purchase details are logged only when LOG_ENABLE is on.
        if (LOG_ENABLE) {
            Log.e(LOG_TAG, "issueId:" + issueId);
            Log.e(LOG_TAG, "receipt:" + receipt);
            Log.e(LOG_TAG, "signature:" + signature);
            Log.e(LOG_TAG, "MARKET_TYPE_ID:" + MARKET_TYPE_ID);
        }
        // Example: receipt abc, no signature and version 3 give a JSON object with receipt YWJj
        // (abc's bytes in Base64) and version 3.
        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion);

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("receipt", receiptToSend);

        // issueId is kept in a separate tag map so the callback can report which issue the reply
        // belongs to; the running task also writes the session token into this map.
        final HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("issueId", issueId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, postDataMap, tagInfoMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onIssueAddedListener != null) {
                    // The issue id comes from the tag map, so it is reported even when the request
                    // failed.
                    onIssueAddedListener.onIssueAdded((String) tagInfoMap.get("issueId"), response.getConnectionError(), null);
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Add an issue selected with a subscription to the current account.<br>
     * a user must be logged
     *
     * @param issueId                 The unique issue identifier. cannot be {@code null}.
     * @param onIssueAddedListener The callback to notify if the issue has been created.
     */
    public void addSelectedIssueToCurrentAccount(String issueId, final OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();
        if (LOG_ENABLE) {
            Log.e(LOG_TAG, "issueId:" + issueId);
            Log.e(LOG_TAG, "MARKET_TYPE_ID:" + MARKET_TYPE_ID);
        }

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        // With Gson's default settings a null map value is left out of the JSON, so this request
        // carries no receipt field at all.
        postDataMap.put("receipt", null);

        final HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("issueId", issueId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, postDataMap, tagInfoMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded((String) tagInfoMap.get("issueId"), response.getConnectionError(), null);
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get the source id of the paid issue selected.<br>
     * a user must be logged
     *
     * @param issueId             The unique issue identifier.
     * @param sourceIssueListener The callback to retrieve the source ID of the paid issue selected.
     */
    public void getSourceForIssue(final String issueId, final String kind, HashMap<String, Object> alternativeMedia, final SourceIssueListener sourceIssueListener) {
        checkIntegrety();

        // Screen size class and density bucket are sent so the server can choose a matching
        // rendition; see getDeviceSizeType and getDeviceDensity.
        String screenSizeField = getDeviceSizeType(_context);
        String screenDensityField = getDeviceDensity(_context);

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("screenSize", screenSizeField);
        postDataMap.put("screenDensity", screenDensityField);

        // alternativeMedia is nested as a map and encoded by Gson as a JSON object.
        if (alternativeMedia != null) {
            postDataMap.put("alternativeMedia", alternativeMedia);
        }

        String kindIssue;
        // A null kind is sent as DEFAULT.
        if (kind == null) {
            kindIssue = ISSUE_KIND_DEFAULT;
        } else {
            kindIssue = kind;
        }
        postDataMap.put("kind", kindIssue);

        // postDataMap doubles as the tag map, so the callback reads issueId back from the map that
        // was sent, along with the session fields the task added to it.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, postDataMap, postDataMap, new ConnectionHelper.RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // On failure, or when the reply has no data, the listener still runs, with empty
                // identifier, source and hash and the DEFAULT kind.
                String issueSource = "";
                String issueID = "";
                String finalHash = "";
                String kind = ISSUE_KIND_DEFAULT;

                HashMap<String, Object> responseDataMap = response.getDataMap();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError && responseDataMap != null) {
                    issueID = (String) tagInfoMap.get("issueId");
                    String issueHash = (String) responseDataMap.get("hash");
                    String applicationID = (String) responseDataMap.get("applicationId");
                    issueSource = (String) responseDataMap.get("source");
                    kind = (String) responseDataMap.get("kind");
                    if (kind == null) {
                        kind = ISSUE_KIND_DEFAULT;
                    }
                    if (LOG_ENABLE) {
                        Log.v(LOG_TAG, "getSourceForIssue() => applicationId : " + applicationID + ", issueId : " + issueID + ", hash : " + issueHash);
                    }
                    // The hash handed on is MD5.getHashString of applicationId, issueId and the
                    // server hash joined with no separator: for A, 7 and h the input is A7h.
                    finalHash = MD5.getHashString(applicationID + issueID + issueHash);
                }

                if (sourceIssueListener != null) {
                    sourceIssueListener.onIssueSourceFinished(issueID, issueSource, finalHash, kind, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Link a device to an existing account.
     *
     * @param user                       The user username.
     * @param password                   The user password.
     * @param onAccountLinkedListener The callback to notify when the device and the user have been linked.
     */
    public void linkDeviceWithUser(String user, String password, final OnAccountLinkedListener onAccountLinkedListener) {
        // Link and unlink only forward the server's verdict; neither changes UserData, so saveUser
        // or resetUserData has to be called separately to keep the stored credentials in step.
        checkIntegrety();
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", user);
        postDataMap.put("password", password);
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, postDataMap, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // Only the error type is passed on; any data in the reply is ignored.
                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Unlink a device from an existing account.
     *
     * @param user                       The user username.
     * @param password                   The user password.
     * @param onAccountUnlinkedListener The callback to notify when the device and the user have been unlinked.
     */
    public void unlinkDeviceWithUser(String user, String password, final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        checkIntegrety();
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("email", user);
        postDataMap.put("password", password);
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, postDataMap, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onAccountUnlinkedListener != null) {
                    onAccountUnlinkedListener.onAccountUnlinked(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all categories of issues from the ConnectionHelper.<br>
     *
     * @param allCategoriesListener The callback to notify if the categories have been retrieved.
     */
    public void getAllCategories(final AllCategoriesListener allCategoriesListener) {
        checkIntegrety();

        // No parameters: the task creates empty maps, and only the session fields are sent.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<CategoryInfo> allCategories = new ArrayList<CategoryInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Expects a categories list whose entries each wrap a category map under a
                    // category key. On any error the listener gets an empty list.
                    ArrayList<HashMap<String, Object>> categoriesData = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("categories");
                    for (HashMap<String, Object> categoryData : categoriesData) {
                        CategoryInfo category = new CategoryInfo((Map<String, Object>) categoryData.get("category"));
                        allCategories.add(category);
                    }
                }
                if (allCategoriesListener != null) {
                    allCategoriesListener.onAllCategoriesFinished(allCategories, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all the ConnectionHelper's issues by sending a filter type (to get free or purchased (paid) issues) .<br>
     *
     * @param categoryId                    The unique identifier of the category of {@code Category} are needed.
     * @param offset                        (Optional) The number of {@code Category} after to be ignored. Set it to 0 if you want it to return the first {@code Category} available.
     * @param getCategories                 If {@code true}, the return object will contain the sub-categories of the parent category identified by {@code categoryId}.
     * @param limit                         (Optional) The maximum number of {@code Title} to return. Set it to 0 or less if you do no want this optional parameter.
     * @param availability                  The filter type used to retrieve issues.
     * @param issuesForCategoryListener The callback to notify if the issues have been retrieved.
     */
    public void getIssuesForCategoryWithId(final String categoryId, int offset, int limit, boolean getCategories, IssueAvailability availability, final IssuesForCategoryListener issuesForCategoryListener) {
        checkIntegrety();
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("categoryId", categoryId);
        postDataDict.put("offset", offset);
        postDataDict.put("getCategories", getCategories);
        postDataDict.put("filter", availability.getFilterCode());

        // limit is sent only when positive, while offset, getCategories and filter are always
        // sent.
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        // The request map doubles as the tag map, so the listener receives the sent parameters
        // together with the session fields the task added.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, postDataDict, postDataDict, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
                List<CategoryInfo> allCategories = new ArrayList<CategoryInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();
                    // Both lists stay empty when content is absent or null; categories and issues
                    // are each optional inside it.
                    if (dataMap.containsKey("content")) {
                        HashMap<String, Object> content = (HashMap<String, Object>) dataMap.get("content");
                        if (content != null) {
                            ArrayList<HashMap<String, Object>> categoriesList = (ArrayList<HashMap<String, Object>>) content.get("categories");
                            if (categoriesList != null) {
                                for (HashMap<String, Object> categoryData : categoriesList) {
                                    CategoryInfo category = new CategoryInfo((Map<String, Object>) categoryData.get("category"));
                                    allCategories.add(category);
                                }
                            }

                            ArrayList<HashMap<String, Object>> issuesList = (ArrayList<HashMap<String, Object>>) content.get("issues");
                            if (issuesList != null) {
                                for (HashMap<String, Object> issueData : issuesList) {
                                    IssueInfo issue = new IssueInfo((Map<String, Object>) issueData.get("issue"));
                                    allIssues.add(issue);
                                }
                            }
                        }
                    }
                }
                if (issuesForCategoryListener != null) {
                    issuesForCategoryListener.onIssuesForCategoriesFinished(allIssues, allCategories, tagInfoMap, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all titles of issues from the ConnectionHelper.<br>
     *
     * @param allTitlesListener The callback to notify if the titles have been retrieved.
     */
    public void getAllTitles(final AllTitlesListener allTitlesListener) {
        checkIntegrety();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, null, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                ArrayList<TitleInfo> allTitles = new ArrayList<TitleInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Each entry of titles wraps one title map under a title key; on error the
                    // list stays empty.
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("titles");
                    for (HashMap<String, Object> titleData : list) {
                        TitleInfo title = new TitleInfo((Map<String, Object>) titleData.get("title"));
                        allTitles.add(title);
                    }
                }
                if (allTitlesListener != null) {
                    allTitlesListener.onAllTitlesFinished(allTitles, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all the titles's issues of issues from the ConnectionHelper.<br>
     * A filter type can be set to separate free issues from paid issues.
     *
     * @param titleId           the reference title to get all issues from.
     * @param sinceDate         (Optional) Set {@code null} to use the current date.
     * @param issueAvailability The filter type used to retrieve issues.
     * @param allIssuesListener The callback to notify if the issues have been retrieved.
     */
    public void getIssuesForTitle(final String titleId, Date sinceDate, IssueAvailability issueAvailability, final AllIssuesListener allIssuesListener) {
        checkIntegrety();

        // A null date means now.
        if (sinceDate == null) {
            sinceDate = new Date();
        }

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);
        // The server takes seconds, so milliseconds are divided by 1000 with truncation: 90500 ms
        // becomes 90.
        postDataMap.put("timestamp", sinceDate.getTime() / 1000l);
        postDataMap.put("filter", issueAvailability.getFilterCode());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, postDataMap, postDataMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String titleID = (String) tagInfoMap.get("titleId");
                List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");
                    for (HashMap<String, Object> issueData : issues) {
                        IssueInfo issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));
                        allIssues.add(issue);
                    }
                }

                if (allIssuesListener != null) {
                    allIssuesListener.onAllIssuesFinished(titleID, allIssues, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all the ConnectionHelper's issues of issues from the ConnectionHelper by using a request.<br>
     *
     * @param queries                          The list of request which be used to retrieve issues
     * @param allIssuesWithSimpleQueryListener The callback to notify if the issues have been retrieved.
     */
    public void getIssuesWithSimpleQuery(final List<TitleQuery> queries, final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        JSONArray queryArray = new JSONArray();

        Iterator<TitleQuery> titleQueryIterator = queries.iterator();

        while (titleQueryIterator.hasNext()) {
            TitleQuery query = titleQueryIterator.next();

            // A query whose map is null is skipped; if that leaves nothing, the request is not
            // sent.
            HashMap<String, Object> queryDict = query.toHashMap();
            if (queryDict != null) {
                JSONObject json = new JSONObject(queryDict);
                queryArray.put(json);
            }
        }

        String JSONQuery = queryArray.toString();

        // An empty query list, or one where every query was skipped, gets MalformedDataError
        // synchronously with a null result map, before any network check.
        if (!StringUtils.isNullOrEmpty(JSONQuery) && queries.size() != 0 && queryArray.length() != 0) {
            postDataMap.put("query", JSONQuery);

            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, postDataMap, null, new ConnectionHelper.RequestCallback() {
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    HashMap<String, Object> allIssues = new HashMap<String, Object>();
                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

                        ArrayList<HashMap<String, Object>> contents = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");

                        for (HashMap<String, Object> content : contents) {
                            // Each reply entry pairs a titleIdentifier with its issues; the result
                            // is keyed by that identifier, and each value is a map holding the
                            // IssueInfo list under issues.
                            String titleId = (String) content.get("titleIdentifier");

                            List<IssueInfo> issuesInfos = new ArrayList<IssueInfo>();

                            List<Object> issues = (ArrayList<Object>) content.get("issues");
                            for (int i = 0; i < issues.size(); i++) {
                                HashMap<String, Object> issue = (HashMap<String, Object>) issues.get(i);

                                IssueInfo issueInfo = new IssueInfo((HashMap<String, Object>) issue.get("issue"));
                                if (issueInfo != null) {
                                    issuesInfos.add(issueInfo);
                                }
                            }

                            // Titles whose list ends up empty are left out of the result.
                            if (issuesInfos.size() > 0) {
                                HashMap<String, Object> issueContents = new HashMap<String, Object>();
                                issueContents.put("issues", issuesInfos);
                                allIssues.put(titleId, issueContents);
                            }
                        }
                    }
                    if (allIssuesWithSimpleQueryListener != null) {
                        allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(allIssues, response.getConnectionError());

                    }
                }
            });
            executeSessionTask(requestTask);
        } else {
            // Unlike the asynchronous path, this error reaches the listener on the caller's
            // thread.
            if (allIssuesWithSimpleQueryListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError);
                allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null, error);
            }
        }
    }

    /**
     * Get all purchased (paid) issues of the user connected.
     *
     * @param purchasedIssuesListener The callback to notify if the purchased issues have been retrieved.
     */
    public void getPurchasedIssues(final PurchasedIssuesListener purchasedIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // Only session fields are sent; the reply's issues list uses the same issue wrapper as the
        // other issue queries.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, postDataMap, postDataMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> purchasedIssues = new ArrayList<IssueInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");
                    for (HashMap<String, Object> issueData : issues) {
                        IssueInfo issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));
                        purchasedIssues.add(issue);
                    }
                }
                if (purchasedIssuesListener != null) {
                    purchasedIssuesListener.onPurchasedIssuesFinished(purchasedIssues, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all issues in user library of the user connected.
     *
     * @param limit                             (Optional) The maximum number of {@code Title} to return. Set it to 0 or less if you do no want this optional parameter.
     * @param offset                            (Optional) The number of {@code Title} after to be ignored. Set it to 0 if you want it to return the first {@code Title} available.
     * @param displayInLibraryIssuesListener The callback to notify if the issues have been retrieved.
     */
    public void getUserLibrary(int limit, int offset, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        // offset is sent when zero or more and limit only when positive, so passing 0 for limit
        // and -1 for offset sends neither.
        if (offset >= 0) {
            postDataDict.put("offset", offset);
        }
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, postDataDict, postDataDict, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> userLibraryIssues = new ArrayList<IssueInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("issues");
                    for (HashMap<String, Object> issueData : issues) {
                        IssueInfo issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));
                        userLibraryIssues.add(issue);
                    }
                }
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(userLibraryIssues, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Remove issues from user library of the user connected.
     *
     * @param issueIds                          The identifiers of the issues that will be removed.
     * @param displayInLibraryIssuesListener The callback to notify if the issues have been removed
     */
    public void removeIssuesFromUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        // The identifier list itself goes into the request and is encoded by Gson as a JSON array.
        postDataDict.put("issueIds", issueIds);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, postDataDict, postDataDict, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    // The listener receives the caller's identifiers, not anything read from the
                    // reply.
                    displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Add issues into user library of the user connected.
     *
     * @param issueIds                          The identifiers of the issues that will be added.
     * @param displayInLibraryIssuesListener The callback to notify if the issues have been added
     */
    public void addIssuesToUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, postDataDict, postDataDict, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }


    /**
     * Clean all purchases of the current user
     *
     * @param listener the listener called when the reset of end
     */
    public void resetPurchases(final ResetPurchasesListener listener) {
        checkIntegrety();
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        // Sends the account clean service; only the error type is reported back.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, postDataDict, postDataDict, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (listener != null) {
                    listener.onResetPurchasesWithError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Search specific issues by searching word in issue's property.
     *
     * @param searchTerm              The search text.
     * @param searchIssuesListener The callback to notify when issues with the specific search text have been retrieved.
     */
    public void searchIssuesWithTerm(String searchTerm, final SearchIssuesListener searchIssuesListener) {
        checkIntegrety();
        // Words split on spaces are joined with semicolons, skipping empty pieces: '  cats   dogs
        // ' becomes cats;dogs.
        StringTokenizer brutTokens = new StringTokenizer(searchTerm, " ");
        String tokens = "";
        int i = 0;
        while (brutTokens.hasMoreElements()) {
            String resultString = brutTokens.nextElement().toString();
            if (!StringUtils.isNullOrEmpty(resultString)) {
                if (i == 0) {
                    tokens = resultString;
                } else {
                    tokens = tokens + ";" + resultString;
                }
                i++;
            }
        }

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        // When no word remains, the tokens field is omitted and the server receives a search with
        // no terms.
        if (!StringUtils.isNullOrEmpty(tokens)) {
            postDataDict.put("tokens", tokens);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> searchIssues = new ArrayList<IssueInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();
                    // Every level of the reply is checked before use, so a missing issues list or
                    // an entry without issue just yields fewer results.
                    if (dataMap != null && dataMap.containsKey("issues")) {
                        ArrayList<HashMap<String, Object>> issues = (ArrayList<HashMap<String, Object>>) dataMap.get("issues");
                        if (issues != null) {
                            for (HashMap<String, Object> issueData : issues) {
                                if (issueData.containsKey("issue")) {
                                    IssueInfo issue = new IssueInfo((HashMap<String, Object>) issueData.get("issue"));
                                    if (issue != null) {
                                        searchIssues.add(issue);
                                    }
                                }
                            }
                        }
                    }
                }
                if (searchIssuesListener != null) {
                    searchIssuesListener.onSearchIssuesFinished(searchIssues, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get the url of a vignette that you want to set to an issue.
     *
     * @param imageType The type of image that you want to set.
     * @param issueId   The issue identifier wich the thumb is liked to.
     */
    public String getImageUrlForIssue(IssueImageType imageType, String issueId) {
        // A default Point is 0 by 0, which adds no size parameters.
        return getImageUrlForIssue(imageType, issueId, new Point());
    }

    /**
     * Get the url of a vignette that you want to set to an issue.
     *
     * @param imageType The type of image that you want to set.
     * @param issueId   The issue identifier wich the thumb is liked to.
     * @param size      The size desired for the image.
     */
    public String getImageUrlForIssue(IssueImageType imageType, String issueId, Point size) {
        checkIntegrety();
        String mediaType;
        String imgSize = "";

        // Unknown image types fall back to the thumbnail path, like the Thumb type.
        switch (imageType) {
            case AFDPConnectionIssueImageThumb:
                mediaType = "thumbnail";
                break;
            case AFDPConnectionIssueImageMiniThumb:
                mediaType = "thumbnail/low";
                break;
            case AFDPConnectionIssueImagePreview:
                mediaType = "preview";
                break;
            case AFDPConnectionIssueImageSummary:
                mediaType = "summary";
                break;
            default:
                mediaType = "thumbnail";
                break;
        }

        // Size parameters are added only when both sides are positive: 100 by 200 gives
        // &width=100&height=200&upscale=true.
        if (size.x > 0 && size.y > 0) {
            imgSize = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
        }

        // A missing trailing slash is appended to the stored field itself, so later calls find it
        // already in place.
        if (!_avePublishingMediaUrl.endsWith("/")) {
            _avePublishingMediaUrl += "/";
        }

        // Example: issue 123 as Thumb at 100 by 200 gives the media base followed by
        // 123/thumbnail?format=png&width=100&height=200&upscale=true. Nothing is sent to the
        // server.
        return _avePublishingMediaUrl + issueId + "/" + mediaType + "?format=png" + imgSize;
    }

    /**
     * Get the url of a vignette that you want to set to a title.
     *
     * @param titleId The title identifier wich the thumb is liked to.
     */
    public String getImageUrlForTitle(String titleId) {
        return getImageUrlForTitle(titleId, new Point());
    }

    /**
     * Get the url of a vignette that you want to set to a title.
     *
     * @param titleId The title identifier wich the thumb is liked to.
     * @param size    The size desired for the image.
     */
    public String getImageUrlForTitle(String titleId, Point size) {
        checkIntegrety();
        String imgSize = "";

        if (size.x > 0 && size.y > 0) {
            imgSize = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
        }

        if (!_avePublishingMediaUrl.endsWith("/")) {
            _avePublishingMediaUrl += "/";
        }

        // Title images live under the title/ path of the media base, with the same optional size
        // suffix.
        return _avePublishingMediaUrl + "title/" + titleId + "?format=png" + imgSize;
    }

    private String getDefaultMediaUrl() {
        // Called from DataHelper.initWithPath after the core URL has been assigned, which this
        // method needs for the preprod comparison below.
        String imgUrl;
        AFDPPortalType portalType = _sharedDataHelper.getPortal();

        if (portalType == null) {
            portalType = AFDPPortalTypeAVE;
        }

        if (portalType == AFDPPortalTypeQuark) {
            imgUrl = AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL;
        } else {
            // A null portal type counts as the default type; only then does the core URL decide
            // between the preprod and production media hosts.
            if (_avePublishingCoreUrl.equals(AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL)) {
                imgUrl = AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL;
            } else {
                imgUrl = AVEPUBLISHING_MEDIA_DEFAULT_URL;
            }
        }

        return imgUrl;
    }

    /**
     * Get all the ConnectionHelper's subscriptions.<br>
     *
     * @param titleId                     reference title to get all subscriptions from.
     * @param userSubscriptionsListener The callback to notify if the subscriptions have been retrieved.
     */
    public void getUserSubscriptionsForTitle(String titleId, final UserSubscriptionsListener userSubscriptionsListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);
        // The request map doubles as the tag map, so titleId is read back for the listener; each
        // entry of products wraps one product map under a product key.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, postDataMap, postDataMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<ProductInfo> allSubscriptions = new ArrayList<ProductInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("products");
                    for (HashMap<String, Object> productData : products) {
                        ProductInfo product = new ProductInfo((HashMap<String, Object>) productData.get("product"));
                        allSubscriptions.add(product);
                    }
                }
                if (userSubscriptionsListener != null) {
                    userSubscriptionsListener.onUserSubscriptionsFinished((String) tagInfoMap.get("titleId"), allSubscriptions, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get all the ConnectionHelper's subscriptions.<br>
     *
     * @param onApplicationUserSubscriptionsFinishedListener The callback to notify if the subscriptions have been retrieved.
     */
    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // Same reply shape as getUserSubscriptionsForTitle, without a title filter.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, postDataMap, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<ProductInfo> allSubscriptions = new ArrayList<ProductInfo>();
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) response.getDataMap().get("products");
                    for (HashMap<String, Object> productData : products) {
                        ProductInfo product = new ProductInfo((HashMap<String, Object>) productData.get("product"));
                        allSubscriptions.add(product);
                    }
                }
                if (onApplicationUserSubscriptionsFinishedListener != null) {
                    onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(allSubscriptions, response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }


    /**
     * Add a paid subscription to the current account.<br>
     * a user must be logged
     *
     * @param subscriptionId                     The unique subscription identifier. cannot be {@code null}.
     * @param titleId                         The unique title identifier. cannot be {@code null}.
     * @param receipt                         The receipt returned by the Google Play Billing process. can be {@code null}.
     * @param signature                       The signature returned by the Google Play Billing process. can be {@code null}.
     * @param apiVersion                      The Billing API version returned by the Google Play Billing process. can be {@code null}.
     * @param onSubscriptionAddedListener The callback to notify if the subscription has been created.
     */
    public void addSubscriptionToCurrentAccount(String subscriptionId, String titleId, String receipt, String signature, String apiVersion, final OnSubscriptionAddedListener onSubscriptionAddedListener) {
        checkIntegrety();

        // The receipt, signature and version are packed by buildFinalReceipt, as for issue
        // purchases.
        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion);

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);
        postDataMap.put("receipt", receiptToSend);
        postDataMap.put("productId", subscriptionId);

        final HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("titleId", titleId);
        tagInfoMap.put("productId", subscriptionId);
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, postDataMap, tagInfoMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // On failure the listener gets empty strings for both identifiers, not the ones
                // that were requested.
                String titleID = "";
                String subscriptionsID = "";
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    titleID = (String) tagInfoMap.get("titleId");
                    subscriptionsID = (String) tagInfoMap.get("productId");
                }
                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(titleID, subscriptionsID, response.getConnectionError(), null);
                }
            }

        });
        executeSessionTask(requestTask);
    }

    /**
     * Restore transaction for issue or subscription to the current account.<br>
     * a user must be logged
     *
     * @param receipt                        The receipt returned by the Google Play Billing process. can be {@code null}.
     * @param signature                      The signature returned by the Google Play Billing process. can be {@code null}.
     * @param apiVersion                     The Billing API version returned by the Google Play Billing process. can be {@code null}.
     * @param onTransactionRestoredListener The callback to notify if the transaction has been restored.
     */
    public void restoreTransaction(String receipt, String signature, String payload, String apiVersion, final OnTransactionRestoredListener onTransactionRestoredListener) {
        checkIntegrety();

        // Only the packed receipt is sent.
        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion);

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("receipt", receiptToSend);

        final HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        // The payload is not sent; it rides in the tag map only so it can be handed back to the
        // listener with the result.
        tagInfoMap.put("payload", payload);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, postDataMap, tagInfoMap, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String payload = (String) tagInfoMap.get("payload");
                if (onTransactionRestoredListener != null) {
                    onTransactionRestoredListener.onTransactionRestored(response.getConnectionError(), payload);
                }
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Get the system featured item content.<br>
     *
     * @param key                               The string used to get the correct result.
     * @param locale                            The locale requested.
     * @param onConnectionHelperFeaturedItemsListener The callback to notify when all featured items have been retrieved
     */
    public void getFeaturedItemsWithKey(String key, String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
        // A missing key is filled from the device type: phone for phones, tablet for anything
        // else.
        if (StringUtils.isNullOrEmpty(key)) {
            // Try to retrieve key from device scale
            if (DeviceType.PHONE == DeviceUtils.getDeviceType(_context)) {
                key = "phone";
            } else {
                key = "tablet";
            }
        }

        // A missing locale falls back to the default locale's language code, such as en.
        String s = locale;
        if (StringUtils.isNullOrEmpty(locale)) {
            // Try to retrieve locale from System
            s = Locale.getDefault().getLanguage();
        }

        // The defaults above are worked out before the initialization check, which still runs
        // before anything is sent.
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", s);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, postDataMap, null, new ConnectionHelper.RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, final ConnectionResponse response) {
                if (onConnectionHelperFeaturedItemsListener != null) {
                    // The reply's data map is handed on unconverted, next to the error.
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(response.getDataMap(), response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    // HTTP REQUESTS
    private ConnectionResponse sendHTTPRequest(HashMap<String, String> postDataMap) {
        // Called from doInBackground: it POSTs the outer form fields to the core URL and turns the
        // outcome into a ConnectionResponse.
        HTTPRequest httpRequest = new HTTPRequest(_avePublishingCoreUrl, AsyncHTTPRequest.HTTPRequestMethodType.POST, postDataMap);
        httpRequest.connect();
        return this.parseResponse(httpRequest);
    }

    /**
     * Parses the response.
     *
     * @param httpRequest The HTTP connection object.
     * @return The connection response object.
     */
    public ConnectionResponse parseResponse(HTTPRequest httpRequest) {
        // On HTTP success, the portal's status selects the error type and its message is attached;
        // the data block is decrypted only when the status means no error. Transport failures map
        // to TimeOutError, BadParameterError or ServerError.
        ConnectionResponse response = new ConnectionResponse();

        ConnectionError connectionError;
        if (httpRequest.isSuccess()) {
            String serverResponse = httpRequest.getResponseResult();
            HashMap<String, Object> resultDict = parseJsonServerResponse(serverResponse);

            int status = -1;

            String message = (String) resultDict.get("message");
            JSONObject jsonDataObject = (JSONObject) resultDict.get("data");

            try {
                // A missing or non-numeric status leaves -1; parseJsonServerResponse already
                // writes -1 as text when the result block is absent.
                status = Integer.parseInt((String) resultDict.get("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The error is chosen from the status before decryption, so a later decoding failure
            // replaces it below.
            connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.getConnectionErrorType(status));
            connectionError.setAditionalMessage(message);

            HashMap<String, Object> dataMapEncrypted = null;
            HashMap<String, Object> dataMapDecrypted = null;
            try {
                // Decryption takes two parses: the data JSON becomes a map of crypt and seal
                // parts, the native call turns them into plain JSON text, and that text is parsed
                // into the map callers read. Any exception, including a null or malformed
                // decrypted string, replaces the error with DecodedResponseError.
                if (status == ConnectionErrorType.NoError.getConnectionError() && jsonDataObject != null) {
                    dataMapEncrypted = _sharedDataHelper.dictionaryWithJSONString(jsonDataObject.toString());

                    String dataDecrypted = _sharedDataHelper.stringWithDataDictionary(dataMapEncrypted);
                    dataMapDecrypted = _sharedDataHelper.dictionaryWithJSONString(dataDecrypted);
                }
                response.setEncryptedDataMap(dataMapEncrypted);
                response.setDecryptedDataMap(dataMapDecrypted);
                response.setConnectionError(connectionError);
            } catch (Exception e) {
                e.printStackTrace();
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.DecodedResponseError));
            }
        } else {
            // Timeouts, unusable URLs or POST parameters, and every other transport failure are
            // told apart so that callers can react differently.
            if (httpRequest.getError() == HTTPRequest.ERROR_TIMEOUT) {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.TimeOutError));
            } else if (httpRequest.getError() == HTTPRequest.ERROR_MALFORMED_URL || httpRequest.getError() == HTTPRequest.ERROR_PARAMETER_POST) {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
            } else {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError));
            }
        }

        return response;
    }

    private String getURLRequest(String url, HashMap<String, String> args) {
        // Joins the arguments as key=value pairs after a ?, separated by &, in HashMap iteration
        // order and with values inserted as they are: for base u and {a=1} the result is u?a=1. A
        // null or empty map leaves the URL unchanged.
        String output = url;

        if (args != null && !args.isEmpty()) {
            output += "?";
            Set<String> listKey = args.keySet();
            int argPos = 0;
            for (String key : listKey) {
                if (argPos != 0) {
                    output += "&";
                }

                output += key + "=" + args.get(key);
                argPos++;
            }
        }

        return output;
    }

    /**
     * Return the OpenUDID of the device.
     */
    private static String getOpenUDID(Context context) {
        return DeviceUtils.getOpenUDID(context);
    }

    /**
     * Test the presence of the certificat.aveapp
     *
     * @param path the path of the certificate file
     */
    protected final static boolean canFindCertificate(String path) {
        // A non-empty path is checked on the file system; otherwise the bundled resource is looked
        // up through the class loader.
        boolean result;
        if (path != null && !path.equals("")) {
            File certificateFile = new File(path);
            result = certificateFile.exists();
        } else {
            URL url = ConnectionHelper.class.getClassLoader().getResource(CERTIFICATE_DEFAULT_LOCATION);
            if (url != null) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }


    /**
     * Get the inputstream of the certificate file.<br>
     *
     * @param c               context of the application.
     * @param certificatePath if certificatePath is not null, open file with path, else openning default location
     * @return InputStream of the certificate file, or null if it can't be opened.
     */
    private static InputStream getCertificateInputStream(Context c, String certificatePath) {
        // Returns null when the file is missing or cannot be opened; the stream goes straight to
        // the certificate parser.
        InputStream myInput = null;

        if (certificatePath != null) {
            File certificateFile = new File(certificatePath);
            if (certificateFile.exists()) {
                try {
                    myInput = new FileInputStream(certificateFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            myInput = ResourceUtils.getInputStream(c, ConnectionHelper.class, CERTIFICATE_DEFAULT_LOCATION);
        }

        return myInput;
    }

    /**
     * Encrypt or decrypt data with AES, returns null on failure.
     */
    private static byte[] chiffrement_sym(int encryptionMode, byte[] input, SecretKey key) {
        byte[] output;
        try {
            // AES in ECB mode with no padding, so the input must be a multiple of 16 bytes. Any
            // failure, such as an input of another length, is logged and yields null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encryptionMode, key);
            output = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    /**
     * Extract the status, message and data of a server response.
     */
    protected static HashMap<String, Object> parseJsonServerResponse(String response) {
        // Always returns the same three keys: status as decimal text (-1 when the result block or
        // its status is missing), message, and the data object or null. A result block with status
        // 5 gives the string 5.
        HashMap<String, Object> output = new HashMap<String, Object>();
        JSONObject jsonObject = null;
        JSONObject jsonResultObject = null;
        JSONObject jsonDataObject = null;

        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            Log.e(LOG_TAG, " server response : " + e.toString());
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                // Each part is read on its own, so a reply that lacks data or result still yields
                // the other fields.
                jsonResultObject = jsonObject.getJSONObject("result");
            } catch (JSONException e) {
                Log.e(LOG_TAG, " server response : can't parse result from json.  " + e.toString());
                e.printStackTrace();
            }
        }

        try {
            // data is optional; its absence is not an error here.
            if (jsonObject != null && jsonObject.has("data")) {
                jsonDataObject = jsonObject.getJSONObject("data");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, " server response :  can't parse data from json. " + e.toString());
            e.printStackTrace();
        }

        int status = -1;
        String message = null;
        if (jsonResultObject != null) {
            try {
                status = jsonResultObject.getInt("status");
                message = jsonResultObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If status is read but message is missing, the status is kept and message stays null.
        output.put("status", String.valueOf(status));
        output.put("message", message);
        output.put("data", jsonDataObject);
        return output;
    }

    private static ArrayList<String> arrayFromJsonArray(JsonArray jsonArray) {
        // Uses each element's JSON text, so a string element keeps its surrounding double quotes.
        // A null array gives an empty list.
        ArrayList<String> result = new ArrayList<String>();
        if (jsonArray != null) {
            int len = jsonArray.size();
            for (int i = 0; i < len; i++) {
                result.add(jsonArray.get(i).toString());
            }
        }
        return result;
    }

    protected static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
        // Recursively converts a Gson object into a HashMap through getValueFromJsonElement,
        // keeping every key, including those whose JSON value is null.
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            map.put(key, getValueFromJsonElement(value));
        }
        return map;
    }

    protected static HashMap<String, Object> createMapFromJsonArray(JsonArray jsonArray) {
        // A top-level array reply is wrapped under the issues key, so callers that read issues
        // from the data map handle both reply shapes.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("issues", getValueFromJsonElement(jsonArray));
        return map;
    }

    /**
     * Convert a Gson element into maps, lists, booleans, strings and numbers.
     */
    private static Object getValueFromJsonElement(JsonElement jsonElement) {
        // Objects become HashMaps, arrays ArrayLists, JSON null becomes null, booleans Boolean and
        // strings String; callers cast the values to exactly these types.
        Object value;
        if (jsonElement.isJsonObject()) {
            value = createMapFromJsonObject(jsonElement.getAsJsonObject());
        } else if (jsonElement.isJsonArray()) {
            JsonArray array = jsonElement.getAsJsonArray();
            ArrayList<Object> list = new ArrayList<Object>(array.size());
            value = list;
            for (JsonElement element : array) {
                list.add(getValueFromJsonElement(element));
            }
        } else if (jsonElement.isJsonNull()) {
            value = null;
        } else {
            JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                value = primitive.getAsBoolean();
            } else if (primitive.isString()) {
                value = primitive.getAsString();
            } else {
                // Numbers become BigInteger when their text is a whole number and BigDecimal
                // otherwise: 42 gives BigInteger 42, while 4.5 and 1e3 fail the integer parse and
                // become BigDecimal.
                String number = primitive.getAsString();
                try {
                    value = new BigInteger(number);
                } catch (NumberFormatException e) {
                    value = new BigDecimal(number);
                }
            }
        }
        return value;
    }

    protected static String getDeviceDensity(Context c) {
        // Maps the density from DeviceUtils to a bucket: below 141 ldpi, 141 to 180 mdpi, 181 to
        // 270 hdpi, 271 and up xhdpi. For example 160 gives mdpi and 320 gives xhdpi.
        String deviceDensity = "hdpi";
        int density = DeviceUtils.getDensity(c);
        if (density < 141) {
            deviceDensity = "ldpi";
        } else if (density >= 141 && density < 181) {
            deviceDensity = "mdpi";
        } else if (density >= 181 && density < 271) {
            deviceDensity = "hdpi";
        } else if (density >= 271) {
            deviceDensity = "xhdpi";
        }
        return deviceDensity;
    }

    protected static String getDeviceSizeType(Context c) {
        // The pixel diagonal divided by the density is taken as inches: 720 by 1280 at 320 gives
        // about 1468.6 / 320 = 4.59, which is normal. Under 3 is small, 5 to under 7 large, 7 to
        // under 11 xlarge, and 11 or more 2xlarge.
        String deviceSizeType = "normal";
        Point screenSize = DeviceUtils.getDisplaySize(c);
        double screenDensity = DeviceUtils.getDensity(c);
        // Screen diagonal in inches
        double diagonal = Math.sqrt(screenSize.x * screenSize.x + screenSize.y * screenSize.y) / screenDensity;
        if (diagonal < 3.0) {
            deviceSizeType = "small";
        } else if (diagonal >= 3.0 && diagonal < 5.0) {
            deviceSizeType = "normal";
        } else if (diagonal >= 5.0 && diagonal < 7.0) {
            deviceSizeType = "large";
        } else if (diagonal >= 7.0 && diagonal < 11.0) {
            deviceSizeType = "xlarge";
        } else if (diagonal >= 11.0) {
            deviceSizeType = "2xlarge";
        }
        return deviceSizeType;
    }

    /**
     * Encrypt plain data, returns the digest, the encrypted data and the envelope key.
     */
    private static native Object[] dataDictionaryWithString(String serverKey, String applicationKey, String plain);

    /**
     * Decrypt the data of a server response.
     */
    private static native String stringWithDataDictionary(String serverKey, String applicationKey, byte[] crypt, byte[] crypted, byte[] envKey);

    /**
     * The connection request types of the ConnectionHelper.
     * <br>
     * Available choices are:<br>
     * -{@code#AFDPConnectionRequestConnect}<br>
     * -{@code#AFDPConnectionRequestCreateAccount}<br>
     * -{@code#AFDPConnectionRequestLink}<br>
     * -{@code#AFDPConnectionRequestUnlink}<br>
     * -{@code#AFDPConnectionRequestTitles}<br>
     * -{@code#AFDPConnectionRequestIssues}<br>
     * -{@code#AFDPConnectionRequestAddIssue}<br>
     * -{@code#AFDPConnectionRequestSubscriptions}<br>
     * -{@code#AFDPConnectionRequestAddSubscription}<br>
     * -{@code#AFDPConnectionRequestIssueThumb}<br>
     * -{@code#AFDPConnectionRequestIssueMiniThumb}<br>
     * -{@code#AFDPConnectionRequestIssuePreview}<br>
     * -{@code#AFDPConnectionRequestIssueSummary}<br>
     * -{@code#AFDPConnectionRequestIssueSource}<br>
     * -{@code#AFDPConnectionRequestNotificationSubscribe}<br>
     * -{@code#AFDPConnectionRequestNotificationUnsubscribe}<br>
     * -{@code#AFDPConnectionRequestLookUp}<br>
     * -{@code#AFDPConnectionRequestForgotPassword}<br>
     * -{@code#AFDPConnectionRequestChangeInfo}<br>
     * -{@code#AFDPConnectionRequestGetInfo}<br>
     * -{@code#AFDPConnectionRequestTestAdvantageNumber}<br>
     * -{@code#AFDPConnectionRequestCategories}<br>
     * -{@code#AFDPConnectionRequestIssuesForCategory}<br>
     * -{@code#AFDPConnectionRequestMetadataValue}<br>
     * -{@code#AFDPConnectionRequestIssueFromMetadata}<br>
     * -{@code#AFDPConnectionRequestStats}<br>
     * -{@code#AFDPConnectionRequestRestoreAccount}<br>
     * -{@code#AFDPConnectionRequestPurchasedIssues}<br>
     * -{@code#AFDPConnectionRequestUserLibraryIssues}<br>
     * -{@code#AFDPConnectionRequestAddInUserLibraryIssues}<br>
     * -{@code#AFDPConnectionRequestRemoveFromUserLibraryIssues}<br>
     * -{@code#AFDPConnectionRequestApplicationUserSubscriptions}<br>
     * -{@code#AFDPConnectionRequestSelectIssueWithSubscription}<br>
     * -{@code#AFDPConnectionRequestIssueWithSimpleQuery}<br>
     * -{@code#AFDPConnectionRequestSearch}<br>
     * -{@code#AFDPConnectionRequestFeaturedItems}<br>
     * -{@code#AFDPConnectionRequestResetPurchases}<br>
     * -{@code#AFDPDefaultRequest}.<br>
     */
    public enum AFDPConnectionRequest {

        /**
         * Each constant carries a fixed integer code from 0 to 36, plus -1 for the default;
         * getConnectionRequest(int) has to be kept in step when a constant is added.
         */
        AFDPConnectionRequestConnect(0),
        AFDPConnectionRequestCreateAccount(1),
        AFDPConnectionRequestLink(2),
        AFDPConnectionRequestUnlink(3),
        AFDPConnectionRequestTitles(4),
        AFDPConnectionRequestIssues(5),
        AFDPConnectionRequestAddIssue(6),
        AFDPConnectionRequestSubscriptions(7),
        AFDPConnectionRequestAddSubscription(8),
        AFDPConnectionRequestIssueThumb(9),
        AFDPConnectionRequestIssueMiniThumb(10),
        AFDPConnectionRequestIssuePreview(11),
        AFDPConnectionRequestIssueSummary(12),
        AFDPConnectionRequestIssueSource(13),
        AFDPConnectionRequestNotificationSubscribe(14),
        AFDPConnectionRequestNotificationUnsubscribe(15),
        AFDPConnectionRequestLookUp(16),
        AFDPConnectionRequestForgotPassword(17),
        AFDPConnectionRequestChangeInfo(18),
        AFDPConnectionRequestGetInfo(19),
        AFDPConnectionRequestTestAdvantageNumber(20),
        AFDPConnectionRequestCategories(21),
        AFDPConnectionRequestIssuesForCategory(22),
        AFDPConnectionRequestMetadataValue(23),
        AFDPConnectionRequestIssueFromMetadata(24),
        AFDPConnectionRequestStats(25),
        AFDPConnectionRequestRestoreAccount(26),
        AFDPConnectionRequestPurchasedIssues(27),
        AFDPConnectionRequestUserLibraryIssues(28),
        AFDPConnectionRequestAddInUserLibraryIssues(29),
        AFDPConnectionRequestRemoveFromUserLibraryIssues(30),
        AFDPConnectionRequestApplicationUserSubscriptions(31),
        AFDPConnectionRequestSelectIssueWithSubscription(32),
        AFDPConnectionRequestIssueWithSimpleQuery(33),
        AFDPConnectionRequestSearch(34),
        AFDPConnectionRequestFeaturedItems(35),
        AFDPConnectionRequestResetPurchases(36),

        /**
         * Returned by getConnectionRequest(int) for any unknown code; it has no entry in
         * mapRequest.
         */
        AFDPDefaultRequest(-1);

        private int _connectionRequest;

        AFDPConnectionRequest(int connectionRequest) {
            _connectionRequest = connectionRequest;
        }

        /**
         * Return the integer value of the ConnectionHelper's enum.
         *
         * @return The integer that represents the current connection request.
         */
        public int getConnectionRequest() {
            return _connectionRequest;
        }

        /**
         * Returns {@code true} if an image is requested
         *
         * @return true if an image is requested
         */
        public boolean isImageRequest() {
            // Compares codes rather than identities, and gives the same answer as the static
            // overload for this constant.
            return _connectionRequest == AFDPConnectionRequestIssueMiniThumb.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssuePreview.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssueThumb.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssueSummary.getConnectionRequest();
        }

        /**
         * Get if the connection request is to retrieve an image.
         *
         * @param request The connection request that the caller wants to check.
         * @return true if the connection request is Issue MiniThumb/Preview/Thumb/Summary.
         */
        public static boolean isImageRequest(AFDPConnectionRequest request) {
            // True only for the four image kinds, which all map to the same getMedia service.
            return request == AFDPConnectionRequestIssueMiniThumb
                    || request == AFDPConnectionRequestIssuePreview
                    || request == AFDPConnectionRequestIssueThumb
                    || request == AFDPConnectionRequestIssueSummary;
        }

        /**
         * Get if the connection request is to retrieve an image.
         *
         * @param requestID The connection request ID that the caller wants to check.
         * @return true if the connection request is Issue MiniThumb/Preview/Thumb/Summary.
         */
        public static boolean isImageRequest(String requestID) {
            // Throws NumberFormatException for text that is not a decimal integer; 9 gives true
            // (IssueThumb) and 13 gives false.
            int id = Integer.parseInt(requestID);

            return id == AFDPConnectionRequestIssueMiniThumb.getConnectionRequest()
                    || id == AFDPConnectionRequestIssuePreview.getConnectionRequest()
                    || id == AFDPConnectionRequestIssueThumb.getConnectionRequest()
                    || id == AFDPConnectionRequestIssueSummary.getConnectionRequest();
        }

        /**
         * Get if the connection request is not equals to CreateAccount and Connect.
         *
         * @param request The connection request that the caller wants to check.
         * @return The boolean that determines the not-equality.
         */
        private static boolean isSessionRequest(AFDPConnectionRequest request) {
            // Only hello and account creation may run without a session. Every other kind fails
            // with NoSessionError when there is no token, and qualifies for the single automatic
            // resend in onPostExecute.
            return request != AFDPConnectionRequest.AFDPConnectionRequestConnect && request != AFDPConnectionRequest.AFDPConnectionRequestCreateAccount;
        }

        /**
         * Get the connection request value from an integer value.
         *
         * @param connectionRequest The integer that represents the current connection request.
         * @return The object of the enum AFDPConnectionRequest.
         */
        public static AFDPConnectionRequest getConnectionRequest(int connectionRequest) {
            // Unknown codes, -1 included, return AFDPDefaultRequest; 22, for example, returns
            // AFDPConnectionRequestIssuesForCategory.
            AFDPConnectionRequest connectionRequestValue = AFDPDefaultRequest;

            switch (connectionRequest) {
                case 0:
                    connectionRequestValue = AFDPConnectionRequestConnect;
                    break;
                case 1:
                    connectionRequestValue = AFDPConnectionRequestCreateAccount;
                    break;
                case 2:
                    connectionRequestValue = AFDPConnectionRequestLink;
                    break;
                case 3:
                    connectionRequestValue = AFDPConnectionRequestUnlink;
                    break;
                case 4:
                    connectionRequestValue = AFDPConnectionRequestTitles;
                    break;
                case 5:
                    connectionRequestValue = AFDPConnectionRequestIssues;
                    break;
                case 6:
                    connectionRequestValue = AFDPConnectionRequestAddIssue;
                    break;
                case 7:
                    connectionRequestValue = AFDPConnectionRequestSubscriptions;
                    break;
                case 8:
                    connectionRequestValue = AFDPConnectionRequestAddSubscription;
                    break;
                case 9:
                    connectionRequestValue = AFDPConnectionRequestIssueThumb;
                    break;
                case 10:
                    connectionRequestValue = AFDPConnectionRequestIssueMiniThumb;
                    break;
                case 11:
                    connectionRequestValue = AFDPConnectionRequestIssuePreview;
                    break;
                case 12:
                    connectionRequestValue = AFDPConnectionRequestIssueSummary;
                    break;
                case 13:
                    connectionRequestValue = AFDPConnectionRequestIssueSource;
                    break;
                case 14:
                    connectionRequestValue = AFDPConnectionRequestNotificationSubscribe;
                    break;
                case 15:
                    connectionRequestValue = AFDPConnectionRequestNotificationUnsubscribe;
                    break;
                case 16:
                    connectionRequestValue = AFDPConnectionRequestLookUp;
                    break;
                case 17:
                    connectionRequestValue = AFDPConnectionRequestForgotPassword;
                    break;
                case 18:
                    connectionRequestValue = AFDPConnectionRequestChangeInfo;
                    break;
                case 19:
                    connectionRequestValue = AFDPConnectionRequestGetInfo;
                    break;
                case 20:
                    connectionRequestValue = AFDPConnectionRequestTestAdvantageNumber;
                    break;
                case 21:
                    connectionRequestValue = AFDPConnectionRequestCategories;
                    break;
                case 22:
                    connectionRequestValue = AFDPConnectionRequestIssuesForCategory;
                    break;
                case 23:
                    connectionRequestValue = AFDPConnectionRequestMetadataValue;
                    break;
                case 24:
                    connectionRequestValue = AFDPConnectionRequestIssueFromMetadata;
                    break;
                case 25:
                    connectionRequestValue = AFDPConnectionRequestStats;
                    break;
                case 26:
                    connectionRequestValue = AFDPConnectionRequestRestoreAccount;
                    break;
                case 27:
                    connectionRequestValue = AFDPConnectionRequestPurchasedIssues;
                    break;
                case 28:
                    connectionRequestValue = AFDPConnectionRequestUserLibraryIssues;
                    break;
                case 29:
                    connectionRequestValue = AFDPConnectionRequestAddInUserLibraryIssues;
                    break;
                case 30:
                    connectionRequestValue = AFDPConnectionRequestRemoveFromUserLibraryIssues;
                    break;
                case 31:
                    connectionRequestValue = AFDPConnectionRequestApplicationUserSubscriptions;
                    break;
                case 32:
                    connectionRequestValue = AFDPConnectionRequestSelectIssueWithSubscription;
                    break;
                case 33:
                    connectionRequestValue = AFDPConnectionRequestIssueWithSimpleQuery;
                    break;
                case 34:
                    connectionRequestValue = AFDPConnectionRequestSearch;
                    break;
                case 35:
                    connectionRequestValue = AFDPConnectionRequestFeaturedItems;
                    break;
                case 36:
                    connectionRequestValue = AFDPConnectionRequestResetPurchases;
                    break;
            }

            return connectionRequestValue;
        }
    }

    private class RequestType {

        /**
         * pattern selects the portal area and service the operation within it; service may be
         * null, and then no service field is sent.
         */
        public final String pattern;
        public final String service;

        public RequestType(String pattern, String service) {
            this.pattern = pattern;
            this.service = service;
        }

    }

    /**
     * One portal call. The background step adds session fields, checks the certificate's bundle id
     * against the app, encrypts and sends. The result step either resends once after a lost
     * session or hands the reply to the callback. A resend always uses a fresh task object built
     * from the same maps.
     */
    private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {

        private ConnectionHelper.AFDPConnectionRequest _requestID;
        private HashMap<String, Object> _postDataMap;
        /**
         * Handed back to the callback; the token written into it identifies the session the task
         * ran under. Several methods pass their request map here, so both fields then point at one
         * map.
         */
        private HashMap<String, Object> _tagInfoMap;
        private ConnectionHelper.RequestCallback _callback;

        /**
         * URL-only mode, set by buildURLRequest: every step runs except the HTTP call.
         */
        private boolean _onlyBuildURL;
        /**
         * 0 for an original task and 1 for the single resend created in onPostExecute; only 0
         * allows a resend.
         */
        private int _numberAttemptsToSend;

        public AsyncDPRequestTask(ConnectionHelper.AFDPConnectionRequest requestId, HashMap<String, Object> postDataMap, final HashMap<String, Object> tagInfoMap, ConnectionHelper.RequestCallback callback) {
            _requestID = requestId;
            _postDataMap = postDataMap;
            _tagInfoMap = tagInfoMap;
            _callback = callback;

            _onlyBuildURL = false;

            _numberAttemptsToSend = 0;

            // Null maps become empty ones, so the later put and putAll calls need no null checks.
            if (_postDataMap == null) {
                _postDataMap = new HashMap<String, Object>();
            }

            if (_tagInfoMap == null) {
                _tagInfoMap = new HashMap<String, Object>();
            }
        }

        public void setOnlyBuildURL(boolean onlyBuildURL) {
            _onlyBuildURL = onlyBuildURL;
        }

        public void setNumberAttemptsToSend(int numberAttemptsToSend) {
            _numberAttemptsToSend = numberAttemptsToSend;
        }

        public int getNumberAttemptsToSend() {
            return _numberAttemptsToSend;
        }

        @Override
        protected ConnectionResponse doInBackground(Void... params) {
            // Records the token current when the task actually runs, not when it was created, so
            // parked tasks are compared with the session opened for them.
            _tagInfoMap.put(TAG_INFO_MAP_SESSION_ID, _sessionID);
            ConnectionResponse responseResult = new ConnectionResponse();
            // Default outcome when no branch below assigns a more specific error.
            responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError));

            // Without a decrypted certificate nothing can be encrypted, so the task fails with
            // MissingInitializationError.
            if (_sharedDataHelper.isready()) {
                boolean requestAuthorized = true;

                if (!StringUtils.isNullOrEmpty(_sessionID)) {
                    //Send the requestID and if we are connected
                    RequestType requestType = mapRequest.get(_requestID);
                    // With a session, the mapped pattern, service, device uid and token are merged
                    // into the request. putAll overwrites earlier values, so a resent task that
                    // reuses this map carries the new token.
                    if (requestType != null) {
                        HashMap<String, Object> postDataRequestSession = new HashMap<String, Object>();
                        postDataRequestSession.put("uid", getOpenUDID(_context));
                        if (!StringUtils.isNullOrEmpty(requestType.pattern)) {
                            postDataRequestSession.put("pattern", requestType.pattern);
                        }
                        if (!StringUtils.isNullOrEmpty(requestType.service)) {
                            postDataRequestSession.put("service", requestType.service);
                        }
                        if (!StringUtils.isNullOrEmpty(_sessionID)) {
                            postDataRequestSession.put("token", _sessionID);
                        }
                        if (_postDataMap != null) {
                            _postDataMap.putAll(postDataRequestSession);
                        }
                    } else {
                        requestAuthorized = false;
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
                    }
                } else {
                    // Without a session, only hello and account creation may go ahead.
                    if (AFDPConnectionRequest.isSessionRequest(_requestID)) {
                        //No session for this request
                        requestAuthorized = false;
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoSessionError));
                        if (LOG_ENABLE) {
                            Log.e(LOG_TAG, "Request not send, no session found.");
                        }
                    }
                }

                if (requestAuthorized) {
                    // Encode the data with plain data
                    String encryptedData = _sharedDataHelper.encodeStringWithInfo(_postDataMap);

                    // Prepare security certificat and request information
                    String appCertificate = _sharedDataHelper.getAppCertificate();

                    // Same package-name rule as in connect's reply, including the PACKAGE_DEBUG
                    // override when it is non-empty.
                    String realApplicationBundleId = _context.getPackageName();
                    if (!StringUtils.isNullOrEmpty(PACKAGE_DEBUG)) {
                        //Add Package for debug
                        realApplicationBundleId = PACKAGE_DEBUG;
                    }

                    // The request goes out only when the certificate's first bundle id equals that
                    // name; otherwise BadApplicationError carries both values in its message.
                    if (appCertificate != null && realApplicationBundleId.contentEquals(appCertificate)) {
                        String locale = Locale.getDefault().getLanguage();

                        // Outer form fields: the encrypted parameters travel in data, next to the
                        // certificate's bundle id, the market id, the language, the library
                        // version and, in sandbox mode, a sandbox flag.
                        HashMap<String, String> postDataWithEncryptiondMap = new HashMap<String, String>();
                        postDataWithEncryptiondMap.put("appCertificate", appCertificate);
                        postDataWithEncryptiondMap.put("deviceId", MARKET_TYPE_ID);
                        postDataWithEncryptiondMap.put("locale", locale);
                        postDataWithEncryptiondMap.put("data", encryptedData);
                        postDataWithEncryptiondMap.put("version", DPCONNECTION_VERSION);
                        // The sandbox flag is sent only when the build enables in-app sandbox
                        // mode.
                        if (ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE) {
                            postDataWithEncryptiondMap.put("sandbox", "true");
                        }

                        if (LOG_ENABLE) {
                            Log.e(LOG_TAG, "appCertificate" + appCertificate);
                            Log.e(LOG_TAG, "deviceId" + MARKET_TYPE_ID);
                            Log.e(LOG_TAG, "locale" + locale);
                            Log.e(LOG_TAG, "data" + encryptedData);
                            Log.e(LOG_TAG, "version" + DPCONNECTION_VERSION);
                        }

                        // In URL-only mode the network check and the send are both skipped.
                        if (!_onlyBuildURL) {
                            //If internet is available, query server, return error otherwise
                            if (Internet.checkInternetConnection(_context)) {
                                responseResult = sendHTTPRequest(postDataWithEncryptiondMap);
                            } else {
                                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoConnectionError));
                                if (LOG_ENABLE) {
                                    Log.e(LOG_TAG, "Request not send, internet is unavailable.");
                                }
                            }
                        }

                        // The URL is built in both modes and stored on whichever response is
                        // current, which after a send is the one from the server.
                        String urlFinal = getURLRequest(_avePublishingCoreUrl, postDataWithEncryptiondMap);
                        responseResult.setURLRequest(urlFinal);
                        if (LOG_ENABLE) {
                            Log.e(LOG_TAG, urlFinal);
                        }
                    } else {
                        // The additional message puts the package name and the certificate's
                        // bundle id on separate lines.
                        ConnectionError connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadApplicationError);
                        connectionError.setAditionalMessage("\n" + realApplicationBundleId + " \n" + appCertificate);
                        responseResult.setConnectionError(connectionError);
                    }
                }
            } else {
                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MissingInitializationError));
                if (LOG_ENABLE) {
                    Log.e(LOG_TAG, " DataHelper is not ready.");
                }
            }

            return responseResult;
        }

        @Override
        protected void onPostExecute(ConnectionResponse response) {
            // The Unknow placeholder is used only for logging when the request kind has no entry
            // in mapRequest.
            RequestType requestType = mapRequest.get(_requestID);
            if (requestType == null) {
                requestType = new RequestType("Unknow", "Unknow");
            }

            if (LOG_ENABLE) {
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    Log.e(LOG_TAG, " Request type (" + requestType.service + ", " + requestType.pattern + ") sent successfully.");
                } else {
                    Log.e(LOG_TAG, " Request type (" + requestType.service + ", " + requestType.pattern + ") not sent successfully (" + response.getConnectionError().getMessage() + ")");
                }
            }

            // A session request that failed on its first attempt for lack of a server connection
            // or a session drops the token and is resent once through executeSessionTask, which
            // reconnects first; the callback is not called for this attempt.
            if (AFDPConnectionRequest.isSessionRequest(_requestID) &&
                    (response.getConnectionError().getType() == ConnectionErrorType.NoServerConnectionError ||
                            response.getConnectionError().getType() == ConnectionErrorType.NoSessionError) &&
                    _numberAttemptsToSend == 0) {

                //Send again the request
                closeSession();

                // The copy shares the request map, tag map and callback; its attempt count of 1
                // prevents any further resend.
                AsyncDPRequestTask requestTaskClone = new AsyncDPRequestTask(_requestID, _postDataMap, _tagInfoMap, _callback);
                requestTaskClone.setNumberAttemptsToSend(getNumberAttemptsToSend() + 1);
                executeSessionTask(requestTaskClone);
            } else {
                // The session check compares text, so two nulls both render as null and match: a
                // reply from before any session still reaches the callback if no session has
                // opened since. When the tokens differ the callback is skipped, and that listener
                // gets no result for the request.
                super.onPostExecute(response);
                // Ignore the result if the session has changed since the request was sent

                if (!String.valueOf(_tagInfoMap.get(TAG_INFO_MAP_SESSION_ID)).contentEquals(String.valueOf(_sessionID))) {
                    // Logged even when LOG_ENABLE is off.
                    Log.w(LOG_TAG, " SessionID changed on request type (" + requestType.service + ", " + requestType.pattern + ") result !");
                } else {
                    // The callback receives the tag map, not the request map, unless the caller
                    // passed one map for both.
                    if (_callback != null) {
                        _callback.processResponse(_tagInfoMap, response);
                    }
                }
            }
        }
    }

    /**
     * Invoked on the task's result step; the first argument is the task's tag map, whatever the
     * parameter is called.
     */
    abstract class RequestCallback {

        public abstract void processResponse(HashMap<String, Object> postDataDict, ConnectionResponse requestResponse);

    }

    /**
     * Owns the decrypted certificate and all encoding. Certificate fields are AES-decrypted with a
     * key built from COMMON; requests are encrypted and replies decrypted through the native
     * methods using the certificate's server and application keys; Gson handles the JSON. During
     * initialization it also writes the helper's core and media URLs.
     */
    private class DataHelper {

        /**
         * AES-256 key length in bytes: 256 / 8 = 32.
         */
        private static final int KEY_SIZE_AES256 = 256 / 8;
        /**
         * Source bytes for the certificate-field key; stringWithData copies them into a 32-byte
         * buffer with StringUtils.strcpy.
         */
        private static final String COMMON = "YOUR_CERTIFICATE_KEY";
        /**
         * Decrypted portal strings are compared with these two values to choose the portal type;
         * any other value gives the default type.
         */
        private static final String QUARK_SERVER_KEY = "Quark App Studio";
        private static final String AVE_SERVER_KEY = "avepublishing.com";
        private Gson _jsonParser;

        private AFDPPortalType _portalType;
        /**
         * Null until a certificate has been fully decrypted; isready, and so every request,
         * depends on it.
         */
        private CertificateInfo _certificateInfo;

        private DataHelper() {
            final GsonBuilder builder = new GsonBuilder();
            // HTML escaping is disabled, so characters such as = and < are written as they are
            // instead of as unicode escapes, and Base64 padding such as YQ== stays intact in the
            // JSON.
            builder.disableHtmlEscaping();
            _jsonParser = builder.create();
            _certificateInfo = null;
        }

        private boolean isready() {
            return _certificateInfo != null;
        }

        /**
         * Returns an empty string when both receipt and signature are empty, even if a version is
         * given.
         */
        private String buildFinalReceipt(String receipt, String signature, String apiVersion) {
            String finalReceipt = "";
            // Otherwise receipt and signature are Base64-encoded without line breaks, and each key
            // is added only when its value is non-empty.
            if (!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature)) {
                Map<String, String> info = new HashMap<String, String>();
                if (!TextUtils.isEmpty(receipt)) {
                    info.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
                }
                if (!TextUtils.isEmpty(signature)) {
                    info.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
                }
                if (!TextUtils.isEmpty(apiVersion)) {
                    info.put("version", apiVersion);
                }
                finalReceipt = _jsonParser.toJson(info);
            }
            return finalReceipt;
        }

        private void init(Context context) throws CertificateNotFoundException {
            initWithPath(context, null);
        }

        /**
         * Parses the certificate, then Base64-decodes and AES-decrypts every field into a fresh
         * CertificateInfo, including each application's bundle id, icon, name and licence SKUs and
         * start dates. _certificateInfo is assigned only after all of them are decrypted, so
         * isready becomes true only on a complete result. A null parse result throws
         * CertificateNotFoundException, naming either the given path or the bundled location.
         */
        private void initWithPath(Context context, String certificatePath) throws CertificateNotFoundException {
            InputStream myInput = getCertificateInputStream(context, certificatePath);

            // The parser is created with a null argument and reads the stream from
            // getCertificateInputStream, which may itself be null.
            CertificateParser certificateParser = new CertificateParser(null);
            certificateParser.parseDocument(myInput);

            CertificateInfo certificateInfoCrypted = certificateParser.getCertificateInfo();

            // The parsed fields are still encrypted; each one is decrypted separately below.
            if (certificateInfoCrypted != null) {
                CertificateInfo certificateInfoDecrypted = certificateParser.createEmptyCertificateInfo();

                //Portal
                if (!TextUtils.isEmpty(certificateInfoCrypted.getPortal())) {
                    byte[] portalData = Base64.decode(certificateInfoCrypted.getPortal(), Base64.NO_WRAP);
                    String portalString = stringWithData(portalData);
                    certificateInfoDecrypted.setPortal(portalString);

                    // An empty or unknown portal string, or one that failed to decrypt, gives the
                    // default portal type.
                    if (portalString != null && portalString.contentEquals(QUARK_SERVER_KEY)) {
                        _portalType = AFDPPortalTypeQuark;
                    } else if (portalString != null && portalString.contentEquals(AVE_SERVER_KEY)) {
                        _portalType = AFDPPortalTypeAVE;
                    } else {
                        _portalType = AFDPPortalTypeAVE;
                    }
                } else {
                    _portalType = AFDPPortalTypeAVE;
                }

                //AccessCoreUrl
                byte[] accesssCoreUrl = Base64.decode(certificateInfoCrypted.getAccessCoreUrl(), Base64.NO_WRAP);
                // A field that fails to decrypt is stored as null rather than stopping
                // initialization.
                certificateInfoDecrypted.setAccessCoreUrl(stringWithData(accesssCoreUrl));

                //AccessMediaUrl
                byte[] accessMediaUrl = Base64.decode(certificateInfoCrypted.getAccessMediaUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMediaUrl(stringWithData(accessMediaUrl));

                //AccessMode
                byte[] accessMode = Base64.decode(certificateInfoCrypted.getAccessMode(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMode(stringWithData(accessMode));

                //AccessPortalUrl
                byte[] accessPortalUrl = Base64.decode(certificateInfoCrypted.getAccessPortalUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessPortalUrl(stringWithData(accessPortalUrl));

                //AppKey
                byte[] applicationKey = Base64.decode(certificateInfoCrypted.getApplicationKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setApplicationKey(stringWithData(applicationKey));

                //ServerKey
                byte[] serverKey = Base64.decode(certificateInfoCrypted.getServerKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setServerKey(stringWithData(serverKey));

                //ApplicationDetailInfo
                for (ApplicationDetailsInfo applicationDetailsCrypted : certificateInfoCrypted.getApplicationDetailInfo()) {
                    // Decrypted application entries keep the certificate's order;
                    // getAppCertificate and getApplicationLicences read only the first.
                    ApplicationDetailsInfo applicationDetailsUncrypted = certificateParser.createEmptyApplicationDetailsInfo();

                    //Bundle
                    byte[] bundleId = Base64.decode(applicationDetailsCrypted.getBundleId(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setBundleId(stringWithData(bundleId));

                    //IconUrl
                    byte[] iconUrl = Base64.decode(applicationDetailsCrypted.getIconUrl(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setIconUrl(stringWithData(iconUrl));

                    //Name
                    byte[] name = Base64.decode(applicationDetailsCrypted.getName(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setName(stringWithData(name));

                    //Licence
                    for (ApplicationLicenceInfo applicationLicenceInfoCrypted : applicationDetailsCrypted.getApplicationLicencesInfo()) {
                        // Each licence gets its SKU and start date decrypted; startDemoChecker
                        // compares only the SKUs.
                        ApplicationLicenceInfo applicationLicenceInfoUncrypted = certificateParser.createEmptyApplicationLicenceInfo();

                        //SKU
                        byte[] sku = Base64.decode(applicationLicenceInfoCrypted.getSku(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setSku(stringWithData(sku));

                        //StartDate
                        byte[] startDate = Base64.decode(applicationLicenceInfoCrypted.getStartDate(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setStartDate(stringWithData(startDate));

                        applicationDetailsUncrypted.addApplicationLicencesInfo(applicationLicenceInfoUncrypted);
                    }

                    certificateInfoDecrypted.addApplicationDetailInfo(applicationDetailsUncrypted);
                }

                // From here on isready is true, and the URLs below are chosen from the decrypted
                // values.
                _certificateInfo = certificateInfoDecrypted;

                // Core URL priority: a non-empty debug override, then the certificate's URL, then
                // the production default.
                if (StringUtils.isNullOrEmpty(AVEPUBLISHING_URL_DEBUG)) {
                    if (!StringUtils.isNullOrEmpty(_certificateInfo.getAccessCoreUrl())) {
                        _avePublishingCoreUrl = _certificateInfo.getAccessCoreUrl();
                        if (LOG_ENABLE) {
                            Log.i(LOG_TAG, "CoreURL set with certificat.aveapp URL : " + _avePublishingCoreUrl);
                        }
                    } else {
                        _avePublishingCoreUrl = AVEPUBLISHING_CORE_DEFAULT_URL;
                        if (LOG_ENABLE) {
                            Log.w(LOG_TAG, "CoreURL set with default URL : " + _avePublishingCoreUrl);
                        }
                    }
                } else {
                    _avePublishingCoreUrl = AVEPUBLISHING_URL_DEBUG;
                    if (LOG_ENABLE) {
                        Log.i(LOG_TAG, "CoreURL set with the override value : " + _avePublishingCoreUrl);
                    }
                }

                // Media URL priority is the same, except that the fallback comes from
                // getDefaultMediaUrl, which needs the core URL assigned just above.
                if (StringUtils.isNullOrEmpty(AVEPUBLISHING_MEDIA_URL_DEBUG)) {
                    if (!StringUtils.isNullOrEmpty(_certificateInfo.getAccessMediaUrl())) {
                        _avePublishingMediaUrl = _certificateInfo.getAccessMediaUrl();
                        if (LOG_ENABLE) {
                            Log.i(LOG_TAG, "MediaURL set with certificat.aveapp URL : " + _avePublishingMediaUrl);
                        }
                    } else {
                        _avePublishingMediaUrl = getDefaultMediaUrl();
                        if (LOG_ENABLE) {
                            Log.w(LOG_TAG, "MediaURL set with default URL : " + _avePublishingMediaUrl);
                        }
                    }
                } else {
                    _avePublishingMediaUrl = AVEPUBLISHING_MEDIA_URL_DEBUG;
                    if (LOG_ENABLE) {
                        Log.i(LOG_TAG, "MediaURL set with the override value : " + _avePublishingMediaUrl);
                    }
                }
            } else {
                // Logged whether or not a path was given; the exception then names the path or the
                // bundled location.
                Log.e(LOG_TAG, "ERROR: App Certificate (certificat.aveapp) Missing. Download it from: www.portal.example");
                if (certificatePath != null) {
                    throw new CertificateNotFoundException("Can't find file : " + certificatePath + ", please download the certificate file from www.portal.example");
                }

                throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + CERTIFICATE_DEFAULT_LOCATION + "\", please download the certificate file from www.portal.example");
            }
        }

        /**
         * Decrypts one certificate field with the fixed key; returns null when decryption fails.
         */
        private String stringWithData(byte[] data) {
            byte[] commonPtr = new byte[KEY_SIZE_AES256];
            // The key buffer is filled by StringUtils.strcpy from COMMON's bytes, up to
            // KEY_SIZE_AES256 bytes.
            StringUtils.strcpy(commonPtr, COMMON.getBytes(), KEY_SIZE_AES256);
            SecretKey key = new SecretKeySpec(commonPtr, 0, commonPtr.length, "AES");

            byte[] b = ConnectionHelper.chiffrement_sym(Cipher.DECRYPT_MODE, data, key);
            // trim drops leading and trailing characters up to the space, NUL bytes included, so
            // filler at the end of the last 16-byte block does not reach the stored value.
            return b == null ? null : new String(b).trim();
        }

        /**
         * Expects crypt at the top level and crypted plus envKey inside seal, all in Base64.
         * Returns null when the map is null or no server key is loaded; a missing seal throws,
         * which parseResponse reports as DecodedResponseError.
         */
        private String stringWithDataDictionary(Map<String, Object> dict) {
            String result = null;

            if (dict != null && _certificateInfo != null && !TextUtils.isEmpty(_certificateInfo.getServerKey())) {

                byte[] crypt = Base64.decode((String) dict.get("crypt"), Base64.NO_WRAP);
                Map<String, Object> sealDict = ((Map<String, Object>) dict.get("seal"));
                byte[] crypted = Base64.decode((String) sealDict.get("crypted"), Base64.NO_WRAP);
                byte[] envKey = Base64.decode((String) sealDict.get("envKey"), Base64.NO_WRAP);

                String certif = _certificateInfo.getServerKey();
                String appKey = _certificateInfo.getApplicationKey();

                // The server key and the application key from the certificate are handed to native
                // code together with the three decoded parts.
                result = ConnectionHelper.stringWithDataDictionary(certif, appKey, crypt, crypted, envKey);
            }

            return result;
        }

        /**
         * Encrypts through native code and returns the three parts in Base64, in one flat map
         * under crypt, crypted and envKey; the keys are read from the loaded certificate.
         */
        private Map<String, String> dataDictionaryWithString(String plain) {
            String certif = _certificateInfo.getServerKey();
            String privateCertString = _certificateInfo.getApplicationKey();

            Object[] result = ConnectionHelper.dataDictionaryWithString(certif, privateCertString, plain);

            // The native result is read by position: 0 digest, 1 encrypted data, 2 envelope key.
            byte[] md5Encoded = (byte[]) result[0];
            byte[] encodedData = (byte[]) result[1];
            byte[] envKey = (byte[]) result[2];

            String envKeyB64 = Base64.encodeToString(envKey, Base64.NO_WRAP);
            String encodedDataB64 = Base64.encodeToString(encodedData, Base64.NO_WRAP);
            String md5EncodedB64 = Base64.encodeToString(md5Encoded, Base64.NO_WRAP);

            HashMap<String, String> output = new HashMap<String, String>();
            output.put("crypt", md5EncodedB64);
            output.put("crypted", encodedDataB64);
            output.put("envKey", envKeyB64);

            return output;
        }

        /**
         * Returns the first application's bundle id, or an empty string when the certificate lists
         * none, which then fails the package-name comparison in doInBackground.
         */
        private String getAppCertificate() {
            String bundleId = "";
            if (_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty()) {
                bundleId = _certificateInfo.getApplicationDetailInfo().get(0).getBundleId();
            }
            return bundleId;
        }

        /**
         * Licence SKUs of the first application only; an empty list means no licence type can
         * match in startDemoChecker.
         */
        private List<String> getApplicationLicences() {
            List<String> applicationLicences = new ArrayList<String>();
            if (_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty()) {
                for (ApplicationLicenceInfo applicationLicenceInfo : _certificateInfo.getApplicationDetailInfo().get(0).getApplicationLicencesInfo()) {
                    applicationLicences.add(applicationLicenceInfo.getSku());
                }
            }
            return applicationLicences;
        }

        private AFDPPortalType getPortal() {
            return _portalType;
        }

        /**
         * Object replies become maps and array replies are wrapped under issues; any other JSON
         * gives null, and a null or malformed string makes the parse throw.
         */
        private HashMap<String, Object> dictionaryWithJSONString(final String json) {

            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(json);

            HashMap<String, Object> map = null;

            if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                map = createMapFromJsonObject(jsonObject);
            } else if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                map = createMapFromJsonArray(jsonArray);
            }

            return map;
        }

        /**
         * Request parameters go through several layers: the map is written as JSON, that text is
         * encrypted into three Base64 parts, the parts are written as JSON, and that JSON is
         * Base64-encoded again to form the data field.
         */
        private String encodeStringWithInfo(Map<String, Object> info) {
            String decodedJSON = _jsonParser.toJson(info);
            Map<String, String> encodeDict = dataDictionaryWithString(decodedJSON);

            String encodeJSON = _jsonParser.toJson(encodeDict);
            return Base64.encodeToString(encodeJSON.getBytes(), Base64.NO_WRAP);
        }

    }
}
