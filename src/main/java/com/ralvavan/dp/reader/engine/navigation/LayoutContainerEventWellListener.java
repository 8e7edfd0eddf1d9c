/*
 * Translates touch gestures into actions on one LayoutContainer. beginGesture accepts a gesture
 * only when its start point lies in the container's parent bounds on screen, then by type lowers
 * render quality for pinch and scroll, hands taps and long presses to reading-motion detection,
 * zooms on double tap, or stops running animations on touch down. endGesture restores quality when
 * no animation is running and notifies the container. The _isScaleGesture flag, set when a pinch
 * begins and cleared when it ends, keeps long presses during a pinch from triggering
 * reading-motion detection.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.utils.DeviceUtils;

/**
 * EventWellListener use for zoom and navigation in layoutContainer
 * 
 */
public class LayoutContainerEventWellListener implements ITouchEventWell {

	protected LayoutContainer _layoutContainer;
	/**
	 * True between the begin and end of an accepted pinch.
	 */
	private boolean _isScaleGesture;

	public LayoutContainerEventWellListener(LayoutContainer pLayoutContainer) {
		_layoutContainer = pLayoutContainer;
	}

	public LayoutContainer getLayoutContainer() {
		return _layoutContainer;
	}

	@Override
	public boolean isHandledScroll(GestureType pGestureType, GestureDirection pGestureDirection) {

		return _layoutContainer.isHandledScroll(pGestureDirection);
	}

	@Override
	public boolean isContainsGesture(Constants.Point pPointStart) {
		return _layoutContainer.getParentBoundsInScreenUpdate().contains(pPointStart);
	}

	@Override
	public boolean beginGesture(GestureType pGestureType, GestureDirection pGestureDirection, Constants.Point pPointStart) {

		boolean isHandledEvent = _layoutContainer.getParentBoundsInScreenUpdate().contains(pPointStart);
		if (isHandledEvent) {
			// Reset so that types not matched below, such as Fling or OnDown, report unhandled.
			isHandledEvent = false;
			// Quality is lowered while the content moves and raised again in endGesture.
			if (pGestureType == GestureType.Scale && _layoutContainer.isAutorizeScale()) {
				_isScaleGesture = true;
				_layoutContainer.disableQuality();
				isHandledEvent = true;
			} else if (pGestureType == GestureType.ScrollHorizontal) {
				isHandledEvent = isHandledScroll(pGestureType, pGestureDirection);
				if (isHandledEvent)
					_layoutContainer.disableQuality();
			} else if (pGestureType == GestureType.ScrollVertical) {
				isHandledEvent = isHandledScroll(pGestureType, pGestureDirection);
				if (isHandledEvent)
					_layoutContainer.disableQuality();
			} else if (pGestureType == GestureType.SingleTapUpConfirmed) {
				isHandledEvent = true;
				ReadingMotion readingMotion = _layoutContainer.getReadingMotion(pPointStart);
				if (readingMotion != null) {
					_layoutContainer.getReflowDetector().detectReadingMotion(_layoutContainer, readingMotion, pPointStart, pGestureType);
				}
			} else if (pGestureType == GestureType.LongPress) {
				isHandledEvent = true;
				ReadingMotion readingMotion = _layoutContainer.getReadingMotion(pPointStart);
				if (readingMotion != null) {
					// Skipped while a pinch is in progress, so a held finger during zoom does not
					// start reading motion.
					if (!_isScaleGesture) {
						_layoutContainer.getReflowDetector().detectReadingMotion(_layoutContainer, readingMotion, pPointStart, pGestureType);
					}
				}
			} else if (pGestureType == GestureType.TouchUp) {
				isHandledEvent = true;
			} else if (pGestureType == GestureType.DoubleTap) {
				ReadingMotion readingMotion = _layoutContainer.getReadingMotion(pPointStart);
				if (readingMotion != null) {
					_layoutContainer.getReflowDetector().detectReadingMotion(_layoutContainer, readingMotion, pPointStart, pGestureType);
				}

				// With no reading motion hit and no animation running, a double tap toggles zoom
				// around the tapped point.
				if (readingMotion == null && !_layoutContainer.getAnimationsManager().isRunning()) {
					double currentScale = _layoutContainer.getScale();

					// At scale 1 or below it zooms in toward 2.0, above 1 it zooms out toward 0.5.
					boolean isZoomInAnimation = currentScale > 1 ? false : true;

					float finalScaleAndroid = isZoomInAnimation ? 2.0f : 0.5f;
					// Ratio needed to reach the target, clamped by the container; e.g. from 1.0
					// the ratio 2.0 gives finalScale 2.0 if the limit allows it.
					double scaleFactor = _layoutContainer.applyLimitScale(finalScaleAndroid / currentScale);
					float finalScale = (float) (scaleFactor * currentScale);

					Point displaySize = DeviceUtils.getDisplaySize(_layoutContainer.getContext());
					double centerX = (displaySize.x) / 2.0;
					double centerY = (displaySize.y) / 2.0;
					RectF rect = _layoutContainer.getBounds().toRectF();
					if (!isZoomInAnimation) {
						_layoutContainer.removeBottomOffset();
					}
					Matrix matrix = new Matrix();
					// Shifts the bounds so the tapped point lands at screen centre, then scales
					// about that centre; on a 1080x1920 display a tap at (740, 960) moves the rect
					// 200 px left before a 2x scale around (540, 960).
					matrix.postTranslate((float) -(pPointStart.x - centerX), (float) -(pPointStart.y - centerY));
					matrix.mapRect(rect);
					matrix.reset();
					matrix.postScale((float) (finalScale / _layoutContainer.getScale()), (float) (finalScale / _layoutContainer.getScale()), (float) (centerX), (float) (centerY));
					matrix.mapRect(rect);
					_layoutContainer.getAnimationsManager().startAnimationMoveTo(rect.left, rect.top, finalScale, false);
				}
				// Reported handled even when the reading-motion path ran or an animation blocked
				// the zoom.
				isHandledEvent = true;
			} else if (pGestureType == GestureType.OnDown) {
				// Touch down halts every running animation but leaves isHandledEvent false, so the
				// container is not notified and false is returned.
				_layoutContainer.getAnimationsManager().stopAnimationFling();
				_layoutContainer.getAnimationsManager().stopAnimationSnap();
				_layoutContainer.getAnimationsManager().stopAnimationNavigation();
			}
			if (isHandledEvent) {
				_layoutContainer.performCatchBeginGesture(pGestureType, pGestureDirection, pPointStart);
			}
		}
		return isHandledEvent;
	}

	@Override
	public boolean endGesture(GestureType pGestureType, GestureDirection pGestureDirection) {

		if (pGestureType == GestureType.Scale || pGestureType == GestureType.ScrollHorizontal || pGestureType == GestureType.ScrollVertical) {
			// While an animation is running, quality stays lowered here.
			if (!_layoutContainer.getAnimationsManager().isRunning()) {
				_layoutContainer.enableQuality();
			}
		}

		if (pGestureType == GestureType.Scale) {
			_isScaleGesture = false;
		}

		// Only movement gestures trigger the container's touch-up handling, which receives the
		// direction.
		if (pGestureType == GestureType.ScrollHorizontal || pGestureType == GestureType.ScrollVertical || pGestureType == GestureType.Fling) {
			_layoutContainer.touchUp(pGestureType, pGestureDirection);
		}

		_layoutContainer.endGesture(pGestureType);

		_layoutContainer.performCatchEndGesture(pGestureType, pGestureDirection);
		// Every end is reported handled, whatever its type.
		return true;
	}

	@Override
	public boolean scale(float pScaleFactor, float pFocusX, float pFocusY) {
		// Needs both the container's permission and the reader setting; beginGesture checks only
		// the former.
		boolean isAuthorized = _layoutContainer.isAutorizeScale() && _layoutContainer.getPageModel().getReaderSettings().canZoom();
		if (isAuthorized) {
			isAuthorized = _layoutContainer.setScaleFactor(pScaleFactor, pFocusX, pFocusY, true);
		}
		return isAuthorized;
	}

	@Override
	public ScrollReturn scrollHorizontal(MotionEvent pEventStart, float pMoveX) {

		boolean hasScrolled = _layoutContainer.addMoveX(pMoveX);

		// Bounds are refreshed after every move request, whether or not the content moved.
		_layoutContainer.updateBounds();

		return hasScrolled ? ScrollReturn.Handled : ScrollReturn.NotHandled;
	}

	@Override
	public ScrollReturn scrollVertical(MotionEvent pEventStart, float pMoveY) {

		boolean hasScrolled = _layoutContainer.addMoveY(pMoveY);

		_layoutContainer.updateBounds();

		return hasScrolled ? ScrollReturn.Handled : ScrollReturn.NotHandled;
	}

	@Override
	public boolean fling(float pVelocityX, float pVelocityY) {
		// The container decides between a free fling and a snap; the method returns false in every
		// case.
		if (!_layoutContainer.animationShouldSnap())
			_layoutContainer.getAnimationsManager().startAnimationFling(pVelocityX, pVelocityY);
		else
			_layoutContainer.getAnimationsManager().startAnimationSnap(pVelocityX, pVelocityY, null);
		return false;
	}
}
