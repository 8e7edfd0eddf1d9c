/*
 * Builds a full-screen progress screen that stacks a background image under a ViewSwitcher with
 * two panels. One panel holds an indeterminate wait spinner, the other a title, a 0–100 bar and a
 * cancel button. The progress setters switch to the download panel by themselves. Download
 * progress fills the first half of the bar and unzip progress the second half, and unzip progress
 * also drops the cancel button and shows the installing label. Cancel clicks reach the controller
 * passed to setController. bindAllResources and unbindAllResources load and clear the drawables.
 */
package com.ralvavan.dp.template.zavereader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.template.zavereader.ZaveReaderController;
import com.ralvavan.utils.Pixels;
import com.grupoasis.cevaturquia.R;

public class ProgressionTaskView extends LinearLayout
{
    /**
     * Set as the cancel button's tag, so a shared click listener can tell this button apart.
     */
    public static final String ACTION_DOWNLOAD_CANCEL = "ActionDownloadCancel";

    private ViewSwitcher _viewSwitcher;

    private ProgressBar _versionProgressBar;

    private Button _cancelButton;

    private ImageView _imageBackground;

    /**
     * Starts at 0 by Java default, which equals INDEX_WAIT_PROGRESS_BAR. So the constructor's
     * showWaitLayout changes nothing, and the switcher already shows child 0 by default.
     */
    private int _currentViewIndex;

    private LinearLayout _downloadLayout;

    private LinearLayout _waitLayout;

    private TextView _titleTextView;

    /**
     * Guards the add and remove calls, because adding _cancelButton while it already has a parent
     * would throw IllegalStateException.
     */
    private boolean _isRemovedCancelButton;

    /**
     * These indices serve both as addView positions and as setDisplayedChild arguments, so buildUI
     * must add the panels in this order.
     */
    private static final int INDEX_WAIT_PROGRESS_BAR = 0;

    private static final int INDEX_DOWNLOAD_PROGRESS_BAR = 1;

    public ProgressionTaskView(Context context)
    {
        super(context);

        buildUI();

        showWaitLayout();
    }

    /**
     * The constructor calls this, and it assigns every view field that the public methods later
     * use.
     */
    private void buildUI()
    {
        setGravity(Gravity.CENTER);

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Image background
        _imageBackground = new ImageView(getContext());
        _imageBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _imageBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // ViewSwitcher
        _viewSwitcher = new ViewSwitcher(getContext());
        FrameLayout.LayoutParams paramsViewSwitcher = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _viewSwitcher.setLayoutParams(paramsViewSwitcher);

        // Wait and download progress bars
        _viewSwitcher.addView(buildWaitProgressBar(), INDEX_WAIT_PROGRESS_BAR);
        _viewSwitcher.addView(buildDownloadProgressBar(), INDEX_DOWNLOAD_PROGRESS_BAR);

        // Set in / out animation
        _viewSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
        _viewSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);

        // FrameLayout draws children in the order they are added, so the background image is added
        // first and sits beneath the switcher.
        frameLayout.addView(_imageBackground);
        frameLayout.addView(_viewSwitcher);

        addView(frameLayout);
    }

    /**
     * Builds the centred panel with the spinner and assigns _waitLayout, whose background
     * bindAllResources and unbindAllResources change.
     */
    private View buildWaitProgressBar()
    {
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams paramsRootLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsRootLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(paramsRootLayout);
        rootLayout.setGravity(Gravity.CENTER);

        _waitLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams paramsWaitLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsWaitLayout.gravity = Gravity.CENTER;
        _waitLayout.setLayoutParams(paramsWaitLayout);

        // 12 dips is converted to pixels so the padding keeps its physical size across screen
        // densities.
        int padding = Pixels.convertDipsToPixels(getContext(), 12);
        _waitLayout.setPadding(padding, padding, padding, padding);
        _waitLayout.setOrientation(LinearLayout.VERTICAL);

        // Label
        TextView titleTextView = new TextView(getContext());
        titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleTextView.setText("");
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);

        // Progress Bar
        ProgressBar versionProgressBar = new ProgressBar(getContext());
        versionProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        versionProgressBar.setIndeterminate(true);

        // Add progressBar
        _waitLayout.addView(versionProgressBar);

        rootLayout.addView(_waitLayout);

        return rootLayout;
    }

    /**
     * Assigns _downloadLayout, _titleTextView, _versionProgressBar and _cancelButton, which the
     * show, label, progress and cancel-button methods dereference.
     */
    private View buildDownloadProgressBar()
    {
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams paramsRootLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsRootLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(paramsRootLayout);
        rootLayout.setGravity(Gravity.CENTER);

        _downloadLayout = new LinearLayout(getContext());
        _downloadLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int paddingTB = Pixels.convertDipsToPixels(getContext(), 12);
        int paddingLR = Pixels.convertDipsToPixels(getContext(), 36);
        _downloadLayout.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        _downloadLayout.setOrientation(LinearLayout.VERTICAL);
        _downloadLayout.setGravity(Gravity.CENTER);

        // Download Label
        _titleTextView = new TextView(getContext());
        _titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _titleTextView.setText(R.string.afdptzr_action_downloading);
        _titleTextView.setTextColor(Color.WHITE);
        _titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        _titleTextView.setTextSize(18);

        // Progress Bar
        _versionProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);

        // Width is 200 converted by convertDipsToPixels; on a density-2 screen that gives about
        // 400.
        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 200), LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayout.topMargin = Pixels.convertDipsToPixels(getContext(), 8);

        _versionProgressBar.setLayoutParams(paramsLayout);
        // A determinate bar with max 100 makes the value a percentage. Download covers 0–50 and
        // unzip covers 50–100.
        _versionProgressBar.setIndeterminate(false);
        _versionProgressBar.setMax(100);

        // Cancel Button
        _cancelButton = new Button(getContext());
        LinearLayout.LayoutParams paramsCancelButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsCancelButton.topMargin = Pixels.convertDipsToPixels(getContext(), 18);
        _cancelButton.setLayoutParams(paramsCancelButton);
        _cancelButton.setTag(ACTION_DOWNLOAD_CANCEL);
        _cancelButton.setText(R.string.afdptzr_action_cancel);
        // Cleared because the button is added to _downloadLayout just below.
        _isRemovedCancelButton = false;

        // Add label, progressBar and cancel button

        _downloadLayout.addView(_titleTextView);
        _downloadLayout.addView(_versionProgressBar);
        _downloadLayout.addView(_cancelButton);

        rootLayout.addView(_downloadLayout);

        return rootLayout;
    }

    public void showWaitLayout()
    {
        // Skipping the switch when this panel is already shown avoids replaying the fade
        // animations.
        if (_currentViewIndex != INDEX_WAIT_PROGRESS_BAR)
        {
            _currentViewIndex = INDEX_WAIT_PROGRESS_BAR;
            _viewSwitcher.setDisplayedChild(INDEX_WAIT_PROGRESS_BAR);
        }
    }

    public void showDownloadLayout()
    {
        if (_currentViewIndex != INDEX_DOWNLOAD_PROGRESS_BAR)
        {
            // Resets the title, since setUnzipProgress may have left it showing the installing
            // text.
            _titleTextView.setText(R.string.afdptzr_action_downloading);
            _currentViewIndex = INDEX_DOWNLOAD_PROGRESS_BAR;
            _viewSwitcher.setDisplayedChild(INDEX_DOWNLOAD_PROGRESS_BAR);
        }
    }
    
    public void removeDownloadLayout()
    {
        if (_downloadLayout.getParent() != null)
        {
            removeView(_downloadLayout);
        }
    }

    public void removeCancelButton()
    {
        if (_isRemovedCancelButton == false)
        {
            _downloadLayout.removeView(_cancelButton);
            _isRemovedCancelButton = true;
        }
    }

    public void addCancelButton()
    {
        if (_isRemovedCancelButton)
        {
            // Re-adding puts the button at the end of _downloadLayout, which is where it sits
            // after the bar at build time.
            _downloadLayout.addView(_cancelButton);
            _isRemovedCancelButton = false;
        }
    }

    public void showInstallLabel()
    {
        _titleTextView.setText(R.string.afdptzr_action_installing);
    }

    public void showDownloadLabel()
    {
        _titleTextView.setText(R.string.afdptzr_action_downloading);
    }

    /**
     * Switches to the download panel first, then sets the bar. ProgressBar clamps the value to
     * 0–100.
     */
    public void setProgress(int progress)
    {
        showDownloadLayout();
        _versionProgressBar.setProgress(progress);
    }

    public void setDownloadProgress(int progress)
    {
        showDownloadLayout();
        // Halved so downloading fills only the first half. For example, 60 becomes 30, and 75
        // becomes 37.5, which the int cast truncates to 37.
        setProgress((int) (progress / 2f));
    }

    public void setUnzipProgress(int progress)
    {
        // Once unzipping starts, the cancel button is removed and the title reads installing, so
        // the user can no longer cancel from here.
        removeCancelButton();
        showDownloadLayout();
        showInstallLabel();
        // Maps 0–100 onto 50–100. For example, 60 gives 30 + 50 = 80, and 100 gives 100.
        setProgress((int) (progress / 2f) + 50);
    }

    public void setController(ZaveReaderController zaveReaderController)
    {
        // The controller is passed as a View.OnClickListener. Until this is called, clicks on the
        // cancel button reach no listener.
        _cancelButton.setOnClickListener(zaveReaderController);
    }

    /**
     * Loads the background image and the popup backgrounds of both panels. unbindAllResources
     * clears the root and panel backgrounds.
     */
    public void bindAllResources()
    {
        _imageBackground.setImageResource(R.drawable.afdptzr_app_background_final);
        setPadding(0, 0, 0, 0);
        _downloadLayout.setBackgroundResource(R.drawable.afdptzr_app_popup_background);
        _waitLayout.setBackgroundResource(R.drawable.afdptzr_app_popup_background);
    }

    public void unbindAllResources()
    {
        setBackgroundDrawable(null);
        _downloadLayout.setBackgroundDrawable(null);
        _waitLayout.setBackgroundDrawable(null);
    }
}
