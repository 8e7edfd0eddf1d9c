package com.ralvavan.dp.reader.reflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements a web view activity for displaying reflow in HTML format.
 */
public class ReflowWebViewActivity extends Activity
{

	protected final static String REFLOW_WEBVIEW_TAG = "ReflowWebViewActivity";
	public final static String EXTRA_TARGET_ID = "ExtraTargetId";
	public final static String EXTRA_SCENE_ID = "ExtraSceneId";
	public final static String EXTRA_ISSUE_FILE_PATH = "ExtraIssueFilePath";
	public final static String EXTRA_TEMPLATES_FOLDER_PATH = "ExtraTemplateFolderPath";
	public final static String EXTRA_ENGINE_FOLDER_PATH = "EnginePath";

    public static final int REQUEST_CODE = 7000;
    /**
     * Key of the engine type extra (0: unzip and use the bundled engine).
     */
    public static final String EXTRA_ENGINE_TYPE = "EngineType";

    public static final String READER_REFLOW_ENGINE_URL = "file:///android_asset/reflowEngine/reader.html";
	
	/**
	 * The WebView which will display the reflow view
	 */
	private WebView _reflowWebView;
	
	/**
	 * the anchor of the view
	 */
	private String _reflowTargetId;
	
	/**
	 * The javascript interface between webview (Javascript) and Activity(Java)
	 */
	private ReflowWebJavascriptInterface _reflowWebJavascriptInterface;
	
	/**
	 * the full path of the Json of the issue
	 */
	private String _jsonPath;
	
	/**
	 * the full path of the templates folder
	 */
	private String _templatePath;
	
	/**
	 * The scene to highlight
	 */
	private String _sceneId;

	/**
	 * The frame layout used as spinner.
	 */
	private FrameLayout _spinnerFL;

    /**
     * The engine type
     */
    private int _engineType;

    /**
     * Version of the bundled HTML engine
     */
    public static final String HTML_ENGINE_VERSION = "0";

    public static final String PREF_NAME = "ReaderReflowEnginePref";
    public static final String PREF_UNZIP_STARTED = "UnzipStarted";
    public static final String PREF_HTML_ENGINE_VERSION = "prefHTMLEngineVersion";
    private static final String PREF_UNZIP_ENDED = "UnzipEnded";

    private static String HTML_ENGINE_PATH;

    /**
     * The runnable used to do unzip data.
     */
    private Runnable _unzipRunnable;

    /**
     * The unzip thread.
     */
    private UnzipThread _unzipThread;

    /**
     * The path of the engine loaded when the engine type is not 0
     */
    private String _enginePath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get values from extras
		Intent i = getIntent();
		if(i != null)
		{
			_reflowTargetId = i.getStringExtra(EXTRA_TARGET_ID);
			_sceneId = i.getStringExtra(EXTRA_SCENE_ID);
			_jsonPath = i.getStringExtra(EXTRA_ISSUE_FILE_PATH);
			_templatePath = i.getStringExtra(EXTRA_TEMPLATES_FOLDER_PATH);
            _enginePath = i.getStringExtra(EXTRA_ENGINE_FOLDER_PATH);
            _engineType = i.getIntExtra(EXTRA_ENGINE_TYPE, 0);
		}
		
		// Build the webview
		buildWebView();
		
		// Build spinner
		buildSpinner();

        // Engine type 0, which is also the result when the intent or the extra is missing,
        // extracts and loads the bundled engine. Any other value loads the page at _enginePath
        // directly.
        if(_engineType == 0) {
            // Unzip the engine in case we must use it
            unzipHtmlEngine();
        }
        else {
            _reflowWebView.loadUrl("file:///" + _enginePath);
        }

	}
	
	/**
	 * Build the webview displaying the reflow.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void buildWebView()
	{
		_reflowWebView = new WebView(this);
		setContentView(_reflowWebView);
		
		_reflowWebJavascriptInterface = new ReflowWebJavascriptInterface(this);
        // Page scripts reach the interface object under the name "Android".
        _reflowWebView.addJavascriptInterface(_reflowWebJavascriptInterface, "Android");
        
        // Setup html 5 configuration
        WebViewHTML5Configuration.applyHTML5Configuration(_reflowWebView);
        
        // enable javascript and access to files from a file url (for videos and albums)
        _reflowWebView.getSettings().setJavaScriptEnabled(true);
		_reflowWebView.getSettings().setAllowFileAccess(true);

        // setAllowFileAccessFromFileURLs only exists from API 16, so older devices keep the
        // platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _reflowWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // Routes page console output to logcat. Returning true marks each message as handled.
        _reflowWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(REFLOW_WEBVIEW_TAG,
                        cm.message() + " -- From line "
                                + cm.lineNumber() + " of "
                                + cm.sourceId() );
                return true;
            }
        });
	}

    /**
     * Build the spinner waiting for reflow to initialise (animate, position).
     */
    private void buildSpinner() {

        TextView textView = new TextView(this);
        textView.setText("Please wait! loading contents is in progress...");
        textView.setTextColor(Color.BLACK);
        textView.setPadding(20 , 20 , 20 , 20);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLP.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewLP);

        ProgressBar spinner = new ProgressBar(this);
        LinearLayout.LayoutParams spinnerLP = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(this, 55), Pixels.convertDipsToPixels(this, 55));
        spinnerLP.gravity = Gravity.CENTER;
        spinner.setLayoutParams(spinnerLP);

        LinearLayout spinnerLL = new LinearLayout(this);
        spinnerLL.setOrientation(LinearLayout.VERTICAL);
        spinnerLL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        spinnerLL.addView(textView);
        spinnerLL.addView(spinner);

        _spinnerFL = new FrameLayout(this);
        _spinnerFL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		// Semi-transparent grey overlay with alpha 100 of 255, drawn over the web view while the
		// engine is extracted.
		_spinnerFL.setBackgroundColor(Color.argb(100, 87, 87, 87));
		_spinnerFL.addView(spinnerLL);
    }

    @Override
    public void onBackPressed()
    {
    	// If the page has reported a notification other than "exit", it is first asked to run its
    	// own exit.
    	if (_reflowWebJavascriptInterface.getNotification() != null && !_reflowWebJavascriptInterface.getNotification().equalsIgnoreCase("exit")) {
    		exitReflow();
    	}
    	if (_reflowTargetId != null)
    	{
    		// Send the returning values
    		setResult();
    		super.onBackPressed();
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
    
    /**
     * Set the new reflow target as the activity result.
     */
    public void setResult()
    {
    	// Overwrites the stored target with the last one the page reported, so the caller gets the
    	// page's current position back.
    	_reflowTargetId = _reflowWebJavascriptInterface.getReflowTarget();
    	
		Intent i = new Intent();
		i.putExtra(EXTRA_TARGET_ID, _reflowTargetId);
		setResult(RESULT_OK, i);
    }
    
    /**
     * Load the reflow with the values specified in extras
     */
    public void loadReflow()
    {
    	// Values are inserted between single quotes without escaping. A null field is sent as the
    	// text null.
    	String javascript = "javascript:AF.reader.execute('loadIssue','" + _jsonPath + "' , '" + _templatePath + "' , '" + _reflowTargetId + "')";
   		_reflowWebView.loadUrl(javascript);
    }
    
    /**
     * Method that close the reflow
     */
    private void exitReflow()
    {
    	String javascript = "javascript:AF.reader.execute('exitReader')";
   		_reflowWebView.loadUrl(javascript);
	}			

	public String getReflowTargetId()
	{
		return _reflowTargetId;
	}
	
	public void setReflowTargetId(String reflowTargetId)
	{
		_reflowTargetId = reflowTargetId;
	}

    /**
     * HTML_ENGINE_PATH is assigned here, so it must run before the thread starts reading it.
     */
    private void unzipHtmlEngine() {
        // Fill the default html engine path
        HTML_ENGINE_PATH = getApplicationContext().getFilesDir() + "/" + "htmlengine" + "/";

        // Show the spinner while the engine is being unzipped
        _reflowWebView.addView(_spinnerFL);

        // Read the shared preferences
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Put a default value to avoid an error in the flow
        final SharedPreferences.Editor prefEditor = pref.edit();
        // Both flags are cleared on every launch. checkUnzipServerFiles skips extraction while
        // either flag is true, so a flag left over from an interrupted run would otherwise block
        // extraction for good.
        prefEditor.putBoolean(PREF_UNZIP_ENDED, false);
        prefEditor.putBoolean(PREF_UNZIP_STARTED, false);
        // commit writes synchronously, so the worker thread sees the cleared flags.
        prefEditor.commit();

        _unzipRunnable = new Runnable() {

            @Override
            public void run() {

                // The loop body runs once, because stopThread is called at its end. View changes
                // are posted to the main thread because this runs on the worker.
                while(!_unzipThread.isStopped()) {
                    if(_unzipThread.checkUnzipServerFiles()) {
                        // We must load the scene into webview but in main thread
                        runOnUiThread( new Runnable() {
                            public void run() {
                                // Loads the engine only when no extraction is marked as in
                                // progress. The success path clears the started flag before
                                // returning.
                                if(!pref.getBoolean(PREF_UNZIP_STARTED, false)) {
                                    // Remove the information to the user
                                    _reflowWebView.removeView(_spinnerFL);
                                    // The engine is unzipped, load it
                                    _reflowWebView.loadUrl("file:///" + HTML_ENGINE_PATH + "reader.html");
                                }
                            }
                        });
                    }
                    else {
                        // We must close the activity but in main thread
                        runOnUiThread( new Runnable() {

                            public void run() {
                                // Closes only when the failure path has marked the run as ended.
                                if(pref.getBoolean(PREF_UNZIP_ENDED, false)) {
                                    // Remove the information to the user
                                    _reflowWebView.removeView(_spinnerFL);
                                    // The engine could not be unzipped, close the activity
                                    onBackPressed();
                                }
                            }
                        });
                    }

                    _unzipThread.stopThread();
                }
            }
        };

        // The flag stays "stopped" until startThread, so the loop cannot begin before start.
        _unzipThread = new UnzipThread(_unzipRunnable, this);
        _unzipThread.startThread();
    }

    /**
     * The thread that unzips the HTML engine.
     */
    public static class UnzipThread extends Thread {

        private Context _context;

        /**
         * The flag used to stop unzip thread.
         */
        private AtomicBoolean _stopUnzipThread;

        public UnzipThread(Runnable runnable, Context context) {
            super(runnable);

            _context = context;
            _stopUnzipThread = new AtomicBoolean(true);
        }

        public void startThread() {
            // Unstop runnable
            _stopUnzipThread.set(false);
            start();
        }

        public void stopThread() {
            _stopUnzipThread.set(true);
        }

        public boolean isStopped() {
            return _stopUnzipThread.get();
        }

        /**
         * Returns false only when extraction threw. When no extraction is needed it returns true.
         * Extraction runs if the folder is missing or the stored version differs, and only if
         * neither flag is set. The default "-1" never equals "0", so the first launch always
         * extracts.
         */
        public boolean checkUnzipServerFiles() {

            boolean unzipEnded = true;

            final SharedPreferences pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            String htmlDataVersion = pref.getString(PREF_HTML_ENGINE_VERSION, "-1");
            boolean isUnzipStarted = pref.getBoolean(PREF_UNZIP_STARTED, false);
            boolean isUnzipEnded = pref.getBoolean(PREF_UNZIP_ENDED, false);

            final SharedPreferences.Editor prefEditor = pref.edit();

            boolean engineFolderExists = new File(HTML_ENGINE_PATH).exists();

		    //Check if the htmlengine folder already exist in the data application folder with the current version
            if(((!engineFolderExists) || !htmlDataVersion.equals(HTML_ENGINE_VERSION)) && !isUnzipEnded && !isUnzipStarted)
            {
                try {
                    // The started flag is committed before any file is touched, so a second check
                    // during extraction skips it.
                    prefEditor.putBoolean(PREF_UNZIP_STARTED, true);
                    prefEditor.putBoolean(PREF_UNZIP_ENDED, false);
                    prefEditor.commit();

                    //Delete the existing htmlengine folder in the data folder before unzipping
                    if(new File(HTML_ENGINE_PATH).exists()) {
                        // The old folder is removed first so files absent from the new archive do
                        // not remain.
                        FileUtils.deleteDirectory(HTML_ENGINE_PATH);
                    }

                    ZipInputStream zin = new ZipInputStream(_context.getClassLoader().getResourceAsStream("com/ralvavan/dp/reader/htmlengine/htmlengine.zip"));
                    ZipEntry ze = null;
                    int size;
                    byte[] buffer = new byte[8192];

                    while ((ze = zin.getNextEntry()) != null) {

                        if(ze.isDirectory()) {
                            File f = new File(HTML_ENGINE_PATH + ze.getName());
                            if(!f.isDirectory()) {
                                f.mkdirs();
                            }
                            continue;
                        }

                        // Unzip the file
                        FileOutputStream fout = new FileOutputStream(HTML_ENGINE_PATH + ze.getName());
                        // Copies in 8 KB chunks. read returns -1 at the end of each entry.
                        while((size = zin.read(buffer)) > 0) {
                            fout.write(buffer, 0, size);
                        }
                        zin.closeEntry();
                        fout.close();
                    }
                    zin.close();

                    // The version is recorded only after every entry is written, so a partial
                    // extraction never counts as current.
                    prefEditor.putString(PREF_HTML_ENGINE_VERSION, HTML_ENGINE_VERSION);
                    prefEditor.putBoolean(PREF_UNZIP_STARTED, false);
                    prefEditor.putBoolean(PREF_UNZIP_ENDED, true);
                    prefEditor.commit();

                } catch (Exception e) {
                    // The ended flag is set so the UI side closes the activity. The partial folder
                    // is deleted so the next launch extracts again.
                    unzipEnded = false;
                    e.printStackTrace();

                    prefEditor.putBoolean(PREF_UNZIP_STARTED, false);
                    prefEditor.putBoolean(PREF_UNZIP_ENDED, true);
                    prefEditor.commit();

                    if(new File(HTML_ENGINE_PATH).exists())
                        deleteDirectory(HTML_ENGINE_PATH);
                }
            }

            return unzipEnded;
        }

        /**
         * Uses & rather than && so deletion continues past a failed child. A path that is not a
         * directory returns true.
         */
        public static boolean deleteDirectoryContent(String path) {
            boolean success = true;

            File directory = new File(path);
            if (directory.isDirectory()) {
                for (File child : directory.listFiles()) {

                    if(child.isDirectory()) {
                        success = success & deleteDirectoryContent(child.getAbsolutePath());
                    }

                    success = success & child.delete();
                }
            }

            return success;
        }

        /**
         * The directory itself is removed only if all its content was deleted.
         */
        public static boolean deleteDirectory(String path) {   // deletes a directory and its content
            boolean success = deleteDirectoryContent(path);

            if(success) {
                File directory = new File(path);

                if (directory.exists()) {
                    success = directory.delete();
                }
            }

            return success;
        }
    };
}
