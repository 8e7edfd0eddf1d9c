package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * Base class of the browse bars used to navigate in the document
 *
 */
public abstract class BrowseBar extends RemoveableLinearLayout {

	public interface BrowseBarListener {
		
		/**
		 * Returns a page
		 * @param articleIndex
		 * @param pageInArticleIndex
		 * @return
		 */
		public Page getPage(int articleIndex, int pageInArticleIndex);			
		
		/**
		 * Return a formated text representing a page index
		 * @param position
		 * @return
		 */
		public String getFormatedPageIndex(int position);
		
		/**
		 * Returns the size of the thumbnail bitmap.
		 * @return The size of the affected bitmap
		 */
		public Constants.Size getThumbnailBitmapSize(int page, int widthAvailable);
		
		/**
		 * Returns the thumbnail bitmap.
		 * @return The affected bitmap, null if not defined
		 */
		public Bitmap getThumbnailBitmap(int page, float scale);
		
	    /**
	     * Overload of getThumbnailBitmap that sizes the thumbnail by available width instead of by
	     * a scale factor.
	     */
	    public Bitmap getThumbnailBitmap(int position, int widthAvailable);
		
		/**
		 * Returns the number of articles
		 * @return the number of articles
		 */
		public int getNumberOfArticles();
		
		/**
		 * Return the article for a specific page
		 * @param page
		 * @return
		 */
		public Article getArticle(int page);
		
		/**
		 * Returns the number of pages
		 * @return the number of pages
		 */
		public int getNumberOfPages();
			
		/**
		 * Callback called when the user change the document page
		 * @param newPage
		 */
		public void onSeekChanged(int newPage);
		
		/**
		 * Callback called when a navigation button is clicked
		 * @param clickedView
		 * @param position
		 */
		public void onMenuAction(View clickedView, int position, AveActionDescription description);
		
		/**
		 * Callback called when DisplayStateType has to be changed
		 * @param newDisplayState Future DisplayStateType
		 */
		public void onBrowserBarStateTypeChanged(DisplayStateType newDisplayState);
		
		/**
		 * Called when goToArticle has to be called
		 * @param indexArticle Article index
		 */
		public void goToArticle(int indexArticle);
	}
			
	public BrowseBar(Context context) {
		super(context);		
	}
	
	protected BrowseBarDescription _browseBarDescription;
	protected BrowseBarListener _browseBarListener;
	
	public BrowseBarListener getBrowseBarListener() {
		return _browseBarListener;
	}

	public void setBrowseBarListener(BrowseBarListener listener) {
		this._browseBarListener = listener;
	}

	public BrowseBarDescription getBrowseBarDescription() {
		return _browseBarDescription;
	}

	public void setBrowseBarDescription(BrowseBarDescription browseBarDescription) {
		this._browseBarDescription = browseBarDescription;
	}
	
	public static BrowseBar createBrowseBarFromDescription(Context c, BrowseBarDescription browseBarDescription) {
		BrowseBar result = null;
		
		// A null description falls back to a default SpreadBarDescription, so callers may pass
		// null and still get a bar.
		if (browseBarDescription == null) {
			browseBarDescription = new SpreadBarDescription();
		}
		
		// SpreadBarDescription is the only type handled; any other description leaves result null
		// and the next line throws a NullPointerException.
		if (browseBarDescription instanceof SpreadBarDescription) {
			result = new SpreadBar(c, (SpreadBarDescription) browseBarDescription);
		} 
		// The description is stored again through the setter so getBrowseBarDescription returns
		// the instance actually used, including the default created above.
		result.setBrowseBarDescription(browseBarDescription);
		
		return result;
	}

	/**
	 * Subclasses are told which article is current so they can update their highlighted position.
	 */
	public abstract void isAtArticle(int index);
	
	/**
	 * The height is read from the description in dips and converted to pixels, so a description
	 * must be set before this is called.
	 */
	public FrameLayout.LayoutParams createLayoutParams() {
		FrameLayout.LayoutParams paramsBrowseBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, Pixels.convertDipsToPixels(getContext(),this._browseBarDescription.getHeight()));
		
		// position 0 places the bar at the bottom, 1 at the top
		if(this._browseBarDescription.getPosition() == BrowseBarDescription.POSITION_BOTTOM)
			paramsBrowseBar.gravity = Gravity.BOTTOM;
		else if(this._browseBarDescription.getPosition() == BrowseBarDescription.POSITION_TOP)
			paramsBrowseBar.gravity = Gravity.TOP;
		
		return paramsBrowseBar;
	}

}
