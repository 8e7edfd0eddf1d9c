/*
 * Describes a sub-layout element that holds an ordered list of pages plus scroll and navigation
 * settings. Adding a page through addPage also subscribes to that page's memory property, so this
 * element's status mirrors the latest memory size reported. The first page added sets the
 * sub-layout's scroll direction.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class LESubLayoutDescription extends LayoutElementDescription
{

    private static final long serialVersionUID = 3762965902844864143L;
    
    /* Default values */

    public static final int PAGE_NAVIGATION_DEFAULT = -1;
    public static final boolean SCROLL_SHOWN_DEFAULT = false;
    public static final boolean SCROLL_PROPAGATED_DEFAULT = true;

    /* Properties */
    
    private List<Page> _pages = new ArrayList<Page>();
    private int _scrollDirection = LESubLayoutPageDescription.SCROLL_DIRECTION_DEFAULT;
    /**
     * Has no initializer, so it starts at 0 rather than PAGE_NAVIGATION_DEFAULT.
     */
    private int _pageNavigationMode;
    private boolean _isScrollBarShown = SCROLL_SHOWN_DEFAULT;
    private boolean _isScrollPropagated = SCROLL_PROPAGATED_DEFAULT;

    /**
     * @param pages the pages to set
     */
    public void setPages(List<Page> pages)
    {
        // Replaces the list reference as given. Unlike addPage, it registers no memory listeners
        // and leaves the scroll direction unchanged.
        _pages = pages;
    }

    /**
     * @return the pages
     */
    public List<Page> getPages()
    {
        return _pages;
    }
    
    public void addPage(final Page p)
    {
        _pages.add(p);
        // Treats the event source as a Page and copies its memory size onto this element's status.
        // The stored value is therefore whichever page reported last, not a sum.
        p.getStatus().addPropertyChangeListener(PageStatus.Properties.MEMORY.toString(), new PropertyChangeListener()
        {   
            @Override
            public void propertyChange(PropertyChangeEvent event)
            {
                Page pageSource = (Page) event.getSource();
                getStatus().setMemorySize(pageSource.getStatus().getMemorySize());
            }
        });
        
        // Only the first page sets the scroll direction, and it must be an
        // LESubLayoutPageDescription or the cast throws ClassCastException. Later pages keep their
        // own direction without changing this one.
        if (_pages.size() == 1)
        {
            setScrollDirection(((LESubLayoutPageDescription)p).getScrollDirection());
        }
    }
    
    /**
     * @param scrollDirection the scrollDirection to set
     */
    public void setScrollDirection(int scrollDirection)
    {
        _scrollDirection = scrollDirection;
    }

    /**
     * @return the scrollDirection
     */
    public int getScrollDirection()
    {
        return _scrollDirection;
    }

    public int getPageNavigationMode()
    {
        return _pageNavigationMode;
    }

    public void setPageNavigationMode(int pageNavigationMode)
    {
        _pageNavigationMode = pageNavigationMode;
    }

    public boolean isScrollBarShown()
    {
        return _isScrollBarShown;
    }

    public void setScrollBarShown(boolean isScrollBarShown)
    {
        _isScrollBarShown = isScrollBarShown;
    }

    public boolean isScrollPropagated()
    {
        return _isScrollPropagated;
    }

    public void setScrollPropagated(boolean isScrollPropagated)
    {
        _isScrollPropagated = isScrollPropagated;
    }
}
