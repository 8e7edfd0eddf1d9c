package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.utils.Pixels;

import java.util.List;

/**
 * A small bubble laid over the reader view, next to the highlighted scene, that shows the title of
 * the reflow (HTML text) article of that scene; a tap on it opens the reflow reader.
 */
public class ReflowPopup
{
    private ReaderActivity _controller;
    private ReaderView _readerView;

    private LinearLayout _popupLayout;
    private TextView _titleView;
    private ProgressBar _spinner;
    private OnReflowPopupListener _onReflowPopupListener;

    /**
     * Position computed by setPopupXY, in reader view pixels, applied by movePopup.
     */
    private int _popupX;
    private int _popupY;

    public ReflowPopup(ReaderActivity readerActivity, ReaderView readerView)
    {
        _controller = readerActivity;
        _readerView = readerView;

        buildPopup();
    }

    private void buildPopup()
    {
        int padding = Pixels.convertDipsToPixels(_controller, 10);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(220, 0, 0, 0));
        background.setCornerRadius(Pixels.convertDipsToPixels(_controller, 8));
        background.setStroke(Pixels.convertDipsToPixels(_controller, 1), Color.WHITE);

        _popupLayout = new LinearLayout(_controller);
        _popupLayout.setOrientation(LinearLayout.HORIZONTAL);
        _popupLayout.setGravity(Gravity.CENTER_VERTICAL);
        _popupLayout.setPadding(padding, padding, padding, padding);
        _popupLayout.setBackgroundDrawable(background);
        _popupLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        _titleView = new TextView(_controller);
        _titleView.setTextColor(Color.WHITE);
        _titleView.setSingleLine();
        _titleView.setEllipsize(TextUtils.TruncateAt.END);
        _popupLayout.addView(_titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _spinner = new ProgressBar(_controller);
        _spinner.setIndeterminate(true);
        int spinnerSize = Pixels.convertDipsToPixels(_controller, 20);
        LinearLayout.LayoutParams spinnerLP = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerLP.leftMargin = padding;
        _spinner.setLayoutParams(spinnerLP);
        _spinner.setVisibility(View.GONE);
        _popupLayout.addView(_spinner);

        _popupLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A set listener takes precedence; the controller fallback runs only when there is
                // none.
                if (_onReflowPopupListener != null)
                {
                    _onReflowPopupListener.onReflowPopupClicked(ReflowPopup.this);
                }
                else if (_controller.getReflowController() != null)
                {
                    // The popup announces the reading motion touched last (its first zone's
                    // scene, as ReflowController.getArticleTitle reads it): open that article.
                    LayoutContainer layoutContainer = _controller.getCurrentLayoutContainer();
                    ReadingMotion readingMotion = layoutContainer != null && _controller.getCurrentPoint() != null
                            ? layoutContainer.getReadingMotion(_controller.getCurrentPoint()) : null;
                    // Without zones there is no scene to open; the popup is still hidden below.
                    if (readingMotion != null && !readingMotion.getReadingZones().isEmpty())
                    {
                        _controller.getReflowController().performGoToReflow(readingMotion.getReadingZones().get(0).getSceneID());
                    }
                }
                // Hidden on every tap, whether or not an article was opened.
                removeReflowPopup();
            }
        });

        // Hidden until a reflow is detected and movePopup is called.
        _popupLayout.setVisibility(View.GONE);
        // Added once, at construction; removeReflowPopup only hides it, so the same view is reused
        // for each detection.
        _readerView.addView(_popupLayout);
    }

    public void setOnReflowPopupListener(OnReflowPopupListener listener)
    {
        _onReflowPopupListener = listener;
    }

    /**
     * Set the article title shown in the popup
     */
    public void setTitle(String title)
    {
        // A null title shows as empty text.
        _titleView.setText(title != null ? title : "");
    }

    /**
     * Show or hide the spinner next to the title (shown while a long press is being held)
     */
    public void enableSpinner(boolean enable)
    {
        _spinner.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Computes where the popup goes: centered over the zones (relative to the page of the layout
     * container, 0..1), above them when there is room, else below them, and kept inside the
     * reader view.
     */
    public void setPopupXY(LayoutContainer layoutContainer, List<Constants.Rect> zones)
    {
        // Nothing to place: _popupX and _popupY keep their last values, so movePopup reuses the
        // previous position.
        if (layoutContainer == null || zones == null || zones.isEmpty())
        {
            return;
        }

        // Union of the zones, relative to the page
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        // The extremes start inverted so the first zone sets all four edges.
        for (Constants.Rect zone : zones)
        {
            left = Math.min(left, zone.origin.x);
            top = Math.min(top, zone.origin.y);
            right = Math.max(right, zone.origin.x + zone.size.width);
            bottom = Math.max(bottom, zone.origin.y + zone.size.height);
        }

        // The layout container sits in its parent at bounds.origin; the page lies in it after the
        // scaled padding.
        Constants.Rect bounds = layoutContainer.getBounds();
        Constants.Rect page = layoutContainer.getBoundsWithoutPadding();
        int[] containerLocation = new int[2];
        int[] readerLocation = new int[2];
        layoutContainer.getLocationOnScreen(containerLocation);
        _readerView.getLocationOnScreen(readerLocation);

        // Page top-left in reader view pixels. Example: container at screen x 300, reader at 100,
        // page origin 40 beside bounds origin 0 gives pageX = 240.
        double pageX = containerLocation[0] - readerLocation[0] + (page.origin.x - bounds.origin.x);
        double pageY = containerLocation[1] - readerLocation[1] + (page.origin.y - bounds.origin.y);

        // Zones are fractions of the page size: left 0.25 on an 800 px wide page with pageX 240
        // gives 440.
        double zoneLeft = pageX + left * page.size.width;
        double zoneRight = pageX + right * page.size.width;
        double zoneTop = pageY + top * page.size.height;
        double zoneBottom = pageY + bottom * page.size.height;

        int readerWidth = _readerView.getWidth();
        int readerHeight = _readerView.getHeight();
        int margin = Pixels.convertDipsToPixels(_controller, 10);

        // The width is 0 before the first layout; the title is then left uncapped.
        if (readerWidth > 0)
        {
            // The cap lets the end ellipsis trim long titles, e.g. 1000 px wide reader gives at
            // most 800 px.
            _titleView.setMaxWidth(readerWidth * 4 / 5);
        }
        // Measured unconstrained so the size includes the capped title and the spinner, if shown,
        // before placing.
        _popupLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = _popupLayout.getMeasuredWidth();
        int popupHeight = _popupLayout.getMeasuredHeight();

        double x = (zoneLeft + zoneRight) / 2 - popupWidth / 2.0;
        double y = zoneTop - popupHeight - margin;
        // No room above the zones within the top margin: place it below them instead.
        if (y < margin)
        {
            y = zoneBottom + margin;
        }

        if (readerWidth > 0)
        {
            x = Math.min(x, readerWidth - popupWidth - margin);
        }
        if (readerHeight > 0)
        {
            y = Math.min(y, readerHeight - popupHeight - margin);
        }
        // The left and top margins are applied last, so they win over the right and bottom clamps
        // when the popup is larger than the reader view.
        _popupX = (int) Math.max(margin, x);
        _popupY = (int) Math.max(margin, y);
    }

    /**
     * Shows the popup at the place computed by setPopupXY (fading in when it was hidden)
     */
    public void movePopup()
    {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _popupLayout.getLayoutParams();
        // The margins act as x and y offsets in the frame only with top-left gravity.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(_popupX, _popupY, 0, 0);
        _popupLayout.setLayoutParams(lp);
        // Keeps the popup above the reader view's other children.
        _popupLayout.bringToFront();

        // Fades in only when it was hidden; moving a visible popup does not restart the animation.
        if (_popupLayout.getVisibility() != View.VISIBLE)
        {
            _popupLayout.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(200);
            _popupLayout.startAnimation(fadeIn);
        }
    }

    /**
     * Hides the popup (it stays in the reader view for the next detection) and its spinner
     */
    public void removeReflowPopup()
    {
        // Stops a running fade-in so the popup hides at once.
        _popupLayout.clearAnimation();
        _popupLayout.setVisibility(View.GONE);
        _spinner.setVisibility(View.GONE);
    }
}
