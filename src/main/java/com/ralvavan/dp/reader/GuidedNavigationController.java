package com.ralvavan.dp.reader;

import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionDetectorListener;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionNavigationListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Debug;

/**
 * Class responsible to control the guided Navigation
 */
public class GuidedNavigationController implements RMNavigationBar.OnRMNavigationBarListener, OnReadingMotionDetectorListener, RMDetectorBar.OnRMDetectorBarListener, OnReadingMotionNavigationListener {

	/** The reader view. */
	private ReaderView _readerView;
	
	/** The reading motion navigator. */
	private ReadingMotionNavigator _readingMotionNavigator;
	
	/** The last RMDetect Event. */
	private ReadingMotionDetectEvent _lastRMDetectEvent;
	
	/** The bar manager. */
	private ReaderBarManager _barManager;
	
	/** Is RMNavigation mode , for GuidedNavigation bar display */
	private boolean _isRMNavigationMode;
	
	/** Reference to reflowController */
	private ReflowController _reflowController;
	
	/** The last calling RM (to dissociate a same detected RM event of a calling event switch)*/
	private ReadingMotion _lastReadingMotion;
	
	/**
	 * Instantiates a new guided navigation controller.
	 *
	 * @param readerView the reader view
	 * @param barManager the bar manager
	 * @param reflowController the reader's reflow controller
	 */
	public GuidedNavigationController(ReaderView readerView, ReaderBarManager barManager, ReflowController reflowController) {
		_readerView = readerView;
		_reflowController = reflowController;
		// Registers this controller for both detection and navigation callbacks from the reader
		// view, so every detected reading motion and every move arrives here.
		_readerView.setOnReadingMotionDetectorListener(this);
		_readerView.setOnReadingMotionNavigationListener(this);
		
		_barManager = barManager;
		// The same object listens to both bars. The handlers below tell the bars apart by
		// comparing the sender to the bar instances, so a sender that is neither bar does nothing.
		_barManager.setNavigationBarsListener(this, this);
	
		_readingMotionNavigator = _readerView.getReadingMotionNavigator();
		
		// leaves room for the guided navigation bar
		_readingMotionNavigator.setBottomOffset(ReaderBarManager.NAVIGATION_BAR_HEIGHT);
		
		// Stays null until the first detection. Every start method is a no-op while it is null.
		_lastRMDetectEvent = null;
		
		_readerView.setOnReadingMotionNavigationListenerReflow(_reflowController);
		_isRMNavigationMode = true;
	}

	/**
	 * Gets the last rm detect event.
	 *
	 * @return the last rm detect event
	 */
	public ReadingMotionDetectEvent getLastRMDetectEvent() {
		return _lastRMDetectEvent;
	}
	/**
	 * Go to previous rm.
	 *
	 * @param sender the sender
	 */
	@Override
	public void goToPreviousRM(Object sender) {
		// Taps that arrive while a page animation runs are dropped, so a navigation step never
		// starts mid-animation.
		if (!_readerView.getCurrentLayoutContainer().getAnimationsManager()
				.isRunning()) {
			// From the detector bar a tap starts a new navigation at the current scale. From the
			// navigation bar it only steps, and only while the navigator runs and is not animating
			// a previous step.
			if (sender == _barManager.getRMDetectorBar()) {
				startGuidedNavigation(true, ReadingMotionNavigator.ReadingMotionDirection.BACKWARD);
			} else if (sender == _barManager.getRMNavigationBar() && _readingMotionNavigator.isRunning() && !_readingMotionNavigator.isAnimationIsRunning()) {
				_readingMotionNavigator.previous();
			}
		}
	}
	/**
	 * Start guided navigation.
	 *
	 * @param keepCurrentScale the keep current scale
	 * @param readingMotionDirection the reading motion direction
	 */
	public void startGuidedNavigation(boolean keepCurrentScale, ReadingMotionNavigator.ReadingMotionDirection readingMotionDirection) {
		// No detection means nothing to start from, so the call is ignored.
		if (getLastRMDetectEvent() != null) {
			if (_isRMNavigationMode){
				_barManager.showGuidedNavBar(true);
			}
			if (keepCurrentScale) {
				// The reference scale is set before starting, so the first reading motion is shown
				// at the zoom the user already had.
				_readingMotionNavigator.initializeScaleReference(_readerView.getCurrentLayoutContainer().getScale());
			}
			// Starts from the detected container, target point and reading motion index, moving in
			// the given direction.
			_readingMotionNavigator.startWithReadingMotion(getLastRMDetectEvent().getLayoutContainer(), getLastRMDetectEvent().getPTarget(), getLastRMDetectEvent().getIndexRM(), readingMotionDirection);
		}
	}
	/**
	 * Start guided navigation without reading each sub-splited Reading Zone.
	 *
	 * @param keepCurrentScale the keep current scale
	 */
	public void startGuidedNavigationWithoutReadingNextSplitedRZ(boolean keepCurrentScale) {
		ReadingMotionDetectEvent rmDetectEvent = getLastRMDetectEvent();
		if (rmDetectEvent != null) {
			// Same rule as in onReadingMotionDetected: a reading motion of type "730" never brings
			// up the guided navigation bar.
			if (_isRMNavigationMode && !rmDetectEvent.getReadingMotion().getType().equals(ReadingMotion.TYPE_SMART_ZOOM)){
				_barManager.showGuidedNavBar(true);
			}
			if (keepCurrentScale) {
				_readingMotionNavigator.initializeScaleReference(_readerView.getCurrentLayoutContainer().getScale());
			}
			_readingMotionNavigator.startWithReadingMotionWithoutReadingNextSplitedRZ(getLastRMDetectEvent().getLayoutContainer(), getLastRMDetectEvent().getPTarget(), getLastRMDetectEvent().getIndexRM());
		}
	}
	
	
	
	/**
	 * Go to next rm.
	 *
	 * @param sender the sender
	 */
	@Override
	public void goToNextRM(Object sender) {
		if (!_readerView.getCurrentLayoutContainer().getAnimationsManager().isRunning()) {
			if (sender == _barManager.getRMDetectorBar()) {
				startGuidedNavigation(true, ReadingMotionNavigator.ReadingMotionDirection.FORWARD);
			} else if (sender == _barManager.getRMNavigationBar() && _readingMotionNavigator.isRunning() && !_readingMotionNavigator.isAnimationIsRunning()) {
				_readingMotionNavigator.next();
			}
		}
	}
	
	/**
	 * On reading motion detected.
	 *
	 * @param sender the sender
	 * @param rmDetectEvent the rmDetectEvent
	 */
	@Override
	public void onReadingMotionDetected(Object sender, ReadingMotionDetectEvent rmDetectEvent) {
		// Stored before any check, so even events that start navigation themselves can later be
		// used by the start methods.
		_lastRMDetectEvent = rmDetectEvent;
		// Events that already start guided navigation do not show the detector bar. It is shown
		// only when the document settings enable the detector.
		if (!rmDetectEvent.getStartGuidedNavigation()) {
			if (_readerView.getAVEDocument().getReaderSettings().isRMDetectorActivated()) {
				boolean isSmartZooming = rmDetectEvent.getReadingMotion().getType().equals(ReadingMotion.TYPE_SMART_ZOOM);
				if (_isRMNavigationMode && !isSmartZooming){
					_barManager.showDetectorGuidedNavBar(true);
				}
			}
		}
	}
	
	/**
	 * On reading motion not detected.
	 *
	 * @param sender the sender
	 */
	@Override
	public void onReadingMotionNotDetected(Object sender) {
		// Clearing the event makes the start methods no-ops until a new detection.
		_lastRMDetectEvent = null;
		_barManager.showDetectorGuidedNavBar(false);
	}
	
	/**
	 * Go to first rm.
	 *
	 * @param sender the sender
	 */
	@Override
	public void goToFirstRM(Object sender) {
		if (!_readerView.getCurrentLayoutContainer().getAnimationsManager()
				.isRunning()) {
			if(sender == _barManager.getRMNavigationBar()){
				if (_readingMotionNavigator.isRunning()) {
					_readingMotionNavigator.goToFirstRM();
				}
			} else if(sender == _barManager.getRMDetectorBar()){
				_barManager.showGuidedNavBar(true);
				// The navigator is re-initialized on the current container at the detected index
				// before jumping to the first reading motion.
				_readingMotionNavigator.initializeWithReadingMotion(_readerView.getCurrentLayoutContainer(), _lastRMDetectEvent.getIndexRM());
				_readingMotionNavigator.goToFirstRM();
			}
		}
	}
	
	/**
	 * Decrease zoom.
	 */
	@Override
	public void decreaseZoom() {
		if (_readingMotionNavigator.isRunning()) {
			_readingMotionNavigator.decreaseZoom();
		}
	}
	
	/**
	 * Increase zoom.
	 */
	@Override
	public void increaseZoom() {
		if (_readingMotionNavigator.isRunning()) {
			_readingMotionNavigator.increaseZoom();
		}
	}
	
	/**
	 * Go to initial rm.
	 */
	@Override
	public void goToInitialRM() {
		// The bar is shown only when the navigator reports that it resumed.
		if (_readingMotionNavigator.resume()) {
			_barManager.showGuidedNavBar(true);
		}
	}	
	
	/**
	 * Close bar.
	 *
	 * @param sender the sender
	 */
	@Override
	public void closeBar(Object sender) {
	    // Closing the navigation bar also stops the navigator. Closing the detector bar only hides
	    // that bar.
	    if(sender == _barManager.getRMNavigationBar()){
	    	_barManager.showGuidedNavBar(false);
	    	_readingMotionNavigator.stop();
	    } else{
	    	_barManager.showDetectorGuidedNavBar(false);
	    }
	   
		// In both cases the mask is removed and the page is animated back to its bounds in the
		// spread at scale 1.0.
		_readerView.getCurrentLayoutContainer().removeMask();
		
		Constants.Rect toBounds = _readerView.getCurrentLayoutContainer().getRelativeCurrentPageBoundsInSpread();		
		_readerView.startPageAnimationMoveTo(toBounds, 1.0);
	}
	
	/**
	 * (non-Javadoc).
	 *
	 * @see com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar.OnRMNavigationBarListener#goToReflow()
	 */
	@Override
	public void goToReflow() {
		
		// Reflow is entered only during a running navigation and when the reflow controller has
		// its own navigator.
		if (_readingMotionNavigator.isRunning()) {
			if (_reflowController != null) {
				if (_reflowController.getReadingMotionNavigator() != null) {
					if (Debug.LOGENABLED)
						Log.d("guided navigation ctrl", _reflowController.getReadingMotionNavigator().getCurrentReadingMotion().getReadingZones().get(0).getSceneID());
					_reflowController.performGoToReflow();
				}
			}
		}
	}
	
	@Override
	public void onRMNavigationEnded() {
		stopGuidedNavigation();
	}
	
	
	/**
	 * Stop guided navigation.
	 */
	public void stopGuidedNavigation() {
		// Stops the navigator first, then restores the bottom space reserved for the bar, then
		// hides both bars.
		_readingMotionNavigator.stop();	
		_readerView.removeBottomOffset();
		_barManager.showGuidedNavBar(false);
		_barManager.showDetectorGuidedNavBar(false);
	}
	
	
	/**
	 * Call after the move to a new reading motion in ReadingMotionNavigator
	 */
	@Override
	public void onMoveToReadingMotion() {
		// Listeners are notified before the bar buttons are refreshed for the new position.
		DispatchListenersManager.getInstance().perform(dispatchGuidedReadingEvent);
		checkGuidedNavBar();
		ReadingMotion rm = _readingMotionNavigator.getCurrentReadingMotion();
		// A reading motion of type "711" shows the guided bar again after the move, if RM
		// navigation mode is on.
		if (rm != null && rm.getType().equals(ReadingMotion.TYPE_SMART_READING) && _isRMNavigationMode) {
			_barManager.showGuidedNavBar(true);
		}
	}

	/**
	 * Check the state of navigation bar button
	 */
	public void checkGuidedNavBar() {
		// Each button is enabled from the navigator's availability state at the current position.
		_barManager.setPreviousRMButtonEnabled(_readingMotionNavigator.isAvailablePrevious());

		_barManager.setNextRMButtonEnabled(_readingMotionNavigator.isAvailableNext());

		_barManager.setDecreaseZoomRMButtonEnabled(_readingMotionNavigator.isAvailableDecreaseZoom());

		_barManager.setIncreaseZoomRMButtonEnabled(_readingMotionNavigator.isAvailableIncreaseZoom());
	}
	
	/**
	 * Dispatch Listener
	 */
	
	DispatchEvent<OnStartGuidedReadingListener> dispatchGuidedReadingEvent = new DispatchEvent<OnStartGuidedReadingListener>(OnStartGuidedReadingListener.class) {
		
		@Override
		public void dispatch(OnStartGuidedReadingListener listener) {
			ReadingMotion currentReadingMotion = _readingMotionNavigator.getCurrentReadingMotion();
			// Compared by reference. A move that lands on the same reading motion object does not
			// notify again.
			if (currentReadingMotion != _lastReadingMotion) {
				listener.OnStartGuidedReading(currentReadingMotion);
				_lastReadingMotion = currentReadingMotion;
			}
		}
	};

	/**
	 * Gets the reading motion navigator.
	 *
	 * @return the reading motion navigator
	 */
	public ReadingMotionNavigator getReadingMotionNavigator() {
		return _readingMotionNavigator;
	}

	/**
	 * Checks if is RM navigation mode.
	 *
	 * @return true, if is RM navigation mode
	 */
	public boolean isRMNavigationMode() {
		return _isRMNavigationMode;
	}

	/**
	 * Sets the rM navigation mode.
	 *
	 * @param isRMNavigationMode the new rM navigation mode
	 */
	public void setRMNavigationMode(boolean isRMNavigationMode) {
		this._isRMNavigationMode = isRMNavigationMode;
	}
	
	/**
	 * Get the last Detected ReadingMotion.
	 *  
	 * @return the detected Reading Motion
	 */
	public ReadingMotion getDetectedReadingMotion() {
		// Returns null when nothing is currently detected.
		ReadingMotion res = null;
		ReadingMotionDetectEvent event = getLastRMDetectEvent();
		if (event != null) {
			res = event.getReadingMotion();
		}
		return res;
	}
	
	/**
	 * Start Smart Zooming
	 * @param p the target point
	 * @param layoutContainer the layout container
	 */
	public void startSmartZooming(Constants.Point p, LayoutContainer layoutContainer) {
		// Smart zooming uses the navigator's maximum zoom as its reference scale instead of the
		// current scale.
		_readingMotionNavigator.initializeScaleReference(ReadingMotionNavigator.ZOOM_MAX_LIMIT);
		_readingMotionNavigator.startSmartZooming(p, layoutContainer);
	}

}
