package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Page;

/**
 * Each page of a sublayout.
 */
public class LESubLayoutPageDescription extends Page
{       
    /* Default values */
    
    public static final int SCROLL_DIRECTION_DEFAULT = 0;
    /**
     * Default width of the fade effect, used until setFadeSize is called.
     */
    public static final float FADE_SIZE_DEFAULT = 5;
    
    /**
     * Scroll direction of the subLayout.
     */
    public static final int SCROLL_DIRECTION_NONE = 0;
    /**
     * The scroll direction values run from 0 to 3; 0 is both the default and "none".
     */
    public static final int SCROLL_DIRECTION_VERTICAL = 1;
    public static final int SCROLL_DIRECTION_HORIZONTAL = 2;
    public static final int SCROLL_DIRECTION_HORIZONTAL_FLIPPED = 3;
    
    /**
     * Zoom mode values start at 3 and don't overlap with the scroll direction values.
     */
    public static final int MODE_ZOOM_FILL = 3;
    public static final int MODE_ZOOM_FIT = 4;
    
    /* Properties */
    
    private int _scrollDirection = SCROLL_DIRECTION_DEFAULT;
    private float _fadeSize = FADE_SIZE_DEFAULT;
    
    /**
     * Constructor
     */
    public LESubLayoutPageDescription()
    {
        super();
        // Sets the direction again after super(), so the default holds here even if the parent
        // constructor changed it.
        _scrollDirection = SCROLL_DIRECTION_DEFAULT;
    }
    
    /**
     * Set the value of the fade size.
     * @param fadeSize 
     */
    public void setFadeSize(float fadeSize)
    {
        _fadeSize = fadeSize;
    }
    
    /**
     * Get the fade size.
     * @return 
     */
    public float getFadeSize()
    {
        return _fadeSize;
    }
    
    /**
     * Set the scroll direction.
     * @param scrollDirection
     */
    public void setScrollDirection(int scrollDirection)
    {
        _scrollDirection = scrollDirection;
    }
    
    /**
     * Get the scroll direction.
     * @return 
     */
    public int getScrollDirection()
    {
        return _scrollDirection;
    }
}
