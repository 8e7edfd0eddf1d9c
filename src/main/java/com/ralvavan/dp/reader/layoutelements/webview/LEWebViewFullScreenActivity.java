/*
 * Full-screen activity that opens the URL passed in the WebLink extra in its own web view, and
 * finishes at once when there is none. A dimmed backdrop with a spinner stays until the first page
 * finishes loading; then the web view's container is added. When that container reports it has
 * finished appearing, the spinner is removed and the backdrop turns white. Web view pause, resume
 * and destruction follow the activity lifecycle.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.OnAnimationEndListener;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

public class LEWebViewFullScreenActivity extends Activity implements OnAnimationEndListener {

    /**
     * Intent extra key under which callers put the URL to open.
     */
    public static String EXTRA_WEB_LINK = "WebLink";

    private FrameLayout _rootLayout;
    private RemoveableLinearLayout _webViewLayoutAnim;
    private WebView _webView;

    private ProgressBar _progressBar;

    private String _url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _url = null;
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            _url = extra.getString(EXTRA_WEB_LINK);
        }

        // Without a URL there is nothing to show, so no UI is built and the activity closes.
        if (_url != null) {
            buildUI();
        } else {
            // We try to open nothing, finish here !
            finish();
        }
    }

    protected void buildUI() {
        _rootLayout = new FrameLayout(this);
        _rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A translucent black backdrop shows the screen underneath while the spinner is up.
        _rootLayout.setBackgroundColor(Color.argb(96, 0, 0, 0));

        _webViewLayoutAnim = new RemoveableLinearLayout(this);
        _webViewLayoutAnim.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This activity receives the container's appear and disappear callbacks.
        _webViewLayoutAnim.setOnAnimationEnd(this);

        _webView = new WebView(this);
        _webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebViewConfiguration.applyHTML5Configuration(_webView);

        WebSettings ws = _webView.getSettings();
        ws.setBuiltInZoomControls(true);

        _webView.setWebViewClient(new WebViewClient() {
            // Only the first finished page adds the container, because adding it a second time
            // would fail.
            private boolean firstPageFinished = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!firstPageFinished) {
                    showWebView();
                    firstPageFinished = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this same web view rather than in another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load.
                handler.cancel();
            }
        });
        _webView.setWebChromeClient(new WebChromeClient());

        _webViewLayoutAnim.addView(_webView);

        _progressBar = new ProgressBar(this);
        _progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        _progressBar.setBackgroundResource(R.drawable.afdpreaderengine_background_waiting);
        // For example, 8 dp of padding is 16 pixels on a screen of density 2.
        int padding = Pixels.convertDipsToPixels(this, 8);
        _progressBar.setPadding(padding, padding, padding, padding);
        _progressBar.setIndeterminate(true);
        _rootLayout.addView(_progressBar);

        setContentView(_rootLayout);

        // Only plain-http PDF links get the online viewer prefix; an https PDF link is loaded as
        // it is.
        if (_url.endsWith(".pdf") && _url.startsWith("http://")) {
            _url = LEWebView.URL_VIEWER_ONLINE_PDF + _url;
        }
        _webView.loadUrl(_url);
    }

    public void showWebView() {
        // Called once, from the first onPageFinished.
        _rootLayout.addView(_webViewLayoutAnim);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Once the container has appeared, the spinner is removed and the backdrop becomes opaque
     * white.
     */
    @Override
    public void onFinishedAppear(View sender) {
        _rootLayout.removeView(_progressBar);
        _rootLayout.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onFinishedDisappear(View sender) {
    }

    @Override
    protected void onPause() {
        pauseWebView();
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumeWebView();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (_webView != null) {
            // Clearing the client first keeps late page events from calling showWebView during
            // teardown.
            _webView.setWebViewClient(null);
            _webView.stopLoading();

            _webViewLayoutAnim.removeView(_webView);

            _webView.destroy();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void pauseWebView() {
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
}
