/*
 * Shows a motion composition inside a web view and runs its action lists in response to generic
 * actions. executeGenAction parses each action on the _handler and hands the result to
 * executeGenericParserResultWrapper, which dispatches by action type. A call action runs a named
 * composition list, a ready action marks the composition displayable, and any other action is
 * loaded into the web view as a JavaScript URL. _readyToDisplay links these steps to
 * onRestoreLEState and fadeIn, so the element stays hidden until a ready action has arrived.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewConfiguration;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewTouch;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionCall;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;

import java.util.List;

public class LEMotionComposer extends LEWebView
{
	/** The TAG for the log */
	private static final String LOG_TAG = "LEMotionComposer";
	
	/**
	 * Set to true only when a ready action is received; until then, restoring the state keeps the
	 * element invisible and fadeIn does nothing.
	 */
	private boolean _readyToDisplay = false;
	
	/**
	 * Motion composer LayoutElement constructor
	 *
	 * @param context the context
	 */
	public LEMotionComposer(Context context)
	{
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public void createWebView()
	{
		// Removing the previous web view before replacing it keeps repeated calls from leaving two
		// web views stacked in the frame.
		if (_webView != null)
		{
			removeView(_webView);
		}
		
		_webView  = new WebViewTouch(getContext());
		
		_webView.setDoubleTapEnable(false);
		
		// The casts truncate the bounds, so a width of 320.7 gives a 320-pixel web view.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)_bounds.size.width, (int)_bounds.size.height);
		_webView.setLayoutParams(params);
		
		_webView.setPadding(0, 0, 0, 0);
		_webView.setFocusable(true);
		_webView.setLayoutElementEventWellRef(_gestureDetector);
		_webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebViewConfiguration.applyHTML5Configuration(_webView);
		
		_webView.getSettings().setSupportZoom(false);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		
		_webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every link is loaded inside this same web view instead of being handed to
				// another app; a page of another origin gets no Java bridges.
				loadLink(url);
				return true;
			}
			
			/** {@inheritDoc} */
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// Cancelling stops loading any page whose certificate fails, and no error page or
				// fallback is shown here.
				handler.cancel();
			}
			
			/** {@inheritDoc} */
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				
				// We apply the fading animation only if the visibility has been changed
				// by a call of loadContent
				if (_isLoadManually && !((LEMotionComposerDescription)_layoutElementDescription).isFade())
				{
					_webView.setVisibility(View.VISIBLE);
					_webView.startAnimation(_fadeInAnimation);
					_isLoadManually = false;
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				Log.w(LOG_TAG, "onReceivError : " + errorCode);
				// A failed load replaces the composition with the alternative image.
				showAlternativeImage();
			}
		});
				
		addView(_webView);
	}
	
	@SuppressWarnings("unchecked")
	private void executeActionsList(final MCActionCall action)
	{
		// The list is looked up by id when the runnable runs on _handler, not when the action is
		// parsed; an unknown id yields null and nothing runs.
		Runnable actionRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				List<AveActionDescription> actions =
				        ((LEMotionComposerDescription)getLayoutElementDescription()).getCompositionList(action.getListIdToExecute());
				
				if (actions != null)
				{
					performOnAveActions(actions);
				}
			}
		};
		
		_handler.post(actionRunnable);
	}	
	
	@SuppressWarnings("unchecked")
	private void callAppearActions()
	{
		Runnable actionRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				List<AveActionDescription> actions = ((LEMotionComposerDescription)getLayoutElementDescription()).getWillAppearActions();
				if (actions != null)
				{
					performOnAveActions(actions);
				}
				
			}
		};
		_handler.post(actionRunnable);
	}

	private void fadeIn()
	{
		// Both conditions must hold: isFade() must be false and a ready action must have arrived.
		// The view is first made invisible so the animated change to visible has something to fade
		// from.
		if (!((LEMotionComposerDescription)_layoutElementDescription).isFade() && _readyToDisplay)
		{
			setVisibility(View.INVISIBLE);
			setVisibilityWithAnimation(View.VISIBLE);
		}
	}
	
	@Override
	protected void onRestoreLEState()
	{
		super.onRestoreLEState();
		
		// When restored while visible and ready, fadeIn may animate, and the explicit VISIBLE
		// afterwards covers the case where fadeIn returns early.
		if (getDPVisibility() && _readyToDisplay)
		{
				fadeIn();

				setVisibility(View.VISIBLE);
		}
		else
		{
			setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void executeGenAction(final AveGenAction genericAction)
	{
		// Parsing starts from a runnable posted to _handler, and the parser's results come back
		// through the anonymous executor into executeGenericParserResultWrapper.
		Runnable parserRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				LEMotionComposerGenActionParser parser = new LEMotionComposerGenActionParser(genericAction);
				parser.setIGenActionExecutor(new IGenActionExecutor<MotionComposerAction>()
				{
					
					@Override
					public void executeGenericParserResult(AveGenAction genericAction, List<MotionComposerAction> data)
					{
						executeGenericParserResultWrapper(genericAction, data);
					}
					
					@Override
					public void executeGenAction(AveGenAction genericAction)
					{
						
					}
				});
				
				parser.execute();
			}
		};
		
		_handler.post(parserRunnable);
	}

	public void executeGenericParserResultWrapper(AveActionDescription data, List<MotionComposerAction> actionsData)
	{
		// A null list does nothing. Each entry is handled in list order, and call actions only
		// post their work, so it runs after this loop has ended.
		if (actionsData != null)
		{
			for (MotionComposerAction parserResult : actionsData)
			{
				switch (parserResult.getTypeAction())
				{
					// call of an action list
					case MotionComposerAction.TYPE_CALL_ACTION:
					{
						executeActionsList((MCActionCall)parserResult);
						break;
					}

					// the composition is ready: show it and run its appear actions
					case MotionComposerAction.TYPE_READY:
					{
						// The flag is set in both branches, but the fade starts only if the
						// element is visible now; otherwise onRestoreLEState shows it later.
						if (getDPVisibility())
						{
							_readyToDisplay = true;
							fadeIn();
						}
						else
						{
							_readyToDisplay = true;
						}
						
						// Appear actions are posted whether or not the element is visible.
						callAppearActions();
						break;
					}
					default:
					{
						_webView.loadUrl(parserResult.getJSAction());
						break;
					}
				}
			}
		}
	}
}
