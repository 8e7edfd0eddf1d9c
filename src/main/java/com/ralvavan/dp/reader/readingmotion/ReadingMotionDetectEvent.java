/*
 * Carries the result of one reading-motion detection from ReadingMotionDetector to its listeners.
 * The layout container is fixed in the constructor, and createReadingMotionDetectEvent fills
 * everything else through the setters before the event is handed out. A field that is never set
 * keeps its Java default: null, 0 or false.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Event with all informations from Reading Motion detection.
 *
 */
public class ReadingMotionDetectEvent {

    /**
     * Target point: the tapped point for tap detection, or the center of the largest intersection
     * for overlap detection.
     */
    private Constants.Point _pTarget;
    /**
     * Position of the detected motion in the detector's motion list.
     */
    private int _indexRM;
    /**
     * Position of the detected zone within that motion's getReadingZones().
     */
    private int _indexRZ;
    private LayoutContainer _layoutContainer;
    private ReadingMotion _readingMotion;
    /**
     * True when the event comes from tap detection, false when it comes from spread-overlap
     * detection.
     */
    private boolean		  _startGuidedNavigation;
    
    /**
     * Constructor.
     * @param layoutContainer
     */
    public ReadingMotionDetectEvent(LayoutContainer layoutContainer)
    {
    	_layoutContainer = layoutContainer;
    }

    public void setPTarget(Constants.Point pTarget)
    {
    	_pTarget = pTarget;
    }
    
    public void setIndexRM(int indexRM)
    {
    	_indexRM = indexRM;
    }
    
    public void setIndexRZ(int indexRZ)
    {
    	_indexRZ = indexRZ;
    }

    public void setStartGuidedNavigation(boolean isStarted)
    {
    	_startGuidedNavigation = isStarted;
    }
    
    public LayoutContainer getLayoutContainer()
    {
    	return _layoutContainer;
    }
    
    public Constants.Point getPTarget() 
    {
        return _pTarget;
    }
    
    public int getIndexRM()
    {
    	return _indexRM;
    }
    
    public int getIndexRZ()
    {
    	return _indexRZ;
    }
    
    public boolean getStartGuidedNavigation()
    {
    	return _startGuidedNavigation;
    }
    
    public void setReadingMotion(ReadingMotion readingMotion)
    {
    	_readingMotion = readingMotion;
    }
    
    public ReadingMotion getReadingMotion()
    {
    	return _readingMotion;
    }
}
