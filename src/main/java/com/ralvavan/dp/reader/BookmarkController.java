/*
 * Connects the bookmark module to the reader through one static instance. The first createView for
 * a bookmark action creates the BookmarkManager lazily and registers this controller for page and
 * configuration events; before that, most methods do nothing. On each page change the manager is
 * told the current position, and a pending request to show the bookmark bar is replaced by a new
 * one delayed by SHOW_BOOKMARK_BAR_DELAY. The page-selected request shows the bar only if
 * scrolling has stopped, and the scroll request shows it only if it is not shown yet.
 * setBarManager has to be called before page changes arrive, because those paths read
 * _readerBarManager without a null check.
 */
package com.ralvavan.dp.reader;

import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.model.BookmarkItem;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.modules.ModsManager;
import com.ralvavan.dp.reader.modules.ModuleNotFoundException;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

public class BookmarkController implements ReaderGlobalListener.OnGoToPageInArticleListener, MenuBar.MenuBarListener, ReaderGlobalListener.OnConfigurationChangedListener, MenuBar.CreateMenuItemListener
{
    /**
     * Delay in milliseconds before either runnable shows the bookmark bar; 1000 ms is one second.
     */
    public final static int SHOW_BOOKMARK_BAR_DELAY = 1000;

    /**
     * Null until initializeBookmarkManager runs; the null checks in the public methods make them
     * no-ops before that.
     */
    private BookmarkManager _bookmarkManager = null;
    private ReaderView _readerView = null;
    private String _issueId = null;
    private ReaderGlobalListener _globalListener = null;
    /**
     * Every view returned by createBookmarkView, scanned by hasFocus; repeated createView calls
     * append the same button again.
     */
    private List<View> _allButtons = new ArrayList<View>();
    /**
     * Set through setScolling and read when the page-selected runnable fires, not when it is
     * posted.
     */
    protected boolean _isScrolling;

    /**
     * The one shared controller; it stays set until release or releaseInstance clears it.
     */
    private static BookmarkController _instance;

    private ReaderBarManager _readerBarManager;
    private Handler _handler;
    /**
     * Set true when a delayed show actually runs and cleared on each page change; the scroll
     * runnable reads it to avoid showing the bar twice.
     */
    private boolean _isBookmarkBarShowed;
    /**
     * One-shot flag: when set, the next page change skips rescheduling the bar and clears the
     * flag.
     */
    private boolean _isScreenChanged;
    /**
     * Only the most recently posted runnable of each kind is kept, so cancelShowingBookmarBar can
     * remove just that one.
     */
    private Runnable _showBookmarkOnPageSelectedRunnable;
    private Runnable _showBookmarkOnPageScrolledRunnable;

    private BookmarkController(ReaderView readerView, String issueId)
    {
        this._readerView = readerView;
        this._issueId = issueId;

        // The global listener is read once here, but this controller registers with it only later,
        // in initializeBookmarkManager.
        this._globalListener = this._readerView.getGlobalListener();

        this._handler = SafeHandler.getInstance().createHandler();
    }

    /**
     * The first call's readerView and issueId are kept; later calls return that same object
     * whatever arguments they pass.
     */
    public static BookmarkController getInstance(ReaderView readerView, String issueId)
    {
        if (_instance == null)
        {
            _instance = new BookmarkController(readerView, issueId);
        }

        return _instance;
    }

    /**
     * Clears only the static reference; releaseInstance also releases the BookmarkManager
     * singleton.
     */
    public static void release()
    {
        _instance = null;
    }

    @Override
    public void onGoToPageInArticle(LayoutContainer article, int articleIndex, int pageIndex)
    {
        // Page events are ignored until a bookmark view has been created and the manager exists.
        if (this._bookmarkManager != null)
        {
            String articleIndexString = "";
            String pageIndexString = "";
            if (_readerView.getAVEDocument().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
            {
                // PDF: no article name, the page label is used for display
                pageIndexString = SpreadHelper.getPageIndexForDisplay(_readerView.getCurrentLayoutContainer().getPageModel());
            }
            else
            {
                // Converts zero-based indices into one-based text, so article 0, page 2 becomes
                // "1" and "3".
                articleIndexString = Integer.toString(articleIndex + 1);
                pageIndexString = Integer.toString(pageIndex + 1);
            }

            // The manager gets both the raw indices and the display strings; for PDF the article
            // string stays empty.
            this._bookmarkManager.isAtPage(articleIndex, pageIndex, articleIndexString, pageIndexString);

            // Example: with a bar present and no screen change pending, the shown flag is cleared,
            // any pending show is removed and a new one is posted to fire after one second.
            if (_readerBarManager.getBookmarkBar() != null && !_isScreenChanged)
            {
                _isBookmarkBarShowed = false;

                // Cancelling first leaves only one delayed show pending; without it, fast page
                // flips would leave older runnables queued that the fields no longer reference and
                // can't remove.
                cancelShowingBookmarBar();
                showBookmarkBarOnPageSelected();
            }
            else
            {
                // Consumes the one-shot flag; this branch also runs when there is no bookmark bar
                // at all.
                _isScreenChanged = false;
            }
        }
    }

    @Override
    public void onMenuAction(View sender, int actionId, AveActionDescription action)
    {

    }

    @Override
    public String getPageLabelDisplay()
    {
        return null;
    }

    @Override
    public View createView(int actionId)
    {
        View view = null;

        // When the module can't be loaded, the failure is logged, its stack trace printed and an
        // alert dialog shown, and null is returned as the view.
        if (ModsManager.canLoadModule("bookmarkProject"))
        {
            switch (actionId)
            {
            case MenuBarItemDescription.TYPE_ADD_BOOKMARK:
            case MenuBarItemDescription.TYPE_ADD_NOTE:
            case MenuBarItemDescription.TYPE_SHOW_BOOKMARKS:
                view = createBookmarkView(actionId);
                break;

            // Any other action id leaves the view null and does not create the manager.
            default:
                break;
            }
        }
        else
        {
            ModuleNotFoundException mnfe = new ModuleNotFoundException("Can't find bookmark module. Import AFDPBookmarkModule android library.");
            if (Debug.LOGENABLED)
            {
                Log.w("ReaderBookmarkController", mnfe.toString());
            }
            mnfe.printStackTrace();
            // The dialog uses the reader view's context and resources for its title and message.
            DialogUtils.showSimpleDialog(_readerView.getContext(), android.R.drawable.ic_dialog_alert,
                    _readerView.getResources().getString(android.R.string.dialog_alert_title),
                    _readerView.getResources().getString(R.string.afdpreader_module_not_found_bookMark), null);
        }

        return view;
    }

    private View createBookmarkView(int actionId)
    {
        View view = null;

        // The manager is created here, on the first bookmark button request, not in the
        // constructor.
        initializeBookmarkManager();

        if (MenuBarItemDescription.TYPE_ADD_BOOKMARK == actionId)
        {
            view = this._bookmarkManager.getBookmarkButton();
        }
        else if (MenuBarItemDescription.TYPE_ADD_NOTE == actionId)
        {
            view = this._bookmarkManager.getBookmarkNoteButton();
        }
        else if (MenuBarItemDescription.TYPE_SHOW_BOOKMARKS == actionId)
        {
            view = this._bookmarkManager.getShowBookmarksButton();
        }
        // Only the three bookmark action ids reach this method, so one of the manager's buttons is
        // recorded.
        _allButtons.add(view);
        return view;
    }

    private void initializeBookmarkManager()
    {
        if (this._bookmarkManager == null)
        {
            // This runs once, because the enclosing check is on _bookmarkManager being null, so
            // the controller is never registered twice.
            if (this._globalListener != null)
            {
                this._globalListener.addOnGoToPageInArticleListener(this);
                this._globalListener.addOnConfigurationChangedListener(this);
            }

            this._bookmarkManager = BookmarkManager.getInstance(_readerView.getContext());
            // Uses the issue id captured by the first getInstance call.
            this._bookmarkManager.initialize(this._issueId);

            this._bookmarkManager.setBookmarkManagerListener(new BookmarkManager.BookmarkManagerListener()
            {
                @Override
                public void onBookmarkItemSelected(BookmarkItem bookmarkItem)
                {
                    // Selecting a bookmark moves the reader to the stored article and page ids,
                    // passing true through.
                    _readerView.goToPageInArticle(bookmarkItem.getArticleId(), bookmarkItem.getPageId(), true);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (this._bookmarkManager != null)
        {
            // Open bookmark popups are closed on every configuration change, such as a rotation.
            this._bookmarkManager.dismissPopups();
        }
    }

    public void dismissPopups()
    {
        if (this._bookmarkManager != null)
        {
            this._bookmarkManager.dismissPopups();
        }
    }

    /**
     * Returns true as soon as one recorded button has focus; with no buttons created it returns
     * false.
     */
    public boolean hasFocus()
    {
        boolean hasFocus = false;
        for (View view : _allButtons)
        {
            if (view.hasFocus())
            {
                hasFocus = true;
                break;
            }
        }

        return hasFocus;
    }

    public boolean isPopupShowing()
    {
        // Reports false when the manager has not been created yet.
        return this._bookmarkManager != null ? this._bookmarkManager.isPopupShowing() : false;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener)
    {
        if (this._bookmarkManager != null)
        {
            this._bookmarkManager.setOnDismissListener(onDismissListener);
        }
    }

    /**
     * Clears both this controller and the BookmarkManager singleton, so the next getInstance
     * builds fresh state.
     */
    public static void releaseInstance()
    {
        _instance = null;

        BookmarkManager.releaseInstance();
    }

    public boolean isBookmarkManagerInitialized()
    {
        // True only when the manager exists and also reports itself initialized.
        return (this._bookmarkManager != null && this._bookmarkManager.isInitialized());
    }

    public void setBarManager(ReaderBarManager barManager)
    {
        _readerBarManager = barManager;
    }

    /**
     * The next onGoToPageInArticle reads and clears this flag instead of scheduling the bar.
     */
    public void setScreenChanged(boolean isScreenChanged)
    {
        this._isScreenChanged = isScreenChanged;
    }

    public void setScolling(boolean isScolling)
    {
        this._isScrolling = isScolling;

    }

    public void setBookmarkBarShowed(boolean isBookmarkBarShowed)
    {
        this._isBookmarkBarShowed = isBookmarkBarShowed;
    }

    /**
     * The runnable checks scrolling when it fires; if scrolling is still on, the bar stays hidden
     * and _isBookmarkBarShowed stays false.
     */
    private void showBookmarkBarOnPageSelected()
    {
        _showBookmarkOnPageSelectedRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!_isScrolling)
                {
                    _isBookmarkBarShowed = true;
                    _readerBarManager.showBookmarkBarOnPageSelected();
                }
            }
        };

        this._handler.postDelayed(_showBookmarkOnPageSelectedRunnable, SHOW_BOOKMARK_BAR_DELAY);
    }

    /**
     * Shares the same delay and bar call as the page-selected path, but is gated on the bar not
     * already being shown.
     */
    public void showBookmarkBarOnPageScrolled()
    {
        _showBookmarkOnPageScrolledRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!_isBookmarkBarShowed)
                {
                    _isBookmarkBarShowed = true;
                    _readerBarManager.showBookmarkBarOnPageSelected();
                }
            }
        };

        this._handler.postDelayed(_showBookmarkOnPageScrolledRunnable, SHOW_BOOKMARK_BAR_DELAY);
    }

    /**
     * Removes the latest runnable of each kind from the handler; both are removed together so
     * neither kind can fire after a page change.
     */
    public void cancelShowingBookmarBar()
    {
        this._handler.removeCallbacks(_showBookmarkOnPageScrolledRunnable);
        this._handler.removeCallbacks(_showBookmarkOnPageSelectedRunnable);
    }

}
