/*
 * Shows and hides the reader's overlay bars inside one FrameLayout: the menu bar, a bottom strip
 * holding a download-progress indicator and an optional thumbnail browse bar, the
 * guided-navigation bar, the detector bar and a bookmark bar. Callers never touch the views
 * directly; public methods forward to the current BarState, whose transitions call setState, and
 * updateView then adds or removes each bar to match the new state's visibility flags. Show and
 * hide requests made while any bar is mid-animation are dropped. A Handler message restarts a 3 s
 * hide timer on state changes and hides the menu and browse bar once the Hideable condition allows
 * it.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.bookmarks.menubar.BookmarkBar;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar.OnRMDetectorBarListener;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar.OnRMNavigationBarListener;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocumentStatus;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ReaderBarManager
{

    /**
     * Height in dp shared by the navigation and detector bars; buildUI converts it to pixels.
     */
    public static final int NAVIGATION_BAR_HEIGHT = 55;

    /**
     * The only message type the hide handler acts on; removeMessages(HIDE_BAR) before each post
     * keeps at most one hide pending.
     */
    private static final int HIDE_BAR = 0;
    /**
     * Milliseconds the menu and browse bar stay up after the last timer restart (a state change or
     * a menu touch) before the hide handler fires.
     */
    private static final int HIDE_BAR_DELAY = 3000;
    /**
     * Milliseconds the bookmark bar stays up when shown by showBookmarkBarOnPageSelected.
     */
    private static final int HIDE_BOOKMARK_BAR_DELAY = 2000;

    /**
     * State of view
     */
    private BarState _state;

    /**
     * The activity serves as context for every view, as listener for the menu and browse bars, and
     * as the source of the bookmark controller.
     */
    private ReaderActivity _controller;

    /**
     * Root FrameLayout that every bar is added to and removed from; views added later draw over
     * earlier ones.
     */
    private FrameLayout _barLayout;
    private AVEDocument _aveDoc;

    /**
     * Listener
     */
    private Hideable _hideListener;

    /**
     * Menu bar
     */
    private MenuBar _menuBar;
    private TextView _progressTextView;
    private LinearLayout _linearLayoutProgressBar;
    private BrowseBar _browseBar;
    private BookmarkBar _bookmarkBar;
    private ProgressBar _progressiveDownloadProgressBar;
    /**
     * True only when the best layout has a browse bar description that is not a
     * StackBarDescription; when false no browse bar is built and the browse-bar checks treat it as
     * absent.
     */
    private boolean _isBrowseBarDisplayed;

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * manager, so the hide timeout runs on that thread.
     */
    private Handler _hideMenuBarHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == HIDE_BAR)
            {
                // Without a browse bar there is no browse bar listener to notify, but the menu
                // bar is still hidden below.
                if (_browseBar != null)
                {
                    _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
                }

                // setHideableCondition must have been called before the first timeout fires, since
                // _hideListener is read without a null check. When the condition says no, the
                // timer is re-armed and this check repeats every HIDE_BAR_DELAY ms until it says
                // yes.
                if (_hideListener.isHideable())
                {
                    // Goes through the manager method, so a timed hide that arrives while a bar is
                    // animating is dropped.
                    hideMenuBrowseBar();
                }
                else
                {
                    // Add another timer in order to hide this bar when the
                    // condition is verify
                    sendMenuBrowseBarDisplayTimeout();
                }
            }
        };
    };

    /** Bars */
    private RMDetectorBar _rmDetectorBar;
    private RMNavigationBar _rmNavigationBar;
    private RemoveableLinearLayout _bottomLinearLayout;

    /**
     * Base of a small state machine with one instance per combination of visible bars. Each
     * transition method does nothing by default, so a state reacts only to the requests it
     * overrides; for example hideNavBar in NoneBarState or DetectorBarState changes nothing.
     */
    public abstract class BarState
    {
        /**
         * The state this one was entered from. Because the state objects are shared, it is
         * overwritten on every entry, and it can be cleared to stop MenuBrowseBarState from
         * returning to a guided bar.
         */
        protected BarState _previousState;
        protected boolean _isMenuBarVisible = false;
        protected boolean _isBrowseBarVisible = false;
        protected boolean _isNavBarVisible = false;
        protected boolean _isDetectorBarVisible = false;
        protected ReaderBarManager _barManager;

        BarState(ReaderBarManager barManager)
        {
            this._barManager = barManager;
        }

        public void toggleMenuBrowseBar()
        {
        };

        public void showMenuBrowseBar()
        {
        };

        public void showDetectorBar()
        {
        };

        public void showNavBar()
        {
        };

        public void hideMenuBrowseBar()
        {
        };

        public void hideDetectorBar()
        {
        };

        public void hideNavBar()
        {
        };

        public void hideAllBars()
        {
        };

        public boolean isMenuBarVisible()
        {
            return _isMenuBarVisible;
        }

        public boolean isBrowseBarVisible()
        {
            return _isBrowseBarVisible;
        }

        public boolean isNavBarVisible()
        {
            return _isNavBarVisible;
        }

        public boolean isDetectorBarVisible()
        {
            return _isDetectorBarVisible;
        }

        public BarState getPreviousState()
        {
            return _previousState;
        }

        /**
         * Records this state as the target's predecessor before switching. Example:
         * NavigationBarState.showMenuBrowseBar sets MenuBrowseBarState._previousState to
         * NavigationBarState, so hiding the menu later re-enters NavigationBarState.
         */
        protected void setState(BarState state)
        {
            state._previousState = this;
            _barManager.setState(state);
        }
    }

    /**
     * The view is initialize and nothing is displayed
     */
    private final BarState NoneBarState = new BarState(this)
    {
        {
            // The instance initializer sets the flags that updateView reads; nothing changes them
            // after construction.
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isNavBarVisible = false;
            _isDetectorBarVisible = false;
        }

        public void showNavBar()
        {
            // Other states are referenced only inside method bodies and resolved when called, so
            // it does not matter that they are declared after this field.
            setState(NavigationBarState);
        };

        // With nothing shown, a toggle can only mean show.
        public void toggleMenuBrowseBar()
        {
            showMenuBrowseBar();
        }

        public void showMenuBrowseBar()
        {
            setState(MenuBrowseBarState);
        }

        public void showDetectorBar()
        {
            setState(DetectorBarState);
        };
    };

    /**
     * Displays the menu + thumbnail browser
     */
    private final BarState MenuBrowseBarState = new BarState(this)
    {
        {
            _isMenuBarVisible = true;
            _isBrowseBarVisible = true;
            _isNavBarVisible = false;
            _isDetectorBarVisible = false;
        }

        public void toggleMenuBrowseBar()
        {
            hideMenuBrowseBar();
        }

        public void showNavBar()
        {
            setState(NavigationBarState);
        };

        // The nav bar is not visible here, so hiding it only forgets it as the state to return to;
        // closing the menu then goes to NoneBarState instead of reopening the nav bar.
        public void hideNavBar()
        {
            if (_previousState == NavigationBarState)
                _previousState = null;
        };

        public void showDetectorBar()
        {
            setState(DetectorBarState);
        };

        public void hideDetectorBar()
        {
            if (_previousState == DetectorBarState)
                _previousState = null;
        };

        // Returns to the guided bar that was showing before the menu opened, if any; otherwise
        // nothing stays visible. Entering that state through setState makes MenuBrowseBarState its
        // predecessor.
        public void hideMenuBrowseBar()
        {
            if (_previousState == DetectorBarState || _previousState == NavigationBarState)
            {
                setState(_previousState);
            }
            else
            {
                setState(NoneBarState);
            }
        }

        // Unlike hideMenuBrowseBar, this ignores the predecessor and clears every bar.
        public void hideAllBars()
        {
            setState(NoneBarState);
        }
    };

    /**
     * Displays the Nav Bar
     */
    private final BarState NavigationBarState = new BarState(this)
    {
        {
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isDetectorBarVisible = false;
            _isNavBarVisible = true;
        }

        public void toggleMenuBrowseBar()
        {
            showMenuBrowseBar();
        }

        public void showMenuBrowseBar()
        {
            setState(MenuBrowseBarState);
        }

        public void showDetectorBar()
        {
            setState(DetectorBarState);
        };

        public void hideNavBar()
        {
            // Hiding the only visible bar leaves nothing shown; hideDetectorBar is not overridden,
            // so it has no effect in this state.
            setState(NoneBarState);
        };

        public void hideAllBars()
        {
            setState(NoneBarState);
        }
    };

    /**
     * Displays the Detector Bar
     */
    private final BarState DetectorBarState = new BarState(this)
    {
        {
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isNavBarVisible = false;
            _isDetectorBarVisible = true;
        }

        public void showNavBar()
        {
            setState(NavigationBarState);
        };

        public void toggleMenuBrowseBar()
        {
            showMenuBrowseBar();
        }

        public void showMenuBrowseBar()
        {
            setState(MenuBrowseBarState);
        }

        public void hideDetectorBar()
        {
            // hideNavBar is not overridden, so a request to hide the nav bar while the detector
            // bar shows has no effect.
            setState(NoneBarState);
        }

        public void hideAllBars()
        {
            setState(NoneBarState);
        }
    };

    public ReaderBarManager(ReaderActivity controller, FrameLayout barLayout, AVEDocument aveDoc)
    {
        this._controller = controller;
        this._barLayout = barLayout;
        this._aveDoc = aveDoc;

        // The state objects are field initializers and already exist when this body runs. buildUI
        // has to come first because setState calls updateView, which reads every bar that buildUI
        // creates.
        buildUI();

        // At the initialization, all bars are hidden.
        setState(NoneBarState);
    }

    @SuppressLint("NewApi")
    protected void buildUI()
    {
        // Example: a browse bar description of type StackBarDescription gives false, so no browse
        // bar is built and the bottom strip holds only the progress container.
        _isBrowseBarDisplayed = (_aveDoc.getBestLayout(_controller).getBrowseBar() != null && _aveDoc.getBestLayout(_controller).getBrowseBar() instanceof StackBarDescription == false) ? true
            : false;

        /**
         * Create the 3 bars
         */
        LayoutParams paramsNavBar = new LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(_controller, NAVIGATION_BAR_HEIGHT));
        // paramsNavBar is shared by the navigation and detector bars, so both sit as a 55 dp strip
        // at the bottom of the frame.
        paramsNavBar.gravity = Gravity.BOTTOM;

        /*
         * Create a linear layout in order to add a progress and a browsebar
         */
        LayoutParams paramsBottomLinearLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        // Vertical bottom strip with the progress container first and the browse bar below it.
        // updateView attaches and detaches this strip as a whole, so the progress indicator is on
        // screen only while the strip is attached.
        _bottomLinearLayout = new RemoveableLinearLayout(_controller);
        _bottomLinearLayout.setLayoutParams(paramsBottomLinearLayout);
        _bottomLinearLayout.setOrientation(LinearLayout.VERTICAL);

        /*
         * Add in the Linear Layout : - the progress bar if it's necessary - the Browsebar
         */

        LinearLayout.LayoutParams paramsRelativeLayoutProgressBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, unlike the sizes converted from dp through Pixels.
        paramsRelativeLayoutProgressBar.gravity = Gravity.RIGHT;
        paramsRelativeLayoutProgressBar.setMargins(0, 0, 10, 10);

        // The progress bar is 80 dp wide and 8 dp high.
        LinearLayout.LayoutParams paramsProgressBar = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(_controller, 80), Pixels.convertDipsToPixels(_controller, 8));
        paramsProgressBar.gravity = Gravity.CENTER;

        _linearLayoutProgressBar = new LinearLayout(_controller);
        paramsProgressBar.setMargins(15, 7, 5, 7);

        _linearLayoutProgressBar.setBackgroundResource(R.drawable.afdpreader_background_progress_bar);
        _linearLayoutProgressBar.setLayoutParams(paramsRelativeLayoutProgressBar);
        _linearLayoutProgressBar.setOrientation(LinearLayout.HORIZONTAL);

        _progressiveDownloadProgressBar = new ProgressBar(_controller, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 100, the RESOURCESPROGRESS values set below act as percentages; for
        // example, 42 fills 42% of the bar and shows "42%".
        _progressiveDownloadProgressBar.setMax(100);

        _progressiveDownloadProgressBar.setProgressDrawable(_controller.getResources().getDrawable(R.drawable.afdpreader_progressbar));
        _progressiveDownloadProgressBar.setLayoutParams(paramsProgressBar);

        LinearLayout.LayoutParams paramsTextProgressBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        _progressTextView = new TextView(_controller);
        _progressTextView.setLayoutParams(paramsTextProgressBar);
        _progressTextView.setTypeface(null, Typeface.BOLD);
        _progressTextView.setTextColor(Color.WHITE);

        // These margins and this gravity are set on the params object the text view already holds,
        // so they apply at the next layout pass.
        paramsTextProgressBar.setMargins(15, 7, 15, 7);
        paramsTextProgressBar.gravity = Gravity.CENTER;

        // Initial visibility matches the current status; the RESOURCESAVAILABLE listener below
        // keeps it in step afterwards.
        _linearLayoutProgressBar.setVisibility(_aveDoc.getDocumentStatus().isResourcesAvailable() ? LinearLayout.GONE : LinearLayout.VISIBLE);

        _linearLayoutProgressBar.addView(_progressiveDownloadProgressBar);
        _linearLayoutProgressBar.addView(_progressTextView);

        // The listener casts the new value to Integer, so the status must fire RESOURCESPROGRESS
        // with Integer values.
        _aveDoc.getDocumentStatus().addPropertyChangeListener(AVEDocumentStatus.Properties.RESOURCESPROGRESS.toString(), new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent event)
            {
                _progressTextView.setText(((Integer)event.getNewValue()) + "%");
                _progressiveDownloadProgressBar.setProgress((((Integer)event.getNewValue()).intValue()));
            }
        });

        PropertyChangeListener resourcesAvailableStatusPropertyChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent event)
            {
                // The event value is unboxed from Boolean, so the status must fire a non-null
                // value.
                boolean isAvailable = (Boolean)event.getNewValue();
                if (isAvailable)
                {
                    _linearLayoutProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    _linearLayoutProgressBar.setVisibility(View.VISIBLE);
                }
            }

        };
        _aveDoc.getDocumentStatus().addPropertyChangeListener(AVEDocumentStatus.Properties.RESOURCESAVAILABLE.toString(), resourcesAvailableStatusPropertyChangeListener);
        _bottomLinearLayout.addView(_linearLayoutProgressBar, paramsRelativeLayoutProgressBar);

        List<MenuBarItemDescription> menuItems = _aveDoc.getMenuBar().getItems();
        LayoutType layoutType = getLayoutToUse(menuItems.size());

        // The activity is passed for both listener arguments; layoutType comes from
        // getLayoutToUse.
        _menuBar = new MenuBar(_controller, layoutType, _aveDoc.getMenuBar(), _controller, _controller);
        // An Android view with a click listener becomes clickable, so taps on the menu bar are
        // consumed even though this listener does nothing.
        _menuBar.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
        // Every touch on the menu restarts the 3 s hide timer; returning false leaves the event to
        // the menu's own handling.
        _menuBar.setOnActivityListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Reset the timer to hide the menu bar
                _hideMenuBarHandler.removeMessages(HIDE_BAR);
                _hideMenuBarHandler.sendEmptyMessageDelayed(HIDE_BAR, HIDE_BAR_DELAY);
                return false;
            }
        });
        _menuBar.setLayoutParams(_menuBar.createLayoutParams());

        LayoutParams paramsBrowseBar = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsBrowseBar.gravity = Gravity.BOTTOM;

        if (_isBrowseBarDisplayed)
        {
            // Built only when _isBrowseBarDisplayed is true; otherwise _browseBar stays null and
            // the null checks elsewhere skip it.
            _browseBar = BrowseBar.createBrowseBarFromDescription(_controller, _aveDoc.getBestLayout(_controller).getBrowseBar());
            _browseBar.setLayoutParams(_browseBar.createLayoutParams());
            _browseBar.setBrowseBarListener(_controller);
            _bottomLinearLayout.addView(_browseBar);
        }

        // The Navigation bar
        _rmNavigationBar = new RMNavigationBar(_controller);
        _rmNavigationBar.setLayoutParams(paramsNavBar);
        // Like the menu bar's empty listener, this makes the navigation bar consume taps.
        _rmNavigationBar.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        // The Detector bar
        _rmDetectorBar = new RMDetectorBar(_controller);
        _rmDetectorBar.setLayoutParams(paramsNavBar);

        // BookmarkBar
        if (_controller.getBookmarkController().isBookmarkManagerInitialized())
        {
            _bookmarkBar = new BookmarkBar(_controller, MenuBarDescription.sMenuBarHeight);
        }
    }

    /**
     * Non-phone devices get DEFAULT_LAYOUT. Phones get PHONE_LAYOUT, or PHONE_DROPDOWN when the
     * document has a V layout and more than 4 items. Example: a phone with a V layout and 5 items
     * gives PHONE_DROPDOWN; with 4 items it gives PHONE_LAYOUT.
     */
    private LayoutType getLayoutToUse(int numberOfItems)
    {
        LayoutType result = LayoutType.DEFAULT_LAYOUT;
        if (DeviceUtils.getDeviceType(_controller) == DeviceType.PHONE)
        {
            result = MenuBar.LayoutType.PHONE_LAYOUT;
            if (_aveDoc.isAvailableVLayout() && numberOfItems > 4)
            {
                result = MenuBar.LayoutType.PHONE_DROPDOWN;
            }
        }
        return result;
    }

    public void setNavigationBarsListener(OnRMDetectorBarListener onRMDetectorBarListener, OnRMNavigationBarListener onRMNavigationBarListener)
    {
        // Listeners are attached only when guided navigation is activated in the reader settings;
        // otherwise the bars exist but report to no one.
        if (_aveDoc.getReaderSettings().isGuidedNavigationActivated())
        {
            _rmDetectorBar.setOnRMDetectorBarListener(onRMDetectorBarListener);
            _rmNavigationBar.setOnRMNavigationBarListener(onRMNavigationBarListener);
        }
    }

    public void setHideableCondition(Hideable listener)
    {
        this._hideListener = listener;
    }

    public void setLastBarTypeToNone()
    {
        // After this, hideMenuBrowseBar in MenuBrowseBarState ends in NoneBarState instead of
        // reopening the nav or detector bar.
        _state._previousState = null;
    }

    public void setArticleIndex(int indexArticle)
    {
        // The browse bar gets the index only when one was built; the menu bar always gets it.
        if (_isBrowseBarDisplayed)
        {
            _browseBar.isAtArticle(indexArticle);
        }

        _menuBar.isAtArticle(indexArticle);
    }

    public void setPreviousRMButtonEnabled(boolean isEnabled)
    {
        _rmNavigationBar.enableGoToPreviousRMButton(isEnabled);
    }

    public void setNextRMButtonEnabled(boolean isEnabled)
    {
        _rmNavigationBar.enableGoToNextRMButton(isEnabled);
    }

    public void setDecreaseZoomRMButtonEnabled(boolean isEnabled)
    {
        _rmNavigationBar.enableDecreaseZoomRMButton(isEnabled);
    }

    public void setIncreaseZoomRMButtonEnabled(boolean isEnabled)
    {
        _rmNavigationBar.enableIncreaseZoomRMButton(isEnabled);
    }

    /**
     * Gets the current rmDetectorBar
     *
     * @return an instance of {@link RMDetectorBar}
     */
    public RMDetectorBar getRMDetectorBar()
    {
        return _rmDetectorBar;
    }

    /**
     * Gets the current navigation bar.
     *
     * @return an instance of {@link RMNavigationBar}
     */
    public RMNavigationBar getRMNavigationBar()
    {
        return _rmNavigationBar;
    }

    /**
     * @return Height of {@link MenuBar} in pixels
     */
    public int getHeightMenuBar()
    {
        // The menu bar description gives its height in dp, which is converted to pixels for this
        // display.
        return Pixels.convertDipsToPixels(_controller, _aveDoc.getMenuBar().getHeight());
    }

    /**
     * Change the state of the bar
     */
    public void showMenuAndBrowseBar(boolean visibility)
    {
        // The state change is skipped while any bar animates, but the browse bar listener is told
        // the browse bar's display state in either case.
        if (!isRunningAnimation())
        {
            if (visibility)
            {
                _state.showMenuBrowseBar();
            }
            else
            {
                _state.hideMenuBrowseBar();
            }
        }
        if (_browseBar != null)
        {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
        }
    }

    /**
     * Change the state of the bars
     */
    public void toggleMenuBrowseBar()
    {
        if (!isRunningAnimation())
        {
            // The current state decides the effect: MenuBrowseBarState hides, and every other
            // state shows.
            _state.toggleMenuBrowseBar();
        }
        if (_browseBar != null)
        {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
        }
    }

    /**
     * Change the state of the view
     */
    public void hideMenuBrowseBar()
    {
        if (!isRunningAnimation())
        {
            _state.hideMenuBrowseBar();
        }
        if (_browseBar != null)
        {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
        }
    }

    /**
     * Tests whether at least one bar is during animation
     *
     * @return true if at least one bar is animated
     */
    protected boolean isRunningAnimation()
    {
        // Returns true if any bar is ADDING or REMOVING. The browse bar counts only when
        // _isBrowseBarDisplayed is true, and then a missing browse bar also counts as animating.
        DisplayStateType detectorStateType = _rmDetectorBar.getDisplayStateType();
        DisplayStateType navigationStateType = _rmNavigationBar.getDisplayStateType();
        DisplayStateType menuStateType = _menuBar.getDisplayStateType();
        DisplayStateType browseStateType = _browseBar != null ? _browseBar.getDisplayStateType() : null;
        return (detectorStateType == DisplayStateType.REMOVING || detectorStateType == DisplayStateType.ADDING || navigationStateType == DisplayStateType.REMOVING
            || navigationStateType == DisplayStateType.ADDING || menuStateType == DisplayStateType.REMOVING || menuStateType == DisplayStateType.ADDING
            || (_isBrowseBarDisplayed && (_browseBar == null || browseStateType == DisplayStateType.REMOVING)) || (_isBrowseBarDisplayed && (_browseBar == null || browseStateType == DisplayStateType.ADDING)));
    }

    public boolean isBrowseBarRemoved()
    {
        // With no browse bar, or none configured, the browse bar counts as removed.
        if (_browseBar == null || !_isBrowseBarDisplayed)
        {
            return true;
        }

        return _browseBar.getDisplayStateType() == DisplayStateType.REMOVED;
    }

    public boolean isBrowseBarAdded()
    {
        if (_browseBar != null)
        {
            // With a browse bar present, this returns true when _isBrowseBarDisplayed is false;
            // otherwise it returns true only when the browse bar is in the ADDED state.
            return (!_isBrowseBarDisplayed ? true : _browseBar.getDisplayStateType() == DisplayStateType.ADDED);
        }

        return false;
    }

    public DisplayStateType getMenuBarDisplayStateType()
    {
        return this._menuBar.getDisplayStateType();
    }

    /**
     * Change the state of the Guided Navigation Bar
     */
    public void showGuidedNavBar(boolean visibility)
    {
        // The request is dropped, not queued, while a bar animates; forceShowGuidedNavBar skips
        // this check.
        if (!isRunningAnimation())
        {
            forceShowGuidedNavBar(visibility);
        }
    }

    /**
     * Change the state of the Guided Navigation Detector Bar
     */
    public void showDetectorGuidedNavBar(boolean visibility)
    {
        if (!isRunningAnimation())
        {
            forceShowDetectorGuidedNavBar(visibility);
        }
    }

    /**
     * Same as showGuidedNavBar but even if a bar is still animated.
     * @param visibility
     */
    protected void forceShowGuidedNavBar(boolean visibility)
    {
        // Goes straight to the current state even while a bar is animating; the state decides
        // whether the request changes anything.
        if (visibility)
        {
            _state.showNavBar();
        }
        else
        {
            _state.hideNavBar();
        }
    }

    protected void forceShowDetectorGuidedNavBar(boolean visibility)
    {

        // Has the same effect as forceShowGuidedNavBar, applied to the detector bar.
        if (visibility)
        {
            _state.showDetectorBar();
        }
        else
        {
            _state.hideDetectorBar();
        }

    }

    /**
     * Get the view visibility
     */
    public boolean isShowing()
    {
        // A bar counts as showing only when fully ADDED; bars still animating in or out do not
        // count. The browse bar is read only when one is configured.
        return _rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDED || _rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDED
            || (_isBrowseBarDisplayed && _browseBar.getDisplayStateType() == DisplayStateType.ADDED) || _menuBar.getDisplayStateType() == DisplayStateType.ADDED;
    }

    public void hideAllBars()
    {
        // Unlike the show and hide methods, this is not guarded by isRunningAnimation;
        // NoneBarState ignores it.
        _state.hideAllBars();
    }

    /**
     * Updates the view with a {@link BarState}
     *
     * @param barState The state changed to
     */
    protected void setState(BarState barState)
    {
        // Every transition goes through here, and updateView applies the new state's flags to the
        // views at once.
        this._state = barState;
        updateView();
    }

    /**
     * Update the view
     */
    private void updateView()
    {
        // Set by the browse bar or menu bar section so that the hide timer is restarted after the
        // bars are updated.
        boolean sendDisplayTimeOut = false;

        if (_browseBar != null)
        {
            // An always-visible browse bar stays attached whatever the state says.
            if (_state.isBrowseBarVisible() || _browseBar.getBrowseBarDescription().isAlwaysVisible())
            {
                if (isBrowseBarRemoved() && _isBrowseBarDisplayed)
                {
                    // Removing before adding avoids the exception Android throws when adding a
                    // view that still has a parent, and re-adding places the strip above the
                    // earlier children.
                    _barLayout.removeView(_bottomLinearLayout);
                    _barLayout.addView(_bottomLinearLayout);
                }
                sendDisplayTimeOut = true;
            }
            else if (!_browseBar.getBrowseBarDescription().isAlwaysVisible() && isBrowseBarAdded() && _isBrowseBarDisplayed)
            {
                // Detaches the whole bottom strip, which takes the progress indicator with it.
                _bottomLinearLayout.removeFromParentView();
            }
        }

        if (_menuBar != null)
        {
            if (_state.isMenuBarVisible())
            {
                // Acts only on a fully REMOVED menu; a menu that is still ADDING or REMOVING is
                // left alone.
                if (_menuBar.getDisplayStateType() == DisplayStateType.REMOVED)
                {
                    // The bookmark bar is added before the menu bar, so the menu, added later,
                    // draws over it.
                    showBookmarkBar();
                    _barLayout.removeView(_menuBar);
                    _barLayout.addView(_menuBar);
                }
            }
            else
            {
                if (_menuBar.getDisplayStateType() == DisplayStateType.ADDED)
                {
                    // The bookmark bar is hidden together with the menu.
                    _menuBar.removeFromParentView();
                    if (_bookmarkBar != null)
                    {
                        _bookmarkBar.forceHide();
                    }
                }
            }
            // Set whenever a menu bar exists, visible or not, so every state change restarts the
            // hide timer.
            sendDisplayTimeOut = true;
        }

        if (sendDisplayTimeOut)
        {
            sendMenuBrowseBarDisplayTimeout();
        }

        // The detector and navigation bars are re-added after the menu and the bottom strip, so
        // they draw on top of them.
        if (_rmDetectorBar != null)
        {
            if (_state.isDetectorBarVisible())
            {
                if (_rmDetectorBar.getDisplayStateType() == DisplayStateType.REMOVED)
                {
                    _barLayout.removeView(_rmDetectorBar);
                    _barLayout.addView(_rmDetectorBar);
                }
            }
            else
            {
                if (_rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDED)
                {
                    _rmDetectorBar.removeFromParentView();
                }
            }
        }

        if (_rmNavigationBar != null)
        {
            if (_state.isNavBarVisible())
            {
                if (_rmNavigationBar.getDisplayStateType() == DisplayStateType.REMOVED)
                {
                    _barLayout.removeView(_rmNavigationBar);
                    _barLayout.addView(_rmNavigationBar);
                }
            }
            else
            {
                if (_rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDED)
                {
                    _rmNavigationBar.removeFromParentView();
                }
            }
        }
    }

    /**
     * Lets the owner hold off the timed hide; it is checked each time the timer fires.
     */
    public interface Hideable
    {
        boolean isHideable();
    }

    public void sendMenuBrowseBarDisplayTimeout()
    {
        // Drops any pending hide before posting a new one, so the bars hide HIDE_BAR_DELAY ms
        // after the latest call.
        _hideMenuBarHandler.removeMessages(HIDE_BAR);
        _hideMenuBarHandler.sendEmptyMessageDelayed(HIDE_BAR, HIDE_BAR_DELAY);
    }

    public void removeDisplayTimeout()
    {
        // Cancels the pending hide without posting another; the timer stays off until the next
        // state change or menu touch re-arms it.
        _hideMenuBarHandler.removeMessages(HIDE_BAR);
    }

    public RMDetectorBar get_rmDetectorBar()
    {
        return _rmDetectorBar;
    }

    public void set_rmDetectorBar(RMDetectorBar rmDetectorBar)
    {
        // Replaces the field only. The new bar is not added to the layout until updateView runs,
        // it does not receive the navigation listener, and the old bar is not removed.
        this._rmDetectorBar = rmDetectorBar;
    }

    public MenuBar getMenuBar()
    {
        return _menuBar;

    }

    public BookmarkBar getBookmarkBar()
    {
        return _bookmarkBar;
    }

    /**
     * Show the bookmark bar (used when the menu is showed)
     */
    private void showBookmarkBar()
    {
        if (_bookmarkBar == null)
        {
            return;
        }

        // the bookmark bar is shown now, cancel any pending display of it
        _controller.getBookmarkController().cancelShowingBookmarBar();
        // Tells the bookmark controller that the bar is now showing.
        _controller.getBookmarkController().setBookmarkBarShowed(true);

        _bookmarkBar.updateBookmarkBarVisibility();

        // to reset an eventual DisplayStateType left in REMOVING old state
        if (_bookmarkBar.getDisplayStateType() == DisplayStateType.REMOVING)
        {
            // A bar left in REMOVING is treated as fully removed, so the branch below
            // re-initializes and re-adds it.
            _bookmarkBar.setDisplayStateType(DisplayStateType.REMOVED);
        }

        // display bookmark bar again
        if (_bookmarkBar.getDisplayStateType() != DisplayStateType.REMOVED)
        {
            // The bar is still attached, so any scheduled removal is stopped and the bar is moved
            // into place instead of being re-added.
            _bookmarkBar.cancelRemovingBookmarkBar();
            _bookmarkBar.moveBookmarkBarDown();
        }
        else
        {
            // Uses initBookmarkBar(true) for the menu-driven case, against false in
            // showBookmarkBarOnPageSelected. removeView before addView keeps the add from failing
            // on a view that still has a parent.
            _bookmarkBar.initBookmarkBar(true);
            _barLayout.removeView(_bookmarkBar);
            _barLayout.addView(_bookmarkBar);
        }
    }

    /**
     * Show the bookmark bar with animation on page selected, then remove it after a delay
     */
    public void showBookmarkBarOnPageSelected()
    {
        if (_bookmarkBar == null)
        {
            return;
        }

        // Re-initialized in page-selected mode before each show.
        _bookmarkBar.initBookmarkBar(false);
        _bookmarkBar.updateBookmarkBarVisibility();

        // add bookmark bar if needed
        if (_bookmarkBar.getParent() == null)
        {
            // A detached bar is added to the layout, while a bar that is still attached is
            // animated back in.
            _barLayout.addView(_bookmarkBar);
        }
        else
        {
            _bookmarkBar.displayWithAnimation();
        }
        // Schedules removal after 2000 ms; cancelRemovingBookmarkBar below can stop it.
        _bookmarkBar.removeBookmarkBarAfter(HIDE_BOOKMARK_BAR_DELAY);
    }

    /**
     * Prevent the bookmark bar from being removed after timeout when it's showed on page selected
     */
    public void cancelRemovingBookmarkBar()
    {
        // Does nothing when no bookmark bar was built.
        if (_bookmarkBar != null)
        {
            _bookmarkBar.cancelRemovingBookmarkBar();
        }
    }
}
