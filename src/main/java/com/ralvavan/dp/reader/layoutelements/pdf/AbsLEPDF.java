/*
 * Shows a PDF page as a tiled view drawn over a preview image, and keeps the tiles limited to the
 * part of the page that is visible. Visible rectangles arrive in parent coordinates and are turned
 * into the tile view's local coordinates in _pdfViewVisibleRect. onPreload either loads the tiles
 * at once, postpones loading until initBounds sees non-empty bounds, or forces a load when no
 * bounds can ever arrive. It also fills the preview from a bitmap cache. When the tile view
 * reports that its tiles are loaded, the element's state becomes Loaded.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.crypto.MD5;

public abstract class AbsLEPDF<T extends LEPDFDescription> extends LayoutElement<T> implements PDFTileView.TileViewLoadListener
{
	protected Bitmap _preview;
	
    /**
     * Variable to modulate the rendering :
     * <ul>
     * <li>true : Don't precalculate tiles</li>
     * <li>false : Precalc tiles with standard strategy</li>
     * </ul>
     */
    protected boolean _onlyWhenScaled = false;
    
    /**
     * Set by onPreload when the bounds are still empty but a relative frame exists. initBounds
     * then starts the load once the bounds are known and clears the flag.
     */
    private boolean _hasToLoad = false;
	
    // boolean to know if the fastrender is enabled
    private boolean _fastRendererEnable = false;
    
	/** The real view for the PDF */
	protected PDFTileView _pdfView;
	
	/** ImageView to display preview */
	protected ImageView _previewImageView;
	
	// listen the pdf image view
	private LEPDFEventWellListener _gestureListener = new LEPDFEventWellListener(this);
	
	/**
	 * Holds the visible area in the tile view's own coordinates. onSizeChanged, defaultVisibleRect
	 * and onParentVisibleRectChange all overwrite it, and the last caller wins.
	 */
	private Rect _pdfViewVisibleRect = new Rect();
	
	public AbsLEPDF(Context context)
	{
		super(context);
		
		_pdfView = new PDFTileView(context);
	    _pdfView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    _pdfView.setTileBackroundColor(Color.TRANSPARENT);
	    _pdfView.setOnTilesLoadedListener(this);
	    _pdfView.setListenerLEPdf(this);
	    
	    _previewImageView = new ImageView(context);
	    FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	    _previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The preview is added first, so the tile view added next is drawn above it and covers it
		// as tiles appear.
		addView(_previewImageView, previewParams);
		addView(_pdfView);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	    super.onSizeChanged(w, h, oldw, oldh);
	    
        // Nothing is clipped until the parent rectangle has a non-zero size and a visible
        // rectangle is known.
        if ((_currentParentRect == null) || (_currentParentRect.size.width == 0) || (_currentParentRect.size.height == 0)
                || (_currentVisibleRect == null))
        {
            return;
        }
        
        // The offset of the visible origin inside this element is clamped at 0, and adding 0.5
        // before the int cast rounds it. For example, a visible x of 100 and a bounds x of 40 give
        // 60, while a bounds x of 150 gives -50, which becomes 0.
        int x = (int)(Math.max(0, _currentVisibleRect.origin.x + -_bounds.origin.x) + 0.5);
        int y = (int)(Math.max(0, _currentVisibleRect.origin.y + -_bounds.origin.y) + 0.5);
        
        // The right and bottom edges are the offset plus the parent size, capped at the view size.
        // With an offset of 60, a parent width of 500 and a view width of 400, min(560, 400) gives
        // 400.
        _pdfViewVisibleRect.set(x, y, (int)(Math.min(_currentVisibleRect.origin.x + -_bounds.origin.x
                + _currentParentRect.size.width, getWidth()) + 0.5), (int)(Math.min(_currentVisibleRect.origin.y + -_bounds.origin.y
                + _currentParentRect.size.height, getHeight()) + 0.5));
        
        _pdfView.setCurrentScale((float)(_scale * _layoutScale));
        _pdfView.setVisibleRect(_pdfViewVisibleRect);
	}
	
	public void setPDFBackgroundColor(int color)
	{
		_pdfView.setTileBackroundColor(color);
	}
	
	/** {@inheritDoc} */
	@Override
	public void initBounds()
	{
		super.initBounds();
		
        // The unscaled page size is the bounds divided by the combined scale. A 600-pixel width at
        // a scale of 1.5 gives an original width of 400.
        _pdfView.setOriginalSize((float)(_bounds.size.width / (_scale * _layoutScale)), (float)(_bounds.size.height / (_scale * _layoutScale)));
        _pdfView.setCurrentScale((float)(_scale * _layoutScale));
        
        // Loading runs here only when onPreload postponed it and the bounds have now become
        // non-empty.
        if (_hasToLoad && !_bounds.isEmpty())
        {
            defaultVisibleRect();
            
            Thread thread = new Thread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    performLoading();
                }
            });
            
            // The load runs on a new thread one step below normal priority. The flag is cleared
            // afterwards so later initBounds calls do not start it again.
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
            _hasToLoad = false;
        }
	}
	
	/** {@inheritDoc} */
	@Override
	public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
	{
		super.setLayoutElementDescription(layoutElementDescription);
		// The description must be an LEPDFDescription; any other type fails the cast with a
		// ClassCastException.
		_pdfView.setDataSource((LEPDFDescription)layoutElementDescription);
		defaultVisibleRect();
	}
	
	private void defaultVisibleRect()
	{
		// With no parent rectangle, the visible area is assumed to start at the parent origin and
		// cover the full bounds. Bounds at (-30, 0) sized 200x100 give the rectangle (30, 0, 230,
		// 100).
		int x = (int)(Math.max(0, -_bounds.origin.x) + 0.5);
		int y = (int)(Math.max(0, -_bounds.origin.y) + 0.5);
		
		_pdfViewVisibleRect.set(x, y, (int)(x + _bounds.size.width + 0.5), (int)(y + _bounds.size.height + 0.5));
		_pdfView.setVisibleRect(_pdfViewVisibleRect);
	}
	
	private void performLoading()
	{
	    setPDFBackgroundColor(_layoutElementDescription.getBackgroundColor());
	    preloadTiles();
	}
    
	/** {@inheritDoc} */
	@Override
	public synchronized void onPreload()
	{
		onRestoreLEState();
		
		// boolean to know if we have to render outside of VisibleRect
		_pdfView.forceRenderOutside(isAnimatedFromDescription());
		
		setOnlyWhenScaled(_layoutElementDescription.isTileOnlyWhenScaledEnabled());
		
		// Bounds never arrive when the container is hidden and there is no relative frame, so
		// tiles are forced to load now. Without bounds but with a frame, loading waits for
		// initBounds; otherwise it runs at once.
		if (_bounds.isEmpty() && (_layoutElementDescription.getRelativeFrame() == null ||
				_layoutElementDescription.getRelativeFrame().isEmpty()))
		{
		    // when an LEPDF is animated, its container is hidden and set to its final state
	        // (= at the end of the animation) in order to avoid bad layout.
	        // But, as it is hidden, if the LEPDF doesn't have the information of its relative frame, 
	        // it will never know its bounds and won't be able to preload the tiles (even when
	        // the actions of the layoutelement are performed.
            _hasToLoad = false;
            _pdfView.forceLoad();
        }
		else if (_bounds.isEmpty())
		{
		    Log.v("AFDPLEPdf", " load pdf postpone. LEPDF is waiting to know its bounds.");
		    _hasToLoad = true;
		}
		else
		{
		    performLoading();
		}
		
		LEPDFDescription desc = getLayoutElementDescription();
		// The cache key hashes the absolute file path followed by the page index, so "book.pdf"
		// and page 3 hash "book.pdf3".
		String id = MD5.getHashString(desc.getFileSource().getAbsoluteFilePath() + desc.getPageIndex());
		
		// The cache is read only while no preview is held; onDestroy clears _preview, so the next
		// preload reads it again.
		if (_preview == null)
		{
			_preview = BitmapCache.getInstance(getContext()).get(id);
			
			if (_preview != null)
			{
				// Setting the image goes through _handler, so it runs on that handler's thread and
				// not on the thread that called onPreload.
				_handler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						_previewImageView.setBackgroundColor(Color.WHITE);
						_previewImageView.setImageBitmap(_preview);
					}
				});
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onUnload()
	{
		_pdfView.unload();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		_pdfView.unbindAllRessources();
		// Resetting the state to None lets a later load report Loaded again.
		setLoadContentState(Status.LoadState.None);
		
		_preview = null;
		_previewImageView.setImageBitmap(null);
		_previewImageView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/** {@inheritDoc} */
	@Override
	public void cancelLoading()
	{
		_pdfView.cancelAllLoadings();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onParentVisibleRectChange(Constants.Rect visibleRect, Constants.Rect parentRect)
	{
		super.onParentVisibleRectChange(visibleRect, parentRect);

		// Same clipping as onSizeChanged, but the right and bottom edges are capped at the bounds
		// size rather than the measured view size.
		int x = (int)(Math.max(0, visibleRect.origin.x + -_bounds.origin.x) + 0.5);
		int y = (int)(Math.max(0, visibleRect.origin.y + -_bounds.origin.y) + 0.5);
		
		_pdfViewVisibleRect.set(x, y, (int)(Math.min(visibleRect.origin.x + -_bounds.origin.x + parentRect.size.width, _bounds.size.width)
		        + 0.5), (int)(Math.min(visibleRect.origin.y + -_bounds.origin.y + parentRect.size.height, _bounds.size.height) + 0.5));
		
		_pdfView.setVisibleRect(_pdfViewVisibleRect);
	}
	
	public void stopTile()
	{
		_pdfView.pauseTileLoading();
	}
	
	public void resumeTile()
	{
		_pdfView.resumeTileWithoutDelay();
	}
	
    public void preloadRect(Constants.Rect destinationZone)
    {
        _pdfView.preloadRect(destinationZone);
    }

    public void enableFastRender(boolean enable)

    {
        _pdfView.enableFastRender(enable);
        if (_fastRendererEnable != enable)
        {
            _fastRendererEnable = enable;
        }
    }

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener()
	{
		return _gestureListener;
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		Log.w("LEPDF", "background color in layout element pdf shouldn't be set!");
		Log.w("LEPDF", "use setPDFBackgroundColor() instead");
		// Any color passed in becomes transparent; the PDF's own background goes to the tiles
		// through setPDFBackgroundColor.
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setOnlyWhenScaled(boolean b)
	{
	    _onlyWhenScaled = b;
	    _pdfView.setOnlyWhenScaled(b);
	}

	@Override
	public void onLoad()
	{
		
	}

	@Override
	public void onPause()
	{
		
	}
	
	@Override
	public void updateBounds()
	{
		super.updateBounds();
	}

	public void preloadTiles()
	{
		_pdfView.forceLoad();
	}
	
	public void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener)
	{
	}
	
	@Override
	public void onTilesLoaded(PDFTileView host)
	{
		if (host != null)
		{
			// The listener is detached after the first report, so later tile loads in the same
			// view do not set the state again.
			host.setOnTilesLoadedListener(null);
		}
		
		setLoadContentState(Status.LoadState.Loaded);
	}
	
	@Override
	protected void onLEAnimationStart() 
	{
	}
	
	@Override
	protected void onLEAnimationEnd()
	{
	}
	
	@Override
	public abstract void initWithoutDescription(Constants.Rect defaultBounds, Constants.Size parentSize);
	
	@Override
	public void onRestoreLEState()
	{
		super.onRestoreLEState();
		
		// After the base state is restored, the tile view redraws only if it needs to.
		_pdfView.invalidateIfNeeded();
	}
	
	@Override
	protected long onComputeMemorySize()
	{
		// Memory use is whatever the tile view reports for its tiles.
		return _pdfView.computeMemorySize();
	}
}
