/*
 * Builds one grid cell for a page: a thumbnail above a page label, with a progression overlay
 * stacked on top inside this FrameLayout. updateModel first shows a tinted placeholder with the
 * thumbnail's aspect ratio, sets the bookmark or note decorator and the label, and 500 ms later
 * starts LoadThumbnailAsyncTask. That task joins the page's thumbnail files, adds a shadow and,
 * unless a later updateModel flagged it, shows the result and fits the overlay over the visible
 * bitmap. The three decorators are static and shared by every item, and the static SELECTED_ITEM,
 * set by MatriceViewActivity, highlights the cell whose page index matches.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageProgressionOverlayView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.imageview.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents an item in the grid view used in the MatriceViewActivity
 *
 */
public class MatricePageGridItem extends FrameLayout implements AFIGenItem<Page> {
	
	protected LinearLayout _rootLayout;
	protected ImageView _thumbImageView;
	protected TextView _numPagesTextView;
	protected ProgressBar _progress;
	
	private Page _model;
	/**
	 * Task for the current model; updateModel flags it before the cell is reused for another page.
	 */
	private LoadThumbnailAsyncTask _loadThumbnailAsyncTask;
	private PageProgressionOverlayView _pageProgressionOverlayView;
	
	private int _paddingLR;
	private int _paddingTB;
	/**
	 * Shadow size handed to BitmapUtils.addShadow; initPageProgressionOverlayView scales it from
	 * bitmap to view pixels to inset the overlay by the shadow.
	 */
	private static int SHADOW_PADDING = 12;
	
	/**
	 * Page index string compared with Page.getIndex in updateModel;
	 * MatriceViewActivity.setPosition replaces it.
	 */
	public static String SELECTED_ITEM = "";
	
	private BookmarksImageDecorator _bookmarksImageDecorator;
	/**
	 * Created by the first item's constructor and then reused by all later items, one per bookmark
	 * and note combination.
	 */
	private static BookmarksImageDecorator sBookmark = null;
	private static BookmarksImageDecorator sNote = null;
	private static BookmarksImageDecorator sBookmarkAndNote = null;
	
	public MatricePageGridItem(Context context) {
		super(context);
		createBookmarksImageDecorator();
		buildUI();
	}
	
	private void createBookmarksImageDecorator() {
		if (sBookmark == null) {
			sBookmark = new BookmarksImageDecorator(getContext(), R.drawable.afdpbm_ic_bookmark,R.drawable.afdpbm_ic_post_it, true, false);
		}
		if (sNote == null) {
			sNote = new BookmarksImageDecorator(getContext(), R.drawable.afdpbm_ic_bookmark,R.drawable.afdpbm_ic_post_it, false, true);
		}
		if (sBookmarkAndNote == null) {
			sBookmarkAndNote = new BookmarksImageDecorator(getContext(), R.drawable.afdpbm_ic_bookmark,R.drawable.afdpbm_ic_post_it, true, true);
		}
	}
	
	/**
	 * Returns null when the page has neither a bookmark nor a note.
	 */
	private BookmarksImageDecorator getBookmarksImageDecorator(boolean drawBookmark, boolean drawNote) {
		BookmarksImageDecorator bookmarksImageDecorator = null;
		
		if (drawBookmark && !drawNote) {
			bookmarksImageDecorator = sBookmark;
		}
		else if (!drawBookmark && drawNote) {
			bookmarksImageDecorator = sNote;
		}
		else if (drawBookmark && drawNote) {
			bookmarksImageDecorator = sBookmarkAndNote;
		}
		
		return bookmarksImageDecorator;
	}
	
	protected void buildUI() {
		_rootLayout = new LinearLayout(getContext());
		// The height comes from WIDTH_GRID_ITEM, which MatriceViewActivity sets in onCreate before
		// the grid builds any item.
		_rootLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, MatriceViewActivity.WIDTH_GRID_ITEM));
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setBackgroundResource(R.drawable.afdpreader_matrice_view_item_selector);
		
		_paddingLR = Pixels.convertDipsToPixels(getContext(), 12);
		_paddingTB = Pixels.convertDipsToPixels(getContext(), 6);
		_rootLayout.setPadding(_paddingLR, _paddingTB, _paddingLR, _paddingTB);
		_rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		_thumbImageView = new ImageView(getContext());
		_thumbImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
		// The image gets the cell height minus 40 dp: 28 dp for the label plus 6 dp of top and 6
		// dp of bottom padding.
		LinearLayout.LayoutParams paramsImageViewThumbCover = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, MatriceViewActivity.WIDTH_GRID_ITEM - Pixels.convertDipsToPixels(getContext(), 40));
		paramsImageViewThumbCover.gravity = Gravity.CENTER_HORIZONTAL;
		_thumbImageView.setLayoutParams(paramsImageViewThumbCover);
		
		_numPagesTextView = new TextView(getContext());
		_numPagesTextView.setSingleLine();
		_numPagesTextView.setEllipsize(TextUtils.TruncateAt.END);
		_numPagesTextView.setGravity(Gravity.CENTER);
		_numPagesTextView.setTextSize(12);
		// The first matching state set wins, so a pressed cell gets black text; the empty set
		// matches every other state and gives white.
		int[][] states = new int[][] 
		 {
			new int[] { android.R.attr.state_pressed}, 
			new int[] {}
		 };
		int[] colors = new int[] 
		{
			Color.BLACK, 
			Color.WHITE
		};
		ColorStateList colorsNumPages = new ColorStateList(states, colors);
		_numPagesTextView.setTextColor(colorsNumPages);
		_numPagesTextView.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams paramsTextViewNum = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Pixels.convertDipsToPixels(getContext(), 28));
		paramsTextViewNum.gravity = Gravity.CENTER_HORIZONTAL;
		_numPagesTextView.setLayoutParams(paramsTextViewNum);
		
		_rootLayout.addView(_thumbImageView);
		_rootLayout.addView(_numPagesTextView);
		
		// The overlay stays invisible until a thumbnail is loaded, because its size and position
		// depend on the bitmap.
		_pageProgressionOverlayView = new PageProgressionOverlayView(getContext());
		_pageProgressionOverlayView.setVisibility(View.INVISIBLE);
		_pageProgressionOverlayView.removeIndeterminateState();
		_pageProgressionOverlayView.resetProgressBar();
		
		LayoutParams glassPaneParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		
		// Provisional margins matching the root padding; initPageProgressionOverlayView replaces
		// them once the bitmap is known.
		glassPaneParams.setMargins(_paddingLR, _paddingTB, 0, 0);
		_pageProgressionOverlayView.setLayoutParams(glassPaneParams);
		
		addView(_rootLayout);
		addView(_pageProgressionOverlayView);
	}
	
	@Override
	public void updateModel(Page model) {
		this._model = model;
		final List<String> thumbnails = SpreadHelper.splitString(model.getThumbnailFilePath());
		
		// The grid reuses cells, so a task started for the previous page is flagged and its bitmap
		// is not shown here.
		if (_loadThumbnailAsyncTask != null) {
			_loadThumbnailAsyncTask.setCancel();
		}
		
		_pageProgressionOverlayView.setVisibility(View.INVISIBLE);
		
		// Dropping the pending start means fast scrolling only loads thumbnails for cells that
		// keep one page for 500 ms.
		removeCallbacks(resumeImageViewRunnable);
		postDelayed(resumeImageViewRunnable, 500);

		// The placeholder uses the decoded thumbnail dimensions, so the cell has the right
		// proportions before the real bitmap arrives.
		int[] size = SpreadHelper.decodeSizeBitmaps(thumbnails);
		Bitmap bitmapWait = createBitmapWait(getContext(), size);
		_thumbImageView.setImageBitmap(bitmapWait);
		requestLayout();
		
		addBookmarksIcons();
		
		_numPagesTextView.setText(SpreadHelper.getPageIndexForDisplay(model));
		_pageProgressionOverlayView.setModel(model);
		
		// The selected page gets a translucent fill in place of the selector drawable, which is
		// restored for every other page because cells are reused.
		if(SELECTED_ITEM.equals(_model.getIndex())) {
			_rootLayout.setBackgroundColor(Color.argb(128, 115, 210, 246));
		} else {
			_rootLayout.setBackgroundResource(R.drawable.afdpreader_matrice_view_item_selector);
		}
	}
	
	/**
	 * Computes the rectangle FIT_CENTER gives the bitmap inside the image view and places the
	 * overlay over it, minus the shadow; it reads measured sizes, so it is valid only after
	 * layout. Example: view 200×150, bitmap 100×200: fitting to width would need height 400 > 150,
	 * so width is 150×0.5 = 75, both shadow terms are 9, and the overlay gets 67×142 with left
	 * margin padding + 62.5 + 10.
	 */
	private void initPageProgressionOverlayView(float bitmapWidth, float bitmapHeight) {
		
		float imageViewWidth = _thumbImageView.getMeasuredWidth();
		float imageViewHeight = _thumbImageView.getMeasuredHeight() ;
		float pageProgressionViewWidth = (imageViewHeight * (bitmapWidth / bitmapHeight));
		float pageProgressionViewHeight = (imageViewWidth * (bitmapHeight / bitmapWidth));
		
		FrameLayout.LayoutParams glassPaneParams = (FrameLayout.LayoutParams) _pageProgressionOverlayView.getLayoutParams();

		// If fitting to the view width would overflow its height, the bitmap is limited by height
		// and centered horizontally.
		if (pageProgressionViewHeight > imageViewHeight) {
			float shadowWidth = SHADOW_PADDING * (pageProgressionViewWidth / bitmapWidth);
			float shadowHeight = SHADOW_PADDING * (imageViewHeight / bitmapHeight);
		
			glassPaneParams.width = (int) (pageProgressionViewWidth - shadowWidth + 1);
			glassPaneParams.height = (int) (imageViewHeight - shadowHeight + 1);
			glassPaneParams.topMargin = _paddingTB;
			glassPaneParams.leftMargin = (int) (_paddingLR + ((imageViewWidth - pageProgressionViewWidth) / 2.0f) + (shadowWidth) + 1); //to center horizontals
		} else  {
			float shadowWidth = SHADOW_PADDING * (imageViewWidth / bitmapWidth);
			float shadowHeight = SHADOW_PADDING * (pageProgressionViewHeight / bitmapHeight);
			
			glassPaneParams.width = (int) (imageViewWidth - shadowWidth + 1);
			glassPaneParams.height = (int) (pageProgressionViewHeight - shadowHeight + 1);
			glassPaneParams.topMargin = (int) (_paddingTB + (imageViewHeight - pageProgressionViewHeight)/2.0f + 1);
			glassPaneParams.leftMargin = (int) (_paddingLR + (shadowWidth) + 1);
		}
		
		_pageProgressionOverlayView.setLayoutParams(glassPaneParams);
		_pageProgressionOverlayView.requestLayout();
		_pageProgressionOverlayView.setVisibility(View.VISIBLE);
	}
	
	private void addBookmarksIcons() {
		// When the manager is not initialized the decorator is left as it was, even if it came
		// from the cell's previous page.
		if (BookmarkManager.getInstance(getContext()).isInitialized()) {
			Bookmark bookmark = BookmarkManager.getInstance(getContext()).getBookmark(_model.getArticleIndex(), _model.getIndexInArticle());
			BookmarkNote note = BookmarkManager.getInstance(getContext()).getBookmarkNote(_model.getArticleIndex(), _model.getIndexInArticle());
			_bookmarksImageDecorator = getBookmarksImageDecorator(bookmark != null, note != null ? true : false);
			_thumbImageView.setImageDecorator(_bookmarksImageDecorator);
		}
	}
	
    /**
     * Posted with a 500 ms delay by updateModel and removed again when the model changes before it
     * runs.
     */
    private Runnable resumeImageViewRunnable = new Runnable() {
        @Override
        public void run() {
            resumeImageView();
        }

    };
	
	/**
	 * Reads _model, so updateModel must have been called first; it does not flag an earlier task,
	 * which updateModel does.
	 */
	public void resumeImageView() {
		final List<String> thumbnails = SpreadHelper.splitString(_model.getThumbnailFilePath());

		_loadThumbnailAsyncTask = new LoadThumbnailAsyncTask();
		_loadThumbnailAsyncTask.execute(thumbnails.toArray());
	}
	
	/**
	 * Method that creates a placeholder bitmap filled with a background color
	 * @param c
	 * @return
	 */
	public static Bitmap createBitmapWait(Context c, int[] size) {
		// The placeholder is 100 px wide with a height kept in the thumbnail's ratio: for 600×800
		// it is 100 / 0.75 = 133 px. It is null when either dimension is not positive.
		int widthBitmap = 100;
		
		Bitmap localBitmap = null;
		if(size[0] > 0 && size[1] > 0) {
			localBitmap = Bitmap.createBitmap(widthBitmap, (int)(widthBitmap / (size[0] / (float) size[1])), Bitmap.Config.ARGB_8888);
			Canvas localCanvas = new Canvas();
			localCanvas.setBitmap(localBitmap);
			localCanvas.drawColor(Color.argb(65, 16, 27, 35));
		}
		return localBitmap;
	}
	
	/**
	 * Reloads the cell by replaying updateModel, which also restarts the thumbnail load;
	 * unbindAllResources only releases the shown bitmap.
	 */
	public void bindAllResources() {
		if (_model != null) {
			updateModel(_model);
		}
	}
	
	public void unbindAllResources() {
		_thumbImageView.setImageBitmap(null);
	}
	
	/**
	 * AsyncTask to load the thumb of page in background
	 *
	 */
	public class LoadThumbnailAsyncTask extends AsyncTask<Object, Void, Bitmap>{

        //the cancel will not stop the process, just set it to true to avoid the display of the ImageView. !
        private boolean _isCancelled = false;
        
		public LoadThumbnailAsyncTask() {
			super();
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// The parameters arrive as Object[] because resumeImageView passes List.toArray(), so
			// each one is cast back to a path string.
			List<String> thumbnails = new ArrayList<String>();
			for (int i=0; i<params.length; i++) {
				thumbnails.add((String)params[i]);
			}
			
			// The thumbnails are joined under a 160 dp height constraint, then shadowed; the
			// unshadowed bitmap is recycled and only the shadowed one is returned.
			Bitmap thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, Pixels.convertDipsToPixels(getContext(), 160), true));
			Bitmap finalThumbBitmap = BitmapUtils.addShadow(thumbnailBitmap, SHADOW_PADDING, Color.argb(192, 0, 0, 0));
			
			thumbnailBitmap.recycle();
			
			return finalThumbBitmap;
		}
		
		public void setCancel() {
			_isCancelled = true;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// This runs on the UI thread; a flagged result is never displayed, so it is recycled
			// here.
			if (!_isCancelled) {
				_thumbImageView.setImageBitmap(result);
				initPageProgressionOverlayView(result.getWidth(), result.getHeight());
				
			} else {
				result.recycle();
			}
		}
	}
}
