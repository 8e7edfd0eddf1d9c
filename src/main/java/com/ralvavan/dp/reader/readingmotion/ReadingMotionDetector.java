package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class ReadingMotionDetector detects a tap on an overlap zone MTP.
 */
public class ReadingMotionDetector {
	
    /**
     * Being a compile-time constant, the debug rectangle is always pushed to the layout container
     * on each new best match.
     */
    private static final boolean DEBUG_ENABLE = true;

    // Set of Reading Motions
    private List<ReadingMotion>          				_readingMotions;
    /**
     * Copy-on-write lets a listener add or remove listeners while an event is dispatched, without
     * a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<OnReadingMotionDetectorListener> _onReadingMotionDetectorListeners;

    
    private LayoutContainer								_layoutContainer;
    private int  				 						_indexRM;
    
    //Recycled rects to avoid allocations during detection
    private Constants.Rect _currentRMRectRecycle      	= new Constants.Rect();
    private Constants.Rect _intersectRectRecycle      	= new Constants.Rect();
    private Constants.Rect _detectRMRect       = new Constants.Rect();
    
    /**
     * Constructor.
     */
    public ReadingMotionDetector()
    {
        _readingMotions                   = new ArrayList<ReadingMotion>();
        _onReadingMotionDetectorListeners = new CopyOnWriteArrayList<OnReadingMotionDetectorListener>();
    }

    /**
     * Gets the index of current RM.
     * 
     * @return index of current RM.
     */
    public int getIndexRM()
    {
    	return _indexRM;
    }
    
    /**
     * Sets the reading motions list
     * 
     * @param readingMotions list of reading motions
     */
    public void setReadingMotions(List<ReadingMotion> readingMotions)
    {
        _readingMotions.clear();
        // Copies the elements, so later changes to the caller's list are not seen; a null list
        // throws.
        _readingMotions.addAll(readingMotions);
    }
    
    /**
     * Method to detect the reading motions needed to works with a current spread
     * 
     * @param	layoutContainer	LayoutContainer to access at the size of the layout
     * @param 	currentSpreadRect current spread rect
     * @param	targetPositionRect	limit of spread size
     * @param	scrollOffset	offset to reajust the reading zones position
     */
    public void detectReadingMotion(LayoutContainer layoutContainer,
    								Constants.Rect 	currentSpreadRect, 
    								Constants.Rect 	targetPositionRect,
    								Constants.Size 	scrollOffset)
    {
    	_layoutContainer = layoutContainer;
    	
    	int indexRM = 0;
    	int indexRZ = 0;
    	
    	int indexDetectRM = -1;
    	int indexDetectRZ = -1;

    	// Starting at 0 with a strict greater-than means zones with no overlap never match, and on
    	// equal percentages the earliest zone wins.
    	double lastDetectedPercent = 0;
		
    	Constants.Point detectTargetPoint = new Constants.Point(0, 0);
    	
    	int totalSizeReadingMotions = _readingMotions.size();
    	for (int i = 0; i<totalSizeReadingMotions; i++)
    	{
    		ReadingMotion readingMotion = _readingMotions.get(i);
    		
    		int totalReadingZones = readingMotion.getReadingZones().size();
    		for(int j = 0; j<totalReadingZones; j++)
    		{
    			ReadingZone currentReadingZone = readingMotion.getReadingZones().get(j);
    			
    			// Zone coordinates are fractions of the spread, for example origin 0.5 on a 1000
    			// wide spread at x 200 gives x 700.
    			_currentRMRectRecycle.origin.x = currentSpreadRect.origin.x + (currentReadingZone.getZone().origin.x * currentSpreadRect.size.width );
    			_currentRMRectRecycle.origin.y = currentSpreadRect.origin.y + (currentReadingZone.getZone().origin.y * currentSpreadRect.size.height);

				_currentRMRectRecycle.size.width = currentReadingZone.getZone().size.width * currentSpreadRect.size.width;
				_currentRMRectRecycle.size.height = currentReadingZone.getZone().size.height * currentSpreadRect.size.height;
				
				_intersectRectRecycle.set(_currentRMRectRecycle);
				// The intersection is written into the recycled rect, leaving targetPositionRect
				// and the zone rect unchanged for the surface ratio.
				targetPositionRect.intersect(_intersectRectRecycle);
				
				double interSectSurface = _intersectRectRecycle.size.width * _intersectRectRecycle.size.height;
				double currentSurface = _currentRMRectRecycle.size.width * _currentRMRectRecycle.size.height;
				
				// A zone of zero width or height divides by zero; NaN or infinity then follows the
				// comparison below, and NaN never matches.
				double percent = interSectSurface/currentSurface;
				double percentage = percent * 100;
				
				if(percentage > lastDetectedPercent)
				{
					lastDetectedPercent = percentage;
					indexDetectRM = indexRM;
					indexDetectRZ = indexRZ;
					// The center must be read before the origin is shifted into view coordinates
					// below, otherwise the target point would include the scroll offset.
					detectTargetPoint = _intersectRectRecycle.getCenter();
					
					// Update the info of Rect intersected into the ImageView
					_intersectRectRecycle.origin.x = _intersectRectRecycle.origin.x - currentSpreadRect.origin.x + scrollOffset.width;
					_intersectRectRecycle.origin.y = _intersectRectRecycle.origin.y - currentSpreadRect.origin.y + scrollOffset.height;
					_intersectRectRecycle.size.width = _intersectRectRecycle.size.width;
					_intersectRectRecycle.size.height = _intersectRectRecycle.size.height;
					
			    	if(DEBUG_ENABLE)
			    	    _layoutContainer.setDebugReadingMotion((Constants.Rect)_intersectRectRecycle.clone());
				}
				// indexRZ always equals j here; it resets per reading motion, so it is an index
				// within that motion's zones.
				indexRZ++;
    		}
    		indexRZ = 0;
    		indexRM++;
		}
    	
    	if(indexDetectRM != -1 && indexDetectRZ != -1)
    	{
            _indexRM = indexDetectRM;
            // Only a match updates _indexRM and redraws; with no match the previous index is kept.
            _layoutContainer.invalidate();
            ReadingMotion readingMotion = _readingMotions.get(indexDetectRM);
            
            performDetectReadingMotion(_layoutContainer, 
            						   detectTargetPoint,
            						   indexDetectRM,
            						   indexDetectRZ, 
            						   _readingMotions.get(indexDetectRM), 
            						   false);
    	} else {
    		performNoDetectReadingMotion();
    	}
    }
    
    /** 
	 * Gets the reading motion from the sent point.
	 * @param point Point to use to get the RM
	 * @return the detected RM
	 */
    public ReadingMotion getReadingMotion(LayoutContainer layoutContainer,
    							   Constants.Rect 	currentSpreadRect, 
    							   Constants.Point 	point,
    							   Constants.Size 	scrollOffset)
    {
    	_layoutContainer = layoutContainer;
    	int indexRM = 0;
    	ReadingMotion resReadingMotion = null;
    	
    	for(ReadingMotion rm : _readingMotions)
    	{
    		for(ReadingZone readingZone : rm.getReadingZones())
    		{
    			_detectRMRect.origin.x = currentSpreadRect.origin.x + (readingZone.getZone().origin.x * currentSpreadRect.size.width ) + scrollOffset.width;
    			_detectRMRect.origin.y = currentSpreadRect.origin.y + (readingZone.getZone().origin.y * currentSpreadRect.size.height ) + scrollOffset.height;

    			_detectRMRect.size.width = readingZone.getZone().size.width * currentSpreadRect.size.width;
    			_detectRMRect.size.height = readingZone.getZone().size.height * currentSpreadRect.size.height;

    			// The first reading motion with any zone containing the point wins, while the
    			// later detectReadingMotion overload keeps the last match.
    			if (_detectRMRect.contains(point))
    			{
    				resReadingMotion = _readingMotions.get(indexRM);
    				break;
    			}
    		}
    		// Updated even when no motion matched, so after a miss _indexRM is the last index, not
    		// the previous selection.
    		_indexRM = indexRM;
    		if (resReadingMotion != null)
    			break;
    		indexRM++;
    	}
    	return resReadingMotion;
    }
    
    /**
     * detects if a tap is on a reading motion
     * @param layoutContainer
     * @param currentSpreadRect current rectangle used to detect the reading motions
     * @param point the coordinates to detect a reading motions
     * @return a boolean which announces if a reading motion is detected
     */
	public boolean detectReadingMotion(LayoutContainer layoutContainer,
									   Constants.Rect 	currentSpreadRect, 
									   Constants.Point 	point,
									   Constants.Size 	scrollOffset)
	{
		_layoutContainer = layoutContainer;
		
		int indexRM = 0;
		int indexRZ = 0;
		
		int indexDetectRM = -1;
		int indexDetectRZ = -1;
		
		boolean isDetected = false;
		
		for(ReadingMotion rm : _readingMotions)
		{
			for(ReadingZone readingZone : rm.getReadingZones())
			{
				_detectRMRect.origin.x = currentSpreadRect.origin.x + (readingZone.getZone().origin.x * currentSpreadRect.size.width ) + scrollOffset.width;
				_detectRMRect.origin.y = currentSpreadRect.origin.y + (readingZone.getZone().origin.y * currentSpreadRect.size.height ) + scrollOffset.height;
				
				_detectRMRect.size.width = readingZone.getZone().size.width * currentSpreadRect.size.width;
				_detectRMRect.size.height = readingZone.getZone().size.height * currentSpreadRect.size.height;

				// No break, so overlapping zones resolve to the last one in list order; _indexRM
				// is not updated here.
				if (_detectRMRect.contains(point))
				{
					indexDetectRM = indexRM;
					indexDetectRZ = indexRZ;
				}
				indexRZ++;
			}
			indexRZ = 0;
			indexRM++;
		}
		if(indexDetectRM != -1 && indexDetectRZ != -1)
		{
			isDetected = true;
			_layoutContainer.invalidate();
			
			performDetectReadingMotion(_layoutContainer, 
									   point,
									   indexDetectRM,
									   indexDetectRZ, 
									   _readingMotions.get(indexDetectRM), 
									   true);
		}
		return isDetected;
	}
	
	
	/**
	 * Method to get a sceneID of corresponding to reading motion.
	 * 
	 * @param layoutContainer The LayoutContainer (ImageView)
	 * @param currentSpreadRect The rect target page
	 * @param point The point where we retrieve the RM
	 * @param scrollOffset The offset
	 * @return The detected sceneID.
	 */
	public String detectSceneId(LayoutContainer layoutContainer,
			  Constants.Rect 	 currentSpreadRect, 
			  Constants.Point  point,
			  Constants.Size   scrollOffset)
	{
		String sceneId = null;
		_layoutContainer = layoutContainer;

		for (ReadingMotion rm : _readingMotions)
		{
			for (ReadingZone readingZone : rm.getReadingZones())
			{				
				// Allocates a rect for each zone, unlike the other lookups, which reuse
				// _detectRMRect.
				Constants.Rect tempRect = new Constants.Rect(
						currentSpreadRect.origin.x + (readingZone.getZone().origin.x * currentSpreadRect.size.width) + scrollOffset.width,
						currentSpreadRect.origin.y + (readingZone.getZone().origin.y * currentSpreadRect.size.height) + scrollOffset.height,
						readingZone.getZone().size.width * currentSpreadRect.size.width,
						readingZone.getZone().size.height * currentSpreadRect.size.height);
				
				if (tempRect.contains(point))
				{
					// Always returns the scene of the motion's first zone, not of the zone that
					// contained the point; an empty scene ID still stops the search.
					sceneId = rm.getReadingZones().get(0).getSceneID();
					break;
				}
			}
			
			if (sceneId != null) {
				break;
			}
		}
		
		return sceneId;
	}
	
	/**
     * Sets the onReadingMotionListener.
     */
    public void setOnReadingMotionDetectorListener(List<OnReadingMotionDetectorListener> onReadingMotionDetectorListeners)
    {
        _onReadingMotionDetectorListeners.clear();
        // Copies the given listeners; a null list throws before anything is added because the
        // clear happens first.
        _onReadingMotionDetectorListeners.addAll(onReadingMotionDetectorListeners);
     }
    
    /**
     * Adds the onReadingMotionListener.
     * @param onReadingMotionDetectorListener reading motion listener
     */
    public void addOnReadingMotionDetectorListener(OnReadingMotionDetectorListener onReadingMotionDetectorListener)
    {
        _onReadingMotionDetectorListeners.add(onReadingMotionDetectorListener);
    }
    
    /**
     * Removes the onReadingMotionListener.
     * @param onReadingMotionDetectorListener reading motion listener
     */
    public void removeOnReadingMotionListener(OnReadingMotionDetectorListener onReadingMotionDetectorListener)
    {
        _onReadingMotionDetectorListeners.remove(onReadingMotionDetectorListener);
    }
    
    /**
     * Removes all the onReadingMotionListener.
     */
    public void removeAllOnReadingMotionListener()
    {
        _onReadingMotionDetectorListeners.clear();
    }
    
    /**
     * Gets the Final List of OnReadingMotionDetectorListener.
     * @return the registered listeners
     */
    public CopyOnWriteArrayList<OnReadingMotionDetectorListener> getOnReadingMotionDetectorListeners()
    {
    	return _onReadingMotionDetectorListeners;
    }    
	
    /**
     * Calles the method onReadingMotionDetected of the listener
     * @param indexDetectRM
     * @param indexDetectRZ 
     * @param readingMotion
     */
    public void performDetectReadingMotion(LayoutContainer layoutContainer,
										   Constants.Point point, 
										   int indexDetectRM, 
										   int indexDetectRZ,
										   ReadingMotion readingMotion,
										   boolean isStartedGuidedNavigation)
    {
    	// The event is built only when someone listens, and one instance is shared by every
    	// listener.
    	if(_onReadingMotionDetectorListeners != null && _onReadingMotionDetectorListeners.size() > 0)
        {
    		ReadingMotionDetectEvent rmDetectEvent = createReadingMotionDetectEvent(layoutContainer, point, indexDetectRM, indexDetectRZ, readingMotion, isStartedGuidedNavigation);

    		for (OnReadingMotionDetectorListener listener : _onReadingMotionDetectorListeners)
    		{
    			if (listener != null)
    				listener.onReadingMotionDetected(this, rmDetectEvent);
    		}
        }
    }
    
    /**
     * Calles the method onReadingMotionNotDetected of the listener
     */
    public void performNoDetectReadingMotion()
    {
    	if(_onReadingMotionDetectorListeners != null && _onReadingMotionDetectorListeners.size() > 0)
        {
    		for (OnReadingMotionDetectorListener listener : _onReadingMotionDetectorListeners)
    		{
				// Unlike the detected path, null listeners are not skipped here and would throw.
				listener.onReadingMotionNotDetected(this);
    		}
        }
    }
    
    /**
     * Creates the ReadingMotionEvent.
     * @param layoutContainer
     * @param indexDetectRM
     * @param indexDetectRZ
     * @param readingMotion
     * @return the generated event.
     */
    public static ReadingMotionDetectEvent createReadingMotionDetectEvent(LayoutContainer layoutContainer,
																		  Constants.Point point,
																		  int indexDetectRM, 
    																	  int indexDetectRZ, 
    																	  ReadingMotion readingMotion,
    																	  boolean isStartedGuidedNavigation)
    {
    	ReadingMotionDetectEvent rmDetectEvent = new ReadingMotionDetectEvent(layoutContainer);
		rmDetectEvent.setPTarget(point);
		rmDetectEvent.setIndexRM(indexDetectRM);
		rmDetectEvent.setIndexRZ(indexDetectRZ);
		rmDetectEvent.setStartGuidedNavigation(isStartedGuidedNavigation);
		rmDetectEvent.setReadingMotion(readingMotion);
		
		return rmDetectEvent;
    }
}
