/*
 * Builds one column per article and keeps its page items in _items, a list of lists that runs in
 * step with _titleViews and with the children of _articlesLayout; buildColumns rebuilds all three
 * together. applyState switches the bar's height through its layout params and its items'
 * visibility, then posts scrollToCurrent so scrolling uses positions from the next layout pass.
 * Every scroll change in the view tree, and every scrollToCurrent, runs loadVisibleThumbnails.
 * That method starts a ThumbnailTask for each item in view and releases the bitmaps of the others.
 * A finished task delivers its bitmap only if it is still the item's current task; otherwise the
 * bitmap is recycled, so an item never holds more than one.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.List;

/**
 * The article / page strip of magazine documents, at the top of the reader (in a vertical
 * layout, above the reader view). One column per article: its title, then its pages. Three
 * states: collapsed (height 0), expanded (a strip showing the first page of each article) and
 * full screen (all the pages of every article, scrolling both ways), switched by the handle at
 * the bottom of the bar. A tap on a page is reported to the {@link OnClickStackBarListener}.
 * Thumbnails are loaded in the background for the pages on screen only, and dropped when the bar
 * collapses.
 */
public class StackBar extends LinearLayout {

    /**
     * The page index is the page's position within its article, not a document-wide page number.
     */
    public interface OnClickStackBarListener {
        void onPagedItemClick(View view, int indexArticle, int indexPage);
    }

    private enum State {
        COLLAPSED, EXPANDED, FULL_SCREEN
    }

    /**
     * Starts collapsed and is changed only by applyState.
     */
    private State _state = State.COLLAPSED;
    private OnClickStackBarListener _onClickStackBarListener;

    private ScrollView _verticalScrollView;
    private HorizontalScrollView _horizontalScrollView;
    private LinearLayout _articlesLayout;
    private TextView _handleView;

    private LayoutDescription _layoutDescription;
    private List<Article> _articles;
    private boolean _showOnlyFirstPageFromArticle;
    private StackBarDescription _stackBarDescription;

    /**
     * _items.get(a).get(p) is page p of article a; when only first pages are built, each inner
     * list has at most one entry.
     */
    private List<List<PageItem>> _items = new ArrayList<List<PageItem>>();
    private List<TextView> _titleViews = new ArrayList<TextView>();
    /**
     * -1 means nothing is highlighted; both values are reset whenever the columns are rebuilt.
     */
    private int _currentArticle = -1;
    private int _currentPage = -1;

    /**
     * One rectangle reused by every visibility check, so each scroll event does not allocate one
     * per item.
     */
    private final Rect _visibleRect = new Rect();

    public StackBar(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.afdpreader_stackbar_background);
        // Touches on the bar never reach the reader under it.
        setClickable(true);

        _verticalScrollView = new ScrollView(context);
        _verticalScrollView.setFillViewport(false);
        _horizontalScrollView = new HorizontalScrollView(context);
        _horizontalScrollView.setHorizontalScrollBarEnabled(false);
        _articlesLayout = new LinearLayout(context);
        _articlesLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The horizontal scroller sits inside the vertical one, so columns scroll sideways and
        // pages scroll down together.
        _horizontalScrollView.addView(_articlesLayout, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _verticalScrollView.addView(_horizontalScrollView, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 and weight 1: the content's height when the bar wraps it, the rest of the bar
        // in full screen.
        addView(_verticalScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        _handleView = new TextView(context);
        _handleView.setGravity(Gravity.CENTER);
        _handleView.setTextColor(Color.WHITE);
        _handleView.setTextSize(12);
        int handlePadding = Pixels.convertDipsToPixels(context, 6);
        _handleView.setPadding(0, handlePadding, 0, handlePadding);
        _handleView.setBackgroundColor(Color.argb(80, 255, 255, 255));
        _handleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while collapsed does nothing; only expand or collapse leave that state.
                if (_state == State.EXPANDED) {
                    applyState(State.FULL_SCREEN);
                } else if (_state == State.FULL_SCREEN) {
                    applyState(State.EXPANDED);
                }
            }
        });
        addView(_handleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnClickStackBarListener(OnClickStackBarListener listener) {
        _onClickStackBarListener = listener;
    }

    /**
     * Builds the columns of the articles for the layout (unchanged when called again with the
     * same arguments).
     *
     * @param showOnlyFirstPageFromArticle one page per article, even in full screen.
     */
    public void setStackBarDescription(LayoutDescription layoutDescription, List<Article> articles, boolean showOnlyFirstPageFromArticle) {
        // Compares by identity: the same list object with changed contents is not rebuilt, while a
        // build that produced no columns is always redone.
        if (layoutDescription == _layoutDescription && articles == _articles && showOnlyFirstPageFromArticle == _showOnlyFirstPageFromArticle
                && !_items.isEmpty()) {
            return;
        }
        // The old items' bitmaps are recycled and their tasks flagged before the items are
        // dropped.
        releaseThumbnails();
        _layoutDescription = layoutDescription;
        _articles = articles;
        _showOnlyFirstPageFromArticle = showOnlyFirstPageFromArticle;
        // A layout whose browse bar is not a StackBarDescription gets default gaps and sizes.
        _stackBarDescription = layoutDescription.getBrowseBar() instanceof StackBarDescription ? (StackBarDescription) layoutDescription.getBrowseBar()
                : new StackBarDescription();
        buildColumns();
        // The highlight is cleared because the old indices may not fit the new columns; callers
        // must call setPosition again.
        _currentArticle = -1;
        _currentPage = -1;
    }

    private void buildColumns() {
        _articlesLayout.removeAllViews();
        _items.clear();
        _titleViews.clear();
        if (_articles == null) {
            return;
        }
        int articleGap = _stackBarDescription.getArticleGap();
        int pageGap = _stackBarDescription.getPageGap();
        int width = _stackBarDescription.getArticleWidth();
        // Half gaps as padding plus half-gap margins on each column give full gaps everywhere:
        // with articleGap 20, an edge gets 10 + 10 and two columns get 10 + 10 between them.
        _articlesLayout.setPadding(articleGap / 2, pageGap / 2, articleGap / 2, pageGap / 2);

        for (int indexArticle = 0; indexArticle < _articles.size(); indexArticle++) {
            Article article = _articles.get(indexArticle);
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            columnParams.leftMargin = articleGap / 2;
            columnParams.rightMargin = articleGap / 2;
            _articlesLayout.addView(column, columnParams);

            TextView titleView = new TextView(getContext());
            titleView.setText(article.getTitle() != null ? article.getTitle() : "");
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(12);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            column.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            _titleViews.add(titleView);

            List<PageItem> columnItems = new ArrayList<PageItem>();
            Layout layout = article.getLayout(_layoutDescription);
            // An article with no layout gets a column with only its title.
            List<Page> pages = layout != null ? layout.getPages() : new ArrayList<Page>();
            // Math.min(1, size) gives 0 when the article has no pages, so no item is created.
            int count = _showOnlyFirstPageFromArticle ? Math.min(1, pages.size()) : pages.size();
            for (int indexPage = 0; indexPage < count; indexPage++) {
                PageItem item = new PageItem(getContext(), pages.get(indexPage), indexArticle, indexPage);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first page sits closer to the title: with pageGap 8, it gets a top margin of
                // 2 and later pages get 8.
                itemParams.topMargin = indexPage == 0 ? pageGap / 4 : pageGap;
                column.addView(item, itemParams);
                columnItems.add(item);
            }
            _items.add(columnItems);
        }
        // Applies the current state to the new items: hidden pages and the handle's text and
        // visibility.
        updateItemsVisibility();
    }

    /**
     * Highlights the page (index in its article) and scrolls to it.
     */
    public void setPosition(int article, int page) {
        highlight(article, page);
        // Posted so the scroll uses column and item positions from a finished layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToCurrent();
            }
        });
    }

    private void highlight(int article, int page) {
        _currentArticle = article;
        _currentPage = page;
        for (int a = 0; a < _items.size(); a++) {
            // An article index out of range leaves every title plain and every item unselected.
            _titleViews.get(a).setTypeface(a == article ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            for (PageItem item : _items.get(a)) {
                item.setCurrent(a == article && item._indexPage == page);
            }
        }
    }

    private void scrollToCurrent() {
        if (_currentArticle < 0 || _currentArticle >= _articlesLayout.getChildCount()) {
            return;
        }
        View column = _articlesLayout.getChildAt(_currentArticle);
        // Centres the column: a column at left 300 and width 100 in a 400-wide viewport gives 350
        // - 200 = 150.
        int x = column.getLeft() + column.getWidth() / 2 - _horizontalScrollView.getWidth() / 2;
        _horizontalScrollView.scrollTo(Math.max(0, x), 0);
        if (_state == State.FULL_SCREEN) {
            List<PageItem> columnItems = _items.get(_currentArticle);
            if (_currentPage >= 0 && _currentPage < columnItems.size()) {
                PageItem item = columnItems.get(_currentPage);
                // Puts the current page a third of the way down the viewport, or at the top when
                // that would go below 0.
                _verticalScrollView.scrollTo(0, Math.max(0, column.getTop() + item.getTop() - _verticalScrollView.getHeight() / 3));
            }
        } else {
            // The strip shows only first pages, so it always goes back to the top.
            _verticalScrollView.scrollTo(0, 0);
        }
        // Called explicitly because scrollTo to the same offset fires no scroll-changed event.
        loadVisibleThumbnails();
    }

    /**
     * Leaves room for the bar drawn over the top of the stack bar (the menu bar).
     */
    public void setTopMargin(int topMargin) {
        // Only the top padding changes; the other sides are kept.
        setPadding(getPaddingLeft(), topMargin, getPaddingRight(), getPaddingBottom());
    }

    public boolean isCollapsed() {
        return _state == State.COLLAPSED;
    }

    public boolean isFullScreenExpanded() {
        return _state == State.FULL_SCREEN;
    }

    public void collapse() {
        applyState(State.COLLAPSED);
    }

    /**
     * Shows the strip of the articles.
     */
    public void expand() {
        applyState(State.EXPANDED);
    }

    private void applyState(State state) {
        // Repeating the same state is ignored, so no further scroll is posted.
        if (state == _state) {
            return;
        }
        _state = state;
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the bar is attached to a parent it has no layout params, so new ones are made.
        if (params == null) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        switch (state) {
        case COLLAPSED:
            params.height = 0;
            // Collapsing drops every bitmap; thumbnails load again after the next expand.
            releaseThumbnails();
            break;
        case EXPANDED:
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            break;
        case FULL_SCREEN:
            // Together with the scroll view's weight of 1, the scroll area takes all space the
            // handle leaves.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            break;
        }
        // Visibility is set before the new params, so the relayout they trigger already sees it.
        updateItemsVisibility();
        setLayoutParams(params);
        if (state != State.COLLAPSED) {
            // Posted so the scroll runs after the relayout that setLayoutParams requests.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollToCurrent();
                }
            });
        }
    }

    /**
     * The strip shows the first page of each article, full screen all of them.
     */
    private void updateItemsVisibility() {
        for (List<PageItem> columnItems : _items) {
            for (int i = 0; i < columnItems.size(); i++) {
                // The first page of each article is always visible; the others are shown only in
                // full screen.
                columnItems.get(i).setVisibility(i == 0 || _state == State.FULL_SCREEN ? View.VISIBLE : View.GONE);
            }
        }
        _handleView.setText(_state == State.FULL_SCREEN ? R.string.afdpreader_stackbar_show_strip : R.string.afdpreader_stackbar_show_all_pages);
        // Nothing more to show when every article has one page shown.
        _handleView.setVisibility(_showOnlyFirstPageFromArticle ? View.GONE : View.VISIBLE);
    }

    /**
     * Kept as a field so the same instance is added on attach and removed on detach.
     */
    private final ViewTreeObserver.OnScrollChangedListener _onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            loadVisibleThumbnails();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(_onScrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener goes and the bitmaps are released before detaching, so nothing loads or
        // stays in memory after detach.
        getViewTreeObserver().removeOnScrollChangedListener(_onScrollChangedListener);
        releaseThumbnails();
        super.onDetachedFromWindow();
    }

    /**
     * Loads the thumbnails of the pages on screen and drops those of the pages scrolled away.
     */
    private void loadVisibleThumbnails() {
        // Nothing loads while collapsed, since the bar has no height.
        if (_state == State.COLLAPSED) {
            return;
        }
        for (List<PageItem> columnItems : _items) {
            for (PageItem item : columnItems) {
                // getLocalVisibleRect returns false when the item is clipped out by the scrollers;
                // GONE items count as hidden and are released too.
                boolean isVisible = item.getVisibility() == View.VISIBLE && item.getLocalVisibleRect(_visibleRect);
                if (isVisible) {
                    item.loadThumbnail();
                } else {
                    item.releaseThumbnail();
                }
            }
        }
    }

    private void releaseThumbnails() {
        for (List<PageItem> columnItems : _items) {
            for (PageItem item : columnItems) {
                item.releaseThumbnail();
            }
        }
    }

    /**
     * A page of an article: its thumbnail and its number.
     */
    private class PageItem extends LinearLayout implements View.OnClickListener {

        private final Page _page;
        private final int _indexArticle;
        private final int _indexPage;
        private final ImageView _thumbView;
        private ThumbnailTask _thumbnailTask;
        private Bitmap _thumbnail;

        PageItem(Context context, Page page, int indexArticle, int indexPage) {
            super(context);
            _page = page;
            _indexArticle = indexArticle;
            _indexPage = indexPage;
            setOrientation(LinearLayout.VERTICAL);
            int padding = Pixels.convertDipsToPixels(context, 3);
            setPadding(padding, padding, padding, padding);

            _thumbView = new ImageView(context);
            _thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            _thumbView.setBackgroundColor(Color.argb(65, 255, 255, 255));
            // The thumbnail height comes from the description, and ThumbnailTask decodes to the
            // same height.
            addView(_thumbView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _stackBarDescription.getArticleHeight()));

            TextView labelView = new TextView(context);
            labelView.setText(SpreadHelper.getPageIndexForDisplay(page));
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(11);
            labelView.setSingleLine();
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            setOnClickListener(this);
        }

        void setCurrent(boolean isCurrent) {
            if (isCurrent) {
                setBackgroundResource(R.drawable.afdpreader_stackbar_item_selected);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void onClick(View v) {
            if (_onClickStackBarListener != null) {
                _onClickStackBarListener.onPagedItemClick(this, _indexArticle, _indexPage);
            }
            // Highlights locally as well, without scrolling, whatever the listener does.
            highlight(_indexArticle, _indexPage);
        }

        void loadThumbnail() {
            // At most one load per item: skipped while a bitmap is held or a task is pending.
            if (_thumbnail != null || _thumbnailTask != null) {
                return;
            }
            _thumbnailTask = new ThumbnailTask(this);
            _thumbnailTask.execute(_page.getThumbnailFilePath());
        }

        void releaseThumbnail() {
            if (_thumbnailTask != null) {
                // The task is only flagged, not stopped; clearing the reference lets a later
                // loadThumbnail start a new task, and the old result is recycled when it arrives.
                _thumbnailTask._isCancelled = true;
                _thumbnailTask = null;
            }
            if (_thumbnail != null) {
                // The view lets go of the bitmap before it is recycled, so it never draws a
                // recycled bitmap.
                _thumbView.setImageDrawable(null);
                _thumbnail.recycle();
                _thumbnail = null;
            }
        }

        void onThumbnailLoaded(ThumbnailTask task, Bitmap bitmap) {
            // Results from a replaced or released task, e.g. one released and then reloaded, no
            // longer match _thumbnailTask and are recycled.
            if (task != _thumbnailTask || bitmap == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            _thumbnailTask = null;
            _thumbnail = bitmap;
            _thumbView.setImageBitmap(bitmap);
        }
    }

    /**
     * Static, so the task holds only its item and not the whole bar.
     */
    private static class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        private final PageItem _item;
        private final int _height;
        /**
         * Set when the item no longer wants the result, which is then recycled.
         */
        volatile boolean _isCancelled;

        ThumbnailTask(PageItem item) {
            _item = item;
            // The height is read here on the UI thread, not in the background.
            _height = item._thumbView.getLayoutParams().height;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Skips decoding when the item was released before the task started.
            if (_isCancelled) {
                return null;
            }
            // The path string may name several thumbnail files; they are joined into one bitmap
            // constrained by the thumb height.
            List<String> thumbnails = SpreadHelper.splitString(params[0]);
            return SpreadHelper.concatBitmaps(thumbnails, new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, _height, true));
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a result nobody wants is recycled here, and onThumbnailLoaded
            // also checks that the task is still current.
            if (_isCancelled) {
                if (result != null) {
                    result.recycle();
                }
                return;
            }
            _item.onThumbnailLoaded(this, result);
        }
    }
}
