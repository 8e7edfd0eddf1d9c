/*
 * Adds a small toggle button to the reader view that opens and closes the menu and browse bars in
 * reflow mode. The button is a FrameLayout holding an "open" image and a "close" image stacked on
 * each other, and only one of them is visible at a time. A click checks which image is showing and
 * calls showBrowserBar or hideBrowserBar. Each of these slides the button by the menu bar height
 * over 100 ms. When the slide ends, the button's top margin is set and the images are swapped, so
 * the layout matches where the animation stopped. The button starts GONE until enableButton(true)
 * is called.
 */
package com.ralvavan.dp.reader.reflow;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderBarManager;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.DisplayStateType;

public class ReflowButtonMenuBar {

	// parents
	private ReaderActivity _controller;
	private ReaderView _readerView;
	private ReflowManager _reflowManager;
	
	// Manager of the bars
	private ReaderBarManager _readerBarManager;	
	private FrameLayout _menuBarButton;	
	private ImageView _openMenuBrowseBar;
	private ImageView _closeMenuBrowseBar;
	/**
	 * A new animation is created on every show or hide and stored here.
	 */
	private TranslateAnimation translateAnimation;

	/**
	 * The bar manager is read from reflowManager, and the button is built and added to readerView
	 * right away.
	 */
	public ReflowButtonMenuBar(ReaderActivity reflowReaderController, ReaderView readerView, ReflowManager reflowManager) {
		_controller = reflowReaderController;
		_readerView = readerView;
		_reflowManager = reflowManager;
		_readerBarManager = reflowManager.getReaderBarManager();
		
		buildMenuBarButton();
	}
	
	private void buildMenuBarButton()
	{
		_openMenuBrowseBar = new ImageView(_controller);
		_openMenuBrowseBar.setImageResource(R.drawable.afdpreader_reflow_open_browser_bar);
		_openMenuBrowseBar.setScaleType(ScaleType.FIT_CENTER);
		// Both images fill the frame, so they sit in the same spot. Visibility alone decides which
		// one is seen.
		_openMenuBrowseBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));	
		
		_closeMenuBrowseBar = new ImageView(_controller);
		_closeMenuBrowseBar.setImageResource(R.drawable.afdpreader_reflow_close_browser_bar);
		_closeMenuBrowseBar.setScaleType(ScaleType.FIT_CENTER);
		_closeMenuBrowseBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
		_closeMenuBrowseBar.setVisibility(View.INVISIBLE);
		
		_menuBarButton = new FrameLayout(_controller);
		FrameLayout.LayoutParams flp =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		// 20 px left margin and no top margin: the closed position. Both end handlers keep this
		// left margin.
		flp.setMargins(20, 0, 0, 0);
		_menuBarButton.setLayoutParams(flp);
		_menuBarButton.addView(_openMenuBrowseBar);
		_menuBarButton.addView(_closeMenuBrowseBar);
		
		_menuBarButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the open image is showing, the bars are closed, so the click opens them.
				// Otherwise it closes them.
				if(_openMenuBrowseBar.isShown())
					showBrowserBar(DisplayStateType.REMOVED);
				else
					hideBrowserBar(DisplayStateType.ADDING);
			}
		});
		_menuBarButton.setVisibility(View.GONE);
		_readerView.addView(_menuBarButton);
	}
	
	public void hideBrowserBar(DisplayStateType parameter)
	{
		// Only ADDING asks the manager to hide the menu browse bar. Any other state only moves the
		// button.
		if(parameter == DisplayStateType.ADDING)
			_readerBarManager.hideMenuBrowseBar();

		if (_menuBarButton != null) 
		{
			// Slides up by the bar height. For example, with a height of 60, the button moves from
			// a top margin of 60 back to 0.
			translateAnimation = new TranslateAnimation(0, 0, 0, -_readerBarManager.getHeightMenuBar());

			translateAnimation.setDuration(100);
			translateAnimation.setFillEnabled(true);

			_menuBarButton.startAnimation(translateAnimation);
			
			// The listener is attached to the animation that was just started. Its end callback
			// fires on a later frame, so the listener is in place by then.
			_menuBarButton.getAnimation().setAnimationListener(new AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// The translation is only visual, so the margin is set to match the position
					// where the animation ended.
					FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)_menuBarButton.getLayoutParams();
					flp.setMargins(20, 0, 0, 0);
					_menuBarButton.setLayoutParams(flp);
					_closeMenuBrowseBar.setVisibility(View.INVISIBLE);
					_openMenuBrowseBar.setVisibility(View.VISIBLE);
				}
	
			});
		}
	}
	
	public void showBrowserBar(DisplayStateType parameter)
	{
		if (_menuBarButton != null) 
		{
			_readerBarManager.showMenuAndBrowseBar(true);
			// The title bar is disabled while the bars are shown.
			_reflowManager.enableTitleBar(false);
			
			translateAnimation = new TranslateAnimation(0, 0, 0, _readerBarManager.getHeightMenuBar());
			
			
			
			translateAnimation.setDuration(100);
			translateAnimation.setFillEnabled(true);
			
			_menuBarButton.startAnimation(translateAnimation);
			
			_menuBarButton.getAnimation().setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)_menuBarButton.getLayoutParams();
					// Top margin equals the bar height. For example, a height of 60 leaves the
					// button 60 px lower, matching the +60 slide.
					flp.setMargins(20, _readerBarManager.getHeightMenuBar(), 0, 0);
					_menuBarButton.setLayoutParams(flp);
					_openMenuBrowseBar.setVisibility(View.INVISIBLE);
					_closeMenuBrowseBar.setVisibility(View.VISIBLE);
				}
				
			});
		}
	}
	
	public void enableButton(boolean enabled)
	{
		// GONE also removes the button from layout, not just from view.
		if (enabled)
			_menuBarButton.setVisibility(View.VISIBLE);
		else
			_menuBarButton.setVisibility(View.GONE);
	}
}
