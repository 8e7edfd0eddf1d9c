/*
 * Builds a horizontal navigation bar for the reader, with a seek bar whose positions are article
 * indexes, optional previous/next arrows or a full-screen button, and a floating thumbnail popup
 * shown while the user drags. Every query and navigation request goes through the inherited browse
 * bar listener, so setBrowseBarListener must be called before the seek bar moves. While dragging,
 * onProgressChanged resizes the popup to fit the screen, updates the page label, the bookmark
 * markers and the progression overlay, then either loads the thumbnail in a ThumbLoadingTask or
 * sets it at once. Releasing the thumb navigates to the chosen article and dismisses the popup.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.menubar.BookmarkBar;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageProgressionOverlayView;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

/**
 * A spread bar, use by the reader activity to navigate through a periodical
 *
 */
public class SpreadBar extends BrowseBar  implements SeekBar.OnSeekBarChangeListener, SpreadSeekBar.ThumbnailDataSource
{
    private TextView _infoNavTextView;
    private FrameLayout _contentLayout;
    private SeekBar _seekBar;
    private ImageView _thumbPopupImageView;
    private SpreadThumbPopup _spreadThumbPopup;
    private SpreadBarDescription _spreadBarDescription;
    private LinearLayout _content;
    private BookmarkBar _bookmarkBarView;

    private PageProgressionOverlayView _pageProgressionOverlayView;
    
    /**
     * Width and height of the last thumbnail shown by a ThumbLoadingTask; starts at 1.0 by 1.0 and
     * decides whether the popup can keep its layout and load the next image in the background.
     */
    private Constants.Size _lastThumbnailSize;
    
    /**
     * Seek position of the most recently requested background thumbnail; ThumbLoadingTask results
     * for any other position are discarded.
     */
    private int currentImgId=-1;
    
    /**
     * Allocates a SpreadBar with the given context
     * @param context context
     */
    public SpreadBar(Context context)
    {
        super(context);
        initWithSpreadBarDescription(new SpreadBarDescription());
    }

    /**
     * Allocates a SpreadBar with content decided by the specified menu bar description
     * @param context context
     * @param spreadBarDescription description of the spread bar content
     */
    public SpreadBar(Context context, SpreadBarDescription spreadBarDescription)
    {
        super(context);
        initWithSpreadBarDescription(spreadBarDescription);
    }

    /**
     * Inits SpreadBar with the given menu bar description
     * @param spreadBarDescription description of the spread bar content
     */
    private void initWithSpreadBarDescription(SpreadBarDescription spreadBarDescription)
    {
        setBackgroundColor(Color.BLACK);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        
        // Returning true consumes every touch that reaches the bar itself, so touches on its
        // background do not fall through to views behind it.
        this.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        
        _spreadBarDescription = spreadBarDescription;
        
        // Replaced only in ThumbLoadingTask.onPostExecute, once a background thumbnail has
        // actually been displayed.
        _lastThumbnailSize = new Constants.Size(1.0, 1.0);

        // Popup content is a vertical stack of the page label above a frame in which the bookmark
        // bar, when present, is layered over the thumbnail image.
        LinearLayout containerLayout;
        containerLayout = new LinearLayout(getContext());
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        _infoNavTextView = new TextView(getContext());
        _infoNavTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _infoNavTextView.setBackgroundColor(Color.TRANSPARENT);
        _infoNavTextView.setTextColor(Color.WHITE);
        _infoNavTextView.setTextSize(14.0f);
        _infoNavTextView.setTypeface(Typeface.DEFAULT_BOLD);
        _infoNavTextView.setSingleLine();
        _infoNavTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        _contentLayout = new FrameLayout(getContext());
        _contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        _thumbPopupImageView = new ImageView(getContext());
        // The image height is fixed to the description's popup size, while its width follows the
        // bitmap.
        _thumbPopupImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                _spreadBarDescription.getPopUpSize(), Gravity.NO_GRAVITY));
        _thumbPopupImageView.setScaleType(ImageView.ScaleType.CENTER);
        _contentLayout.addView(_thumbPopupImageView);

        // The bookmark bar is created only if the bookmark manager is ready now; later bookmark
        // updates skip the work when the field stayed null.
        if(BookmarkManager.getInstance(getContext()).isInitialized())
        {
            _bookmarkBarView = new BookmarkBar(getContext(), 0);
            _bookmarkBarView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.NO_GRAVITY));
            _contentLayout.addView(_bookmarkBarView);
        }
        

        containerLayout.addView(_infoNavTextView);
        containerLayout.addView(_contentLayout);

        _pageProgressionOverlayView = new PageProgressionOverlayView(getContext());
        LinearLayout.LayoutParams glassPaneParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _pageProgressionOverlayView.setLayoutParams(glassPaneParams);

        _spreadThumbPopup = new SpreadThumbPopup(getContext(), _spreadBarDescription.getPopUpSize());
        _spreadThumbPopup.setContentView(containerLayout);
        _spreadThumbPopup.setContentView(_pageProgressionOverlayView);

        _content = new LinearLayout(getContext());
        _content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _content.setBackgroundResource(R.drawable.afdpreader_bg_menu_bar_v2);

        _seekBar = new SpreadSeekBar(getContext());
        _seekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        // Vertical padding centres an 18-dip band inside the bar height, rounding to the nearest
        // pixel; for a bar of 100 px and 18 dips of 36 px, (100 - 36) / 2 + 0.5 = 32.5, truncated
        // to 32 px on top and bottom.
        int sideMargin = (int)((Pixels.convertDipsToPixels(getContext(), _spreadBarDescription.getHeight()) - Pixels.convertDipsToPixels(getContext(),18))/2f + 0.5);
        _seekBar.setPadding(0, sideMargin, 0, sideMargin);
        
        ((SpreadSeekBar)_seekBar).initWithDescription(_spreadBarDescription);
        ((SpreadSeekBar)_seekBar).setDataSource(this);
        
        _seekBar.setIndeterminate(false);
        _seekBar.setProgress(0);
        _seekBar.setOnSeekBarChangeListener(this);

        //Previous arrow button
        if(_spreadBarDescription.useArrows())
        {
            // The previous arrow sends action code -1 to the listener's onMenuAction.
            ImageView previousArrowButton = new ImageView(getContext());
            previousArrowButton.setLayoutParams(new LinearLayout.LayoutParams(
                    Pixels.convertDipsToPixels(getContext(), 60),
                    Pixels.convertDipsToPixels(getContext(), 40)));
            previousArrowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            previousArrowButton.setImageResource(R.drawable.afdpreader_spread_bar_previous_arrow);
            previousArrowButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
            previousArrowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(_browseBarListener != null)
                    {
                        _browseBarListener.onMenuAction(SpreadBar.this, -1, null);
                    }
                }
            });
            _content.addView(previousArrowButton);
        }
        
        //Fullscreen button
        if(_spreadBarDescription.canUseFullScreen())
        {
            // The full-screen button sends action code -10 and takes the left slot, so it replaces
            // the previous arrow when both are allowed.
            ImageView matriceViewButton = new ImageView(getContext());
            matriceViewButton.setLayoutParams(new LinearLayout.LayoutParams(
                    Pixels.convertDipsToPixels(getContext(), 60),
                    Pixels.convertDipsToPixels(getContext(), 40)));
            matriceViewButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            matriceViewButton.setImageResource(R.drawable.afdpreader_matrice_view_ic);
            matriceViewButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
            matriceViewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(_browseBarListener != null)
                    {
                        _browseBarListener.onMenuAction(SpreadBar.this, -10, null);
                    }
                }
            });
            _content.addView(matriceViewButton);
        }
        else if(!_spreadBarDescription.useArrows()){
        	// With no arrows and no full-screen button, this 60-dip spacer keeps the seek bar
        	// centred against the right spacer of the same width.
        	View viewLeft = new View(getContext());
        	viewLeft.setLayoutParams(new LinearLayout.LayoutParams(
                    Pixels.convertDipsToPixels(getContext(), 60),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            _content.addView(viewLeft);	            
        }
        
        // The seek bar has weight 1, so it fills whatever width the 60-dip side items leave.
        _content.addView(_seekBar);
        
        
        //Next arrow button
        if(_spreadBarDescription.useArrows())
        {
            // The next arrow sends action code -2 to the listener.
            ImageView nextArrowButton = new ImageView(getContext());
            nextArrowButton.setLayoutParams(new LinearLayout.LayoutParams(
                    Pixels.convertDipsToPixels(getContext(), 60),
                    Pixels.convertDipsToPixels(getContext(), 40)));
            nextArrowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            nextArrowButton.setImageResource(R.drawable.afdpreader_spread_bar_next_arrow);
            nextArrowButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
            nextArrowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(_browseBarListener != null)
                    {
                        _browseBarListener.onMenuAction(SpreadBar.this, -2, null);
                    }
                }
            });
            _content.addView(nextArrowButton);
        }
        else{
            // Right spacer is added whenever arrows are off, balancing either the left spacer or
            // the full-screen button.
            View viewRight = new View(getContext());
        	viewRight.setLayoutParams(new LinearLayout.LayoutParams(
                    Pixels.convertDipsToPixels(getContext(), 60),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            _content.addView(viewRight);	      
        }

        // Color of the menu
        int color = _spreadBarDescription.getColor();
        // Only the RGB parts of the description colour are used; alpha is chosen again in
        // setBackgroundMenuColor.
        setBackgroundMenuColor(Color.red(color), Color.green(color), Color.blue(color));

        addView(_content);
    }

    /**
     * Sets the background color of the menu bar
     * @param red around 0 - 255
     * @param green around 0 - 255
     * @param blue around 0 - 255
     */
    public void setBackgroundMenuColor(int red, int green, int blue)
    {
        // A translucent bar gets alpha 192 out of 255, about 75% opaque; otherwise it is fully
        // opaque. For example, red 0, green 0, blue 255 gives 0xC00000FF when translucent.
        int alpha = (_spreadBarDescription.isTranslucent() ? 192 : 255);
        int bgColorTrans = Color.argb(alpha, red, green, blue);
        setBackgroundColor(bgColorTrans);
    }

    @Override
    public void setBrowseBarListener(BrowseBar.BrowseBarListener listener)
    {
        // The later lines read the listener back through _browseBarListener, so they rely on the
        // parent having stored it there.
        super.setBrowseBarListener(listener);
        // Progress runs from 0 to the article count minus one, so 12 articles give a max of 11.
        // The seek bar is told the page count separately for its own display.
        _seekBar.setMax(_browseBarListener.getNumberOfArticles() - 1);
        ((SpreadSeekBar)_seekBar).setMaxDisplay(listener.getNumberOfPages());
    }
    

    @Override
    public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser)
    {
        // This is called without a null check on the listener, so setBrowseBarListener must
        // have been called before the seek bar can change.
        _browseBarListener.onSeekChanged(progress);

        // Runs on every change, including programmatic ones, so popup size limits are refreshed
        // before any thumbnail size is requested below.
        updateThumbPopupImageView(seekBarView);

        // The popup and its label are updated only for drags by the user, and only when the
        // description enables a popup; changes made through isAtArticle skip this block.
        if (fromUser && _spreadBarDescription.usePopup())
        {
            updateInfoNavTextView(progress);

            int maxSize = _spreadBarDescription.getPopUpSize();
            Constants.Size thumbnailBitmapSize = _browseBarListener.getThumbnailBitmapSize(seekBarView.getProgress(), maxSize);
            
            // Page index 0 within the article is used for both the overlay model and, in
            // updateBookmarkBarView, the bookmark lookup.
            Page page = _browseBarListener.getPage(progress, 0);

            // If the listener has no size for this position, bookmarks, overlay and popup are left
            // as they were.
            if (thumbnailBitmapSize != null)
            {
                updateBookmarkBarView(progress, thumbnailBitmapSize);

                // The overlay height adds the page label's measured height to the thumbnail height
                // so it covers both; the width matches the thumbnail.
                updateProgressionOverlayView((int)thumbnailBitmapSize.width, (int)thumbnailBitmapSize.height + _infoNavTextView.getMeasuredHeight(), page);

                updateOrShowThumbPopupPosition(seekBarView, progress, maxSize, thumbnailBitmapSize);
            }
        }

        // Paint mode 0 asks the custom seek bar to redraw its thumb after each change.
        if (_spreadBarDescription.getPaintMode() == 0)
        {
            ((SpreadSeekBar) _seekBar).updateThumb();
        }

    }

    /**
     * Updates or show SpreadThumbPopup position
     * @param seekBarView
     * @param progress
     * @param maxSize
     * @param thumbnailBitmapSize
     */
    private void updateOrShowThumbPopupPosition(SeekBar seekBarView, int progress, int maxSize, Constants.Size thumbnailBitmapSize)
    {
        //Update position
        if(_spreadThumbPopup.isShowing() && (_lastThumbnailSize == null || thumbnailBitmapSize.hasSimilarRatio(_lastThumbnailSize) ) )
        {   
            // Recorded before the task starts so onPostExecute can recognise results for positions
            // the user has already dragged past.
            currentImgId = progress;
            new ThumbLoadingTask().execute(progress);

            // The popup is repositioned at once while the old image stays visible until the
            // background load finishes.
            _spreadThumbPopup.updatePosition();
        }
        else//Show popup at the good position
        {
            // First display, or a thumbnail whose ratio differs from the last one, loads the
            // bitmap synchronously so the popup is never shown or moved with an image of the wrong
            // shape.
            Bitmap thumbnailBitmap = _browseBarListener.getThumbnailBitmap(seekBarView.getProgress(), maxSize);
            
            _thumbPopupImageView.setImageBitmap(thumbnailBitmap);

            // show is called only when hidden; an already visible popup is only repositioned.
            if(!_spreadThumbPopup.isShowing())
            {
                _spreadThumbPopup.show(seekBarView);
            }
            _spreadThumbPopup.updatePosition();
        }
    }

    /**
     * Update the ImageView which display the thumb popup
     * @param seekBarView
     */
    private void updateThumbPopupImageView(SeekBar seekBarView)
    {
        //Set popup maximum size
        int popupMaxHeight = DeviceUtils.getDisplaySize(getContext()).y - (Pixels.convertDipsToPixels(getContext(), _spreadBarDescription.getHeight()) * 2 * 2) - 20;

        //Limit popup to screen width
        int popupMaxWidth = DeviceUtils.getDisplaySize(getContext()).x - 20 ;

        // A configured popup size above that limit is lowered permanently in the shared
        // description, and the image view gets a new fixed height to match.
        if (_spreadBarDescription.getPopUpSize() > popupMaxHeight)
        {
            _spreadBarDescription.setPopUpSize(popupMaxHeight);
            _thumbPopupImageView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, _spreadBarDescription.getPopUpSize(),
                    Gravity.NO_GRAVITY));
        }
        

        // The size is requested with the possibly reduced popup size, so the width check below
        // sees the height-limited thumbnail.
        Constants.Size thumbnailSize = _browseBarListener.getThumbnailBitmapSize(seekBarView.getProgress(), _spreadBarDescription.getPopUpSize());
        // A thumbnail wider than the screen minus 20 pixels gets a popup size scaled by its
        // height-to-width ratio; 1000 by 800 with a limit of 700 gives 0.8 × 700 + 0.5 = 560.5,
        // stored as 560. Only the description changes here, which later thumbnail requests read.
        if(thumbnailSize != null && thumbnailSize.width > popupMaxWidth)
        {
            double ratio = (thumbnailSize.height * 1. / thumbnailSize.width);
            int constrainedHeight = (int) (( ratio * popupMaxWidth) + 0.5);
            _spreadBarDescription.setPopUpSize(constrainedHeight);
        }
    }

    /**
     * Update the BookmarkBar view
     * @param seekBarPosition
     * @param thumbnailBitmapSize 
     */
    private void updateBookmarkBarView(int seekBarPosition, Constants.Size thumbnailBitmapSize)
    {
        // _bookmarkBarView only exists when the bookmark manager was initialised at construction
        // time, so this check also requires the view to exist.
        if(_bookmarkBarView != null && BookmarkManager.getInstance(getContext()).isInitialized())
        {
            // The bookmark bar is kept as wide as the thumbnail so its markers line up with the
            // image.
            _bookmarkBarView.setLayoutParams(new FrameLayout.LayoutParams((int) thumbnailBitmapSize.width,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY));

            Page page = _browseBarListener.getPage(seekBarPosition, 0);
            
            // Bookmarks and notes are looked up by article position plus the page's index within
            // that article.
            Bookmark bookmark = BookmarkManager.getInstance(getContext()).getBookmark(seekBarPosition, page.getIndexInArticle());
            BookmarkNote bookmarkNote = BookmarkManager.getInstance(getContext()).getBookmarkNote(seekBarPosition, page.getIndexInArticle());            
            
            // Note placement depends on whether a bookmark exists, and visibility depends on both
            // the bookmark and the note.
            _bookmarkBarView.updateNotePosition(bookmark != null);
            _bookmarkBarView.updateBookmarkBarVisibility(bookmark != null, bookmarkNote != null);
        }
    }

    /**
     * Updates the information TextView
     * @param seekBarPosition
     */
    private void updateInfoNavTextView(int seekBarPosition)
    {
        // The label joins the page label, the formatted index, the "of" label and the total page
        // count with single spaces. The index comes from a seek position, which is an article
        // index, while the total counts pages.
        String indexCurrentPage = _browseBarListener.getFormatedPageIndex(seekBarPosition);
        int numberOfPages = _browseBarListener.getNumberOfPages();

        String pageLabel = getResources().getString(R.string.afdpreadermodel_menubar_label_page);
        String pageOfLabel = getResources().getString(R.string.afdpreadermodel_menubar_label_page_of);
        _infoNavTextView.setText(pageLabel + " " + indexCurrentPage + " " + pageOfLabel + " " + numberOfPages);
    }

    /**
     * Updates the PageProgressionOverlayView (size and model)
     * @param width width of the view
     * @param height height of the view
     * @param page model of the view
     */
    private void updateProgressionOverlayView(int width, int height, Page page)
    {
        // The existing layout params are changed and set again, which makes the view take its new
        // size.
        _pageProgressionOverlayView.setModel(page);
        FrameLayout.LayoutParams glassPaneParams = (FrameLayout.LayoutParams) _pageProgressionOverlayView.getLayoutParams();
        glassPaneParams.width = width;
        glassPaneParams.height = height;
        _pageProgressionOverlayView.setLayoutParams(glassPaneParams);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Navigation happens only on release, not during the drag, and the popup is dismissed only
        // when a listener exists.
        if (_browseBarListener != null)
        {
            _browseBarListener.goToArticle(seekBar.getProgress());

            _spreadThumbPopup.dismiss();
        }

    }

    @Override
    public void isAtArticle(int position)
    {
        // Changing progress here fires onProgressChanged with fromUser false, so the listener
        // still receives onSeekChanged but no popup is shown.
        _seekBar.setProgress(position);
    }

    @Override
    public Bitmap getThumb(int index, float width)
    {
        // Supplies thumbnails to SpreadSeekBar; with no listener yet it returns null.
        return (_browseBarListener != null ? _browseBarListener.getThumbnailBitmap(index, width) : null);
    }
    
    /**
     * Loads one popup thumbnail off the UI thread; only the latest request is displayed, so quick
     * drags do not show images out of order.
     */
    public class ThumbLoadingTask extends AsyncTask<Integer, Void, Bitmap>
    {
        /**
         * Set in doInBackground and read in onPostExecute, both on the same task instance.
         */
        Integer imgId = -1;
        
        @Override
        protected Bitmap doInBackground(Integer...index)
        {
            // The popup size is read when the task runs, so it reflects any limit applied by
            // updateThumbPopupImageView beforehand.
            int maxSize = _spreadBarDescription.getPopUpSize();  
            imgId = index[0];
            return _browseBarListener.getThumbnailBitmap(index[0], maxSize);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // A match means no newer position was requested while this one was loading; the
            // displayed image's size becomes the reference ratio for the next drag step.
            if(imgId == currentImgId)
            {
                _lastThumbnailSize.height = result.getHeight();
                _lastThumbnailSize.width = result.getWidth();
                _thumbPopupImageView.setImageBitmap(result);
            }else{
                // Bitmaps for outdated positions are never shown, so they are recycled at once to
                // free their memory.
                result.recycle();
            }
            super.onPostExecute(result);
        } 
    }
}
