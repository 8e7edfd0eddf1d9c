package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fades a highlight in and out over the shots of a reading motion around a touch point.
 */
public class SceneHighlight implements AnimationMultipleListener
{

	/**
	 * The LayoutContainer object can display different layout (left, top, right,
	 * etc...)
	 */
	private LayoutContainer _layoutContainer;

	/**
	 * List of article rects (scaled)
	 */
	private List<Rect> _scaledHighlightRects = new ArrayList<Rect>();

	/**
	 * List of article rects (relative)
	 */
	private List<Rect> _relativeHighlightRects = new ArrayList<Rect>();

	/**
	 * Paint object to customize the highlight
	 */
	private Paint _highlightPaint;

	/**
	 * The Animation to use with this panel
	 */
	private AnimationMultiple _animationFadeIn;
	private AnimationMultiple _animationFadeOut;

	/**
	 * Handler to post the fade in / fade out animations
	 */
	private Handler _handler;

	/**
	 * The touch target point
	 */
	private Point _pTarget;

	/**
	 * The runnable starting the fade out
	 */
	private Runnable _runFadOut;

	/**
	 * Flag which indicate if the scene is the same
	 */
	private boolean _isTheSameShot = false;

	/**
	 * Indicate if the app uses chained scene
	 */
	private boolean _isChainedSceneUsed = true;

	/**
	 *  Current shot to hightlight
	 */
	private Rect _currentShot = new Rect();

	/**
	 * Initializes a new instance of the SceneHighlight class.
	 */
	public SceneHighlight()
	{
		_handler = SafeHandler.getInstance().createHandler();
		buildAnimations();
	}

	/**
	 * Build the animations fade in / fade out
	 */
	private void buildAnimations()
	{
		_highlightPaint = new Paint();
		// parseColor reads #AARRGGBB, so the highlight alpha is 0x66, which is 102.
		_highlightPaint.setColor(Color.parseColor("#666666FA"));

		// Both animations use the paint alpha (102) and 0 as opposite endpoints. fadeOut sets 102
		// before starting its animation.
		_animationFadeIn = new AnimationMultiple(0, _highlightPaint.getAlpha(), 300);
		_animationFadeIn.addAnimationMultipleListener(this);

		_animationFadeOut = new AnimationMultiple(_highlightPaint.getAlpha(), 0, 300);
		_animationFadeOut.addAnimationMultipleListener(this);
	}

	/**
	 * Test if the target touch is the same scene.
	 * 
	 * @return boolean
	 */
	private boolean isTheSameScene()
	{
		// With an empty list the loop never runs, and the previous result is returned unchanged.
		for (Rect rect : _scaledHighlightRects)
		{
			if (rect.contains(_pTarget))
			{
				_isTheSameShot = true;
				break;
			}
			else
			{
				_isTheSameShot = false;
			}
		}

		return _isTheSameShot;
	}

	/**
	 * Start highlighting the shots of the reading motion.
	 */
	public void highlightArticle(LayoutContainer layoutContainer, ReadingMotion readingMotion)
	{
		// This uses the field, not the parameter, so setLayoutContainer must have been called
		// first.
		_layoutContainer.setSceneAlphaHighlight(0);
		_layoutContainer.invalidate();

		boolean noAnimationRunning = (!_animationFadeIn.isAnimationRunning() && !_animationFadeOut.isAnimationRunning());
		// A touch inside the current highlight while an animation is running is ignored.
		if (isTheSameScene() && !noAnimationRunning)
		{
			return;
		}
		// Cancels the pending fade-out so the previous highlight's timer cannot cut the new one
		// short.
		_handler.removeCallbacks(_runFadOut);
		if (_animationFadeIn.isAnimationRunning())
		{
			_animationFadeIn.stopAnimation();
		}

		if (_animationFadeOut.isAnimationRunning())
		{
			_animationFadeOut.stopAnimation();
		}

		_relativeHighlightRects.clear();
		_scaledHighlightRects.clear();

		// Zone coordinates are fractions of the content size. Zone x 0.5 on content width 1000
		// with origin 0 and left padding 20 gives 520.
		Rect page = new Rect(layoutContainer.getBounds().origin.x, layoutContainer.getBounds().origin.y, layoutContainer.getContentWidth(), layoutContainer.getContentHeight());
		Size padding = new Size(layoutContainer.getPaddingLeft(), layoutContainer.getPaddingTop());

		List<ReadingZone> readingZones = readingMotion.getReadingZones();

		// Fill highlight rects
		for (ReadingZone readingZone : readingZones)
		{
			Rect rectZone = readingZone.getZone();
			Rect scaledRectZone = new Rect(page.origin.x + rectZone.origin.x * page.size.width + padding.width, page.origin.y + rectZone.origin.y * page.size.height + padding.height, rectZone.size.width * page.size.width, rectZone.size.height * page.size.height);

			for (String shotID : readingZone.getShots())
			{
				// Shot rects are fractions of their zone. Zone x 0.2, width 0.5, shot x 0.4 gives
				// a relative x of 0.2 + 0.4 × 0.5 = 0.4.
				Rect shotRect = readingZone.getShotRects().get(shotID);

				// Relative to the reading zone
				Rect relativeShotRect = new Rect(rectZone.origin.x + (shotRect.origin.x * rectZone.size.width), rectZone.origin.y + (shotRect.origin.y * rectZone.size.height), shotRect.size.width * rectZone.size.width,
						shotRect.size.height * rectZone.size.height);
				_relativeHighlightRects.add(relativeShotRect);

				// Scaled relative to the reading zone
				Rect scaledShotRect = new Rect(scaledRectZone.origin.x + (shotRect.origin.x * scaledRectZone.size.width), scaledRectZone.origin.y + (shotRect.origin.y * scaledRectZone.size.height),
						shotRect.size.width * scaledRectZone.size.width, shotRect.size.height * scaledRectZone.size.height);
				_scaledHighlightRects.add(scaledShotRect);
				
				// The last shot containing the target wins. If none contains it, the previous shot
				// is kept.
				if (scaledShotRect.contains(_pTarget))
				{
					_currentShot = relativeShotRect;
				}
			}

		}

		// Without chained scenes only the touched shot is highlighted.
		if(!_isChainedSceneUsed)
		{
			_relativeHighlightRects.clear();
			_relativeHighlightRects.add(_currentShot);
			layoutContainer.setRelativeHighlightRects(_relativeHighlightRects);
		}
		else
		{
			layoutContainer.setRelativeHighlightRects(_relativeHighlightRects);
		}
		
		// Launch the fade in
		_handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				fadeIn();
			}
		});

		// Launch the fade out task
		_runFadOut = new Runnable()
		{

			@Override
			public void run()
			{
				fadeOut();
			}
		};

		// The fade-out starts 400 ms after the fade-in is posted.
		_handler.postDelayed(_runFadOut, 400);

	}

	/**
	 * Method that begin to animate from more transparent to more opaque.
	 */
	public void fadeIn()
	{
		// Alpha is reset to 0 so the fade-in never starts from a leftover value.
		_layoutContainer.setSceneAlphaHighlight(0);
		_layoutContainer.invalidate();
		_animationFadeIn.startAnimation();
	}

	/**
	 * Method that begin to animate from more opaque to more transparent.
	 */
	public void fadeOut()
	{
		_layoutContainer.setSceneAlphaHighlight(_highlightPaint.getAlpha());
		_layoutContainer.invalidate();
		_animationFadeOut.startAnimation();
	}

	public List<Rect> getRelativeHighlightRects()
	{
		return _relativeHighlightRects;
	}

	/**
	 * @param isChainedSecenUsed whether chained scenes are used
	 */
	public void setIsChainedSecenUsed(boolean isChainedSecenUsed)
	{
		this._isChainedSceneUsed = isChainedSecenUsed;
	}

	public void setLayoutContainer(LayoutContainer layoutContainer)
	{
		this._layoutContainer = layoutContainer;
	}

	public void setTargetPoint(Point pTarget)
	{
		this._pTarget = pTarget;
	}

	// #region AnimationMultipleListener Members

	@Override
	public void onAnimationMultipleChanged(Object sender, float[] values)
	{
		// values[0] carries the current alpha.
		_layoutContainer.setSceneAlphaHighlight((int) values[0]);
		_layoutContainer.invalidate();
	}

	@Override
	public void onAnimationMultipleEnded(Object sender)
	{

	}

	@Override
	public void onAnimationMultipleStarted(Object sender)
	{

	}

	@Override
	public void onAnimationMultipleStopped(Object sender)
	{

	}

	// #endregion

}
