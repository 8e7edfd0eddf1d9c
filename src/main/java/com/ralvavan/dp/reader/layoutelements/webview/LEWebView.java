/*
 * Shows an HTML page, a local file, a folder's index.html or a remote URL inside a page layout
 * element. It also keeps an image view that shows either the alternate image after a load error or
 * a snapshot of the element while it is being scaled. The lifecycle drives it: onPreload prepares
 * the alternate image when one is enabled, onStart builds a fresh web view, registers the two
 * JavaScript bridges, applies the description's gesture and background settings and loads the
 * start URL, and onUnload tears the web view down. Page scripts reach Java through the bridges,
 * whose work is posted to the handler. Java reaches the page by loading javascript: URLs, and
 * numbered requests match dictionary answers to their listeners.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.engine.Scoreboard;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also runs generic actions sent to this element and listens to its own fade-in animation, so that
 * it knows when the page has become visible.
 */
public class LEWebView extends LayoutElement<LEWebViewDescription> implements IGenActionExecutor<AveActionDescription>, Animation.AnimationListener {
	private static final String LOG_TAG = "LEWebView";

	/**
	 * Prefix put before remote PDF URLs so that the page opens inside an online document viewer
	 * instead of being downloaded.
	 */
	public static final String URL_VIEWER_ONLINE_PDF = "http://docs.google.com/gview?embedded=true&url=";
	private static final String GEN_ACTION_TYPE_SAVESCORE = "saveScore";

	/**
	 * Null until onStart calls createWebView, and replaced each time createWebView runs again.
	 */
	protected WebViewTouch _webView;

	/**
	 * Set just before the description's URL is loaded and cleared by the first onPageFinished
	 * after it, so only that load fades the view in.
	 */
	protected boolean _isLoadManually;

    @SuppressLint("UseSparseArrays")
	protected Map<Integer, DictRequestListener> _requests = new HashMap<Integer, LEWebView.DictRequestListener>();
    /**
     * Next request id to hand out; it grows by one per getDictValue call.
     */
    protected Integer _nextRequestId = 0;

    protected Handler _handler;

	/**
	 * One instance serves both as the web view's gesture reference and as this element's event
	 * well listener.
	 */
	protected LEWebViewEventWellListener _gestureDetector;

	/**
	 * The page can switch this through setScaleFeatureEnabled; when it is false, setFactorScale
	 * does no snapshot or delayed resize.
	 */
	private boolean _isScaleFeatureEnable;

	/**
	 * True from the moment a snapshot is taken until the delayed resizer runs, so repeated scale
	 * changes reuse the first snapshot.
	 */
	private boolean _layoutElementIsScaling;

	private LEImage _preview;

	/**
	 * Set only by the end of the fade-in animation; until then makePreviewToFront takes no
	 * snapshot.
	 */
	private boolean _isWebViewVisible;

	/**
	 * URL of the description's load, used as the origin that links are compared against.
	 */
	private String _startUrl;

	/**
	 * Runs one second after the last scale change: it fits the web view to the current bounds,
	 * shows it again and fades the snapshot out.
	 */
	private Runnable _webViewResizerRunnable = new Runnable() {

		@Override
		public void run() {
			_webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));

			_webView.setVisibility(View.VISIBLE);
			_webView.invalidate();

			// Fades the snapshot out over 200 ms so the resized web view appears without a jump.
			_preview.setVisibilityWithAnimation(View.INVISIBLE, 200);

			requestLayout();
			invalidate();

			// Clears the flag so that the next scale change can take a new snapshot.
			_layoutElementIsScaling = false;
		}
	};

	/**
	 * Fades the web view in after the first page load; its end marks the page as visible.
	 */
	protected AlphaAnimation _fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

	public LEWebView(Context context) {
		super(context);

		_fadeInAnimation.setDuration(375);
		_fadeInAnimation.setInterpolator(new AccelerateInterpolator());
		_fadeInAnimation.setAnimationListener(this);

		_isLoadManually = false;

		_isScaleFeatureEnable = true;

		_layoutElementIsScaling = false;

		_webView = null;

		_gestureDetector = new LEWebViewEventWellListener(this);

        // Callbacks from JavaScript bridges, delayed resizes and parsed actions are all posted to
        // this handler.
        _handler = SafeHandler.getInstance().createHandler();

        // Creates the image view here; it is only added as a child when it is needed.
        buildUI();
	}

	public void buildUI() {
		_preview = new LEImage(getContext());
		_preview.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_preview.setBackgroundColor(Color.TRANSPARENT);
		_preview.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates a new web view sized to the element's bounds, wires its clients and adds it as a
	 * child, removing any earlier one first.
	 */
	public void createWebView() {
		if (_webView != null) {
            removeView(_webView);
        }

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _webView = (WebViewTouch) inflater.inflate(R.layout.afdpreaderengine_webview, null);
        _webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
		_webView.setPadding(0, 0, 0, 0);
		_webView.setFocusable(true);
        _webView.setLayoutElementEventWellRef(_gestureDetector);
		_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Shared HTML5 settings, also used by the full-screen activity.
        WebViewConfiguration.applyHTML5Configuration(_webView);

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is routed through loadLink, which adds or removes the bridges
				// by origin before loading it in this same view.
				loadLink(url);
				return true;
			}

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes the page load fail on any certificate error instead of going
                // on.
                handler.cancel();
            }

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

                // Only the load that loadFromDescription started shows and fades in the view;
                // later navigations keep their current visibility.
                if (_isLoadManually) {
                    _webView.setVisibility(View.VISIBLE);
                    _webView.startAnimation(_fadeInAnimation);
                    _isLoadManually = false;
                }
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.w(LOG_TAG, "onReceivError : " + errorCode);

				// On any load error the web view leaves the layout and the image view is shown in
				// its place.
				showAlternativeImage();
			}
		});
		_webView.setWebChromeClient(new WebChromeClient());
        addView(_webView);
	}

	@Override
	public void onPreload() {
		// The alternate image is only prepared when the description enables it, so the image view
		// may stay empty.
		if (_layoutElementDescription.isAlternativeImageEnabled()) {
			_preview.setLayoutElementDescription(_layoutElementDescription.getAlternateImageDescription());

			_preview.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			_preview.preload();
		}

        // Nothing heavy is loaded ahead of time, so preload reports the element as loaded at once.
        setLoadContentState(Status.LoadState.Loaded);
	}

	@Override
	public void onLoad() {

	}

	@Override
	public void onStart() {
        // A new web view is built on each start, because onUnload destroys the previous one.
        createWebView();

		declareJavascriptInterface();
		configureFromDescription();
		loadFromDescription();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onUnload() {
        // Destroys the web view; a later onStart builds another.
        removeWebView();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		resumeWebView();
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		pauseWebView();
	}

	@SuppressLint("NewApi")
    public void configureFromDescription() {
		// Gestures are on if any of interaction, scrolling or scaling is allowed, unless gestures
		// are blocked for this element.
		if ((_layoutElementDescription.isUserInteractionEnable() || _layoutElementDescription.canScroll() || _layoutElementDescription.canScale()) && !isBlockGesture()) {
            _webView.setGestureEnable(true);
        } else {
            _webView.setGestureEnable(false);
        }

		_webView.getSettings().setSupportZoom(_layoutElementDescription.canScale());
		_webView.setDoubleTapEnable(_layoutElementDescription.canScale());

		// Returning true consumes the touch before the web view sees it, which is how scroll and
		// pinch are turned off.
		_webView.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isHandled = false;
				// With scrolling off, every move is consumed; for example with scroll off and
				// scale on, both one-finger and two-finger moves are eaten, so pinching cannot
				// work either.
				if (!_layoutElementDescription.canScroll()) {
					isHandled = isHandled || event.getAction() == MotionEvent.ACTION_MOVE;
				}

				if (!_layoutElementDescription.canScale()) {
					// With scaling off but scrolling on, only moves with two or more pointers are
					// consumed, so one-finger scrolling still reaches the page.
					isHandled = isHandled || event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1;
				}
				return isHandled;
			}
		});

		if (_layoutElementDescription.isBackgroundTransparent()) {
			// Transparent web view backgrounds use software layering on Honeycomb and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

			_webView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@SuppressLint("NewApi")
    public void loadFromDescription() {
		final FileSource fileSource = _layoutElementDescription.getFileSource();
		// May rewrite the source in place so that a folder points at its index.html.
		addIndexDotHtmlToFileSource(fileSource);

		String url = fileSource.getAbsoluteFilePath();

        // Local files and folders need the file scheme; URL sources are used as they are.
        if (fileSource.getType() == Constants.FileSourceType.File || fileSource.getType() == Constants.FileSourceType.Folder) {
            url = "file://" + url;
        }

        // For example, a URL source ending in ".pdf" becomes the viewer prefix followed by that
        // full URL.
        if ((url.endsWith(".pdf")) && fileSource.getType() == Constants.FileSourceType.URL) {
            url = URL_VIEWER_ONLINE_PDF + url;
        }

        final String urlToLoad = url;

        // The final URL, viewer prefix included, is the origin that later links are checked
        // against.
        _startUrl = urlToLoad;

        _isLoadManually = true;

        // Kept hidden until onPageFinished shows it and starts the fade-in.
        _webView.setVisibility(INVISIBLE);

		_webView.loadUrl(urlToLoad);
	}


	@SuppressLint("NewApi")
	protected void removeWebView() {
		try {
			if (_webView != null) {
                // Drops a pending resize so that it cannot touch the destroyed web view.
                _handler.removeCallbacks(_webViewResizerRunnable);

				_webView.stopLoading();
                removeView(_webView);
				_webView.removeAllViews();

                _webView.destroy();

				// Also detaches the image view, so a restart starts from the web view alone.
				removeView(_preview);
			}
		} catch (Exception ex) {
            // Ignored during teardown.
        }
	}

	/**
	 * Loads a link inside the web view; a page of another origin than the one first loaded gets no
	 * Java bridges.
	 */
	protected void loadLink(String url) {
		// Same-origin pages get the bridges registered again, because an earlier cross-origin link
		// may have removed them.
		if (isSameOrigin(url)) {
			declareJavascriptInterface();
		} else {
			_webView.removeJavascriptInterface("WebViewJsInterface");
			_webView.removeJavascriptInterface("WebViewOptionsInterface");
		}
		_webView.loadUrl(url);
	}

	/**
	 * Compares the link against the start URL: a file start accepts any file link, and otherwise
	 * the hosts must match ignoring case, whatever the scheme or path.
	 */
	private boolean isSameOrigin(String url) {
		// With no start URL yet, or no link, the link counts as foreign and the bridges are
		// removed.
		if (_startUrl == null || url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri start = Uri.parse(_startUrl);
		if ("file".equals(start.getScheme())) {
			return "file".equals(target.getScheme());
		}
		return start.getHost() != null && start.getHost().equalsIgnoreCase(target.getHost());
	}

	protected void showAlternativeImage() {
		// Only detaches the web view; it is not destroyed here, which is left to onUnload.
		if (_webView.getParent() != null) {
            ((ViewGroup) _webView.getParent()).removeView(_webView);
        }

        addView(_preview);
	}

	@SuppressLint("NewApi")
    private void pauseWebView() {
		// Web view pause and resume are only called above Honeycomb.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            _webView.onPause();
        }
	}

	@SuppressLint("NewApi")
    private void resumeWebView() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            _webView.onResume();
        }
	}

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return _gestureDetector;
	}

	/**
	 * Sends an action to the page's afdp.callInAction on the UI thread; callers may be on any
	 * thread.
	 */
	public void launchAveGenActionInJavascript(final String xmlAction) {
        Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView != null && _webView.getParent() != null) {
                    // The action text goes inside a double-quoted JavaScript string, which is why
                    // executeGenAction turns double quotes into single quotes first; nothing is
                    // sent while the web view is detached.
                    _webView.loadUrl("javascript:afdp.callInAction(\"" + xmlAction + "\");");
                }
            }
        });
    }

	@Override
	protected long onComputeMemorySize() {
		// Reports zero, so this element counts for nothing in memory size totals.
		return 0;
	}

	/**
	 * If the source points to a directory containing an index.html, makes the
	 * source point to that index.html.
	 */
	private void addIndexDotHtmlToFileSource(FileSource source) {
		// For example, absolute "/x/game" and relative "game" become "/x/game/index.html" and
		// "game/index.html", but only when that file exists; file paths and folders without an
		// index stay unchanged.
		File file = new File(source.getAbsoluteFilePath());
		if (file.isDirectory()) {
			String absolutePath = source.getAbsoluteFilePath();
			String relativePath = source.getRelativePath();
			if (!absolutePath.endsWith("/")) {
                absolutePath = absolutePath + "/";
            }
			if (!relativePath.endsWith("/")) {
                relativePath = relativePath + "/";
            }

			File pathToIndex = new File(absolutePath + "index.html");
			if (pathToIndex.exists()) {
				absolutePath = absolutePath + "index.html";
				relativePath = relativePath + "index.html";

				source.setRelativePath(relativePath);
				source.setAbsoluteFilePath(absolutePath);
			}
		}
	}

    @SuppressLint("UseSparseArrays")
	public void getDictValue(String key, boolean isDictJsonEncoded, DictRequestListener dictRequestListener) {
        // Create our unique request ID
        Integer requestId;
        synchronized (_nextRequestId) {
            requestId = _nextRequestId;
            _nextRequestId += 1;
        }

        // Forge the JavaScript query
        StringBuilder jsCode = new StringBuilder();
        // For key "score" as request 0 this builds "javascript:WebViewJsInterface.passDictValue(0,
        // afdp.afDict['score']);", and with JSON encoding the lookup is wrapped in
        // JSON.stringify(...).
        jsCode.append("javascript:WebViewJsInterface.passDictValue(");
        jsCode.append(requestId);
        jsCode.append(", ");

        if (isDictJsonEncoded) {
            jsCode.append("JSON.stringify(");
        }

        jsCode.append("afdp.afDict['");
        jsCode.append(key);
        jsCode.append("']");

        if (isDictJsonEncoded) {
            jsCode.append(")");
        }

        jsCode.append(")");
        jsCode.append(";");

        // Keep track of the request (for the callback when retrieved)
        synchronized (_requests) {
            // Registered before the query is loaded, so the answer always finds its listener.
            _requests.put(requestId, dictRequestListener);
        }

        // Launch the request
        _webView.loadUrl(jsCode.toString());
    }

    /**
     * Registers the two bridges under the names that loadLink removes for foreign pages.
     */
    protected void declareJavascriptInterface() {
        // Declare our javascript interface between HTML code and Java...
        _webView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebViewJsInterface");
        _webView.addJavascriptInterface(new WebViewOptionsJavascriptInterface(), "WebViewOptionsInterface");
    }

    /**
     * Parses action XML sent by the page on the handler thread, then runs it with this element as
     * its executor.
     */
    public void executeAveActionFromJavascript(final String xml) {
        Runnable parserRunnable = new Runnable() {
            @Override
            public void run() {
                WebViewActionParser parser = new WebViewActionParser(xml);
                parser.setWebViewExecutor(LEWebView.this);
                parser.execute();
            }
        };
        _handler.post(parserRunnable);
    }

	@Override
    public void executeGenAction(final AveGenAction genericAction) {
        // "saveScore" reads the page's score and lets the user record it; any other action is
        // forwarded to the page.
        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_SAVESCORE)) {
            getDictValue("score", false, new DictRequestListener() {

                @Override
                public void onValueRetreived(String value) {
                    try {
                    	// A null or non-numeric value throws here and is only logged, so no score
                    	// screen appears and didSaveScore is not sent.
                    	long score = Long.valueOf(value);

                    	// A positive score opens the scoreboard, while zero or a negative one just
                    	// tells the page that saving is done.
                    	if (score > 0) {
                    		Scoreboard scoreboard = new Scoreboard(getContext(), genericAction.getContentID(), LEWebView.this, score);
                    		scoreboard.show();
                    	} else {
                    		sendDidSaveScore();
                    	}
                    } catch (NumberFormatException e) {
                    	Log.e("SaveScore", "Incompatible score value, expected a long, got " + value);
                        e.printStackTrace();
                    }
                }

            });
        } else {
            Runnable parserRunnable = new Runnable() {
                @Override
                public void run() {
                    // For example, the two lines <a name="x"/> and <b/> become <a name='x'/><b/>,
                    // which fits inside the double-quoted JavaScript call.
                    String action = genericAction.getActionXml().replace("\"", "'").replace("\n", "").replace("\t", "");

                    launchAveGenActionInJavascript(action);
                }
            };

            _handler.post(parserRunnable);
        }
    }

    /**
     * Tells the page that the score was handled, by sending a didSaveScore action aimed at itself.
     */
    public void sendDidSaveScore() {
    	String action = "<action targetId='self' name='didSaveScore' />";

    	launchAveGenActionInJavascript(action);
    }

	@Override
	public void executeGenericParserResult(AveGenAction aveGenAction, List<AveActionDescription> listElement) {
	}

	// ----- INTERFACES ----- //

    public interface DictRequestListener {
        void onValueRetreived(String value);
    }

    // ----- INNER CLASSES ----- //
    protected class WebViewJavascriptInterface {

        WebViewJavascriptInterface() {
        }

        @JavascriptInterface
        public void JsActionToAndroid(String xml) {
            executeAveActionFromJavascript(xml);
        }

        @JavascriptInterface
        public void passDictValue(final String requestIdStr, final String value) {
            Runnable dictValueRunnable = new Runnable() {
                @Override
                public void run() {
                    Integer requestId = Integer.valueOf(requestIdStr);
                    DictRequestListener listener;
                    // Try to find the proper callback and execute it
                    synchronized (_requests) {
                        listener = _requests.get(requestId);
                    }

                    if (listener != null) {
                        listener.onValueRetreived(value);
                    }

                    // Discard this query ID
                    synchronized (_requests) {
                        // Removing the id after the callback means each request is answered once;
                        // a second reply with the same id finds nothing.
                        _requests.remove(requestId);
                    }
                }

            };

            _handler.post(dictValueRunnable);

        }

    }

    /**
     * Exposed to page scripts as WebViewOptionsInterface and lets the page change how the element
     * shows it.
     */
    protected class WebViewOptionsJavascriptInterface {

        WebViewOptionsJavascriptInterface() {
        }

        @JavascriptInterface
        public void setScaleFeatureEnabled(final boolean isScaleFeatureEnabled) {
        	Runnable scaleFeatureRunnable = new Runnable() {

				@Override
				public void run() {
					// Stores the page's choice for setFactorScale and makes the web view fill its
					// parent.
					_isScaleFeatureEnable = isScaleFeatureEnabled;

					_webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					_webView.requestLayout();
				}
        	};

        	_handler.post(scaleFeatureRunnable);
        }

        @JavascriptInterface
        public void setScrollBarEnabled(final boolean isScrollBarEnable) {
        	Runnable scrollBarRunnable = new Runnable() {

				@Override
				public void run() {
					// One flag drives both the vertical and the horizontal scroll bars.
					_webView.setVerticalScrollBarEnabled(isScrollBarEnable);
					_webView.setHorizontalScrollBarEnabled(isScrollBarEnable);
				}
        	};

        	_handler.post(scrollBarRunnable);
        }

    }

    @Override
	public void setFactorScale(double factorScale) {
		super.setFactorScale(factorScale);

		// Debounced: each call cancels the pending resize and schedules a new one, so scale
		// changes at 0, 400 and 900 ms resize once, at 1900 ms.
		if (_isScaleFeatureEnable) {
			_handler.removeCallbacks(_webViewResizerRunnable);

			// The snapshot is taken on the first change only, because it sets the scaling flag
			// until the resizer runs.
			makePreviewToFront();

			_handler.postDelayed(_webViewResizerRunnable, 1000);
		}
	}


	public void makePreviewToFront() {
		// No snapshot while one is already shown or before the page has faded in.
		if (_layoutElementIsScaling || !_isWebViewVisible) {
            return;
        }
		_layoutElementIsScaling = true;

		_preview.recycleImageBitmap();

		// Draws this whole element into a bitmap; if it runs out of memory the error is only
		// printed and the web view stays as it is.
		Bitmap previewWebView = BitmapUtils.loadBitmapFromView(this);
		try {
			_preview.setImageBitmap(previewWebView);
			makePreviewVisible();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brings the image view in front of the hidden web view, whether it is not yet added, added
	 * but invisible, missing, or visible while an earlier animation still runs.
	 */
	public void makePreviewVisible() {

		if (_preview != null && _preview.getParent() == null) {
			_preview.setVisibility(View.VISIBLE);
			_webView.setVisibility(View.INVISIBLE);
			addView(_preview);
		} else if (_preview != null && _preview.getParent() != null && _preview.getVisibility() == View.INVISIBLE) {
			_preview.setVisibilityWithAnimation(View.VISIBLE, 0);
			_webView.setVisibility(View.INVISIBLE);

		} else if (_preview == null) {
			buildUI();
			addView(_preview);
			_webView.setVisibility(View.INVISIBLE);
		} else if (_preview != null && _preview.getParent() != null && _preview.getVisibility() == VISIBLE && _webView.getVisibility() == View.VISIBLE) {
			// Stops the running animation and starts again from invisible, so the snapshot ends up
			// fully visible.
			_preview.stopVisibilityAnimation();
			_preview.setVisibility(View.INVISIBLE);
			_preview.setVisibilityWithAnimation(View.VISIBLE, 0);
			_webView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		super.onAnimationStart(animation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);

		// Other animations end here too, so only the fade-in marks the page as visible.
		if (animation.equals(_fadeInAnimation)) {
            _isWebViewVisible = true;
        }
	}

}
