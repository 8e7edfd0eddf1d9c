/*
 * Builds a semi-transparent bar pinned to the bottom of the reader view that shows the detected
 * article title next to a button that opens the reflow view. The bar is created once in the
 * constructor and added to the reader view invisible; after that only its visibility and text
 * change. enableTitleBar fades it in over 300 ms or calls hideTitleBar, which fades it out over
 * 200 ms and makes it invisible after the same delay through the handler. A tap on the button
 * starts guided navigation, asks the ReflowController to open the reflow activity, then hides the
 * bar.
 */
package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;

public class ReflowTitleBar
{
    private ReaderActivity _controller;
    private ReaderView _readerView;

    private LinearLayout _barTitleLayout;
    private TextSwitcher _titleBarTextView;
    /**
     * Used only to make the bar invisible once the fade-out has run.
     */
    private Handler _handler;

    private AlphaAnimation _fadeInAnim;
    private AlphaAnimation _fadeOutAnim;;

    public ReflowTitleBar(ReaderActivity readerActivity, ReaderView readerView)
    {
        _controller = readerActivity;
        _readerView = readerView;
        _handler = SafeHandler.getInstance().createHandler();

        // buildTitleBar adds the bar to the reader view, so each instance built adds one more bar
        // to that view.
        buildTitleBar();
    }

    /**
     * Build the TitleBar with a TextSwitcher and an action button
     */
    private void buildTitleBar()
    {
        ImageView btnGoToReflow = new ImageView(_controller);
        btnGoToReflow.setImageResource(R.drawable.afdpreader_reflow_button);
        btnGoToReflow.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams btnReflowLayoutParam = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(_controller, 55), Pixels.convertDipsToPixels(_controller, 55));
        btnGoToReflow.setLayoutParams(btnReflowLayoutParam);

        btnGoToReflow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guided navigation is started first; performGoToReflow then takes the scene ID
                // from the navigator's current reading motion to pick the reflow target and scene
                // passed to the activity.
                _controller.getReaderGuidedNavigation().startGuidedNavigationWithoutReadingNextSplitedRZ(false);
                _controller.getReflowController().performGoToReflow();
                hideTitleBar();
            }
        });

        _titleBarTextView = new TextSwitcher(_controller);
        _titleBarTextView.setInAnimation(_controller, R.anim.afdpof_text_enter);
        _titleBarTextView.setOutAnimation(_controller, R.anim.afdpof_text_exit);
        _titleBarTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The factory builds each of the switcher's child text views; setText then fills the
        // hidden one and swaps it in with the enter and exit animations set above.
        _titleBarTextView.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView()
            {
                final TextView textView = new TextView(_controller);
                // One line ending in an ellipsis keeps long titles inside the fixed 55 dp bar
                // height.
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(Pixels.convertDipsToPixels(_controller, 10), Pixels.convertDipsToPixels(_controller, 10), Pixels.convertDipsToPixels(_controller, 10), Pixels.convertDipsToPixels(_controller, 10));
                textView.setTextColor(Color.WHITE);

                FrameLayout.LayoutParams bartitleMsgLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);

                textView.setLayoutParams(bartitleMsgLP);

                return textView;
            }
        });

        _barTitleLayout = new LinearLayout(_controller);
        // Alpha 192 of 255 gives black at about 75 percent opacity; the red, green and blue parts
        // of BLACK are all 0.
        _barTitleLayout.setBackgroundColor(Color.argb(192, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
        FrameLayout.LayoutParams bartitleLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(_controller, 55), Gravity.BOTTOM);
        _barTitleLayout.setLayoutParams(bartitleLayoutParam);


        // Weight 1.0 lets the text switcher take the row width left beside the 55 dp button, which
        // is added after it on the right.
        LinearLayout.LayoutParams bartitleMsgLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(_controller, 55), 1.0f);

        _barTitleLayout.addView(_titleBarTextView, bartitleMsgLP);
        _barTitleLayout.addView(btnGoToReflow);
        // Starts invisible; enableTitleBar(true) is what first shows it.
        _barTitleLayout.setVisibility(View.INVISIBLE);

        _readerView.addView(_barTitleLayout);
    }

    /**
     * Hide the title bar
     */
    private void hideTitleBar()
    {
        // isShown is false when the bar or any ancestor is not visible, so hiding an already
        // hidden bar does nothing.
        if (_barTitleLayout != null && _barTitleLayout.isShown())
        {
            fadOutAnimation(_barTitleLayout);

            // The 200 ms delay matches the fade-out duration, so the bar is made invisible only
            // after it has faded.
            _handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    _barTitleLayout.setVisibility(View.INVISIBLE);
                }
            }, 200);
        }
    }

    /**
     * Set the title inside the TextSwitcher
     *
     * @param articleTitle: title of the current detected reflow article
     */
    public void setText(String articleTitle)
    {
        _titleBarTextView.setText(articleTitle);
    }

    /**
     * Show or hide the title bar
     *
     * @param isEnabled define if the titleBar should be shown
     */
    public void enableTitleBar(boolean isEnabled)
    {
        if (isEnabled)
        {
            // Fading in only when not yet shown keeps repeated enable calls from restarting the
            // animation.
            if (!_barTitleLayout.isShown())
            {
                _barTitleLayout.setVisibility(View.VISIBLE);
                fadInAnimation(_barTitleLayout);
            }
        }
        else
        {
            hideTitleBar();
        }
    }

    /**
     * Fade in animation
     *
     * @param animationView
     */
    private void fadInAnimation(View animationView)
    {
        _fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        _fadeInAnim.setDuration(300);
        animationView.setAnimation(_fadeInAnim);
    }

    /**
     * Fade out animation
     *
     * @param animationView
     */
    private void fadOutAnimation(View animationView)
    {
        _fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        _fadeOutAnim.setDuration(200);
        animationView.setAnimation(_fadeOutAnim);
        animationView.startAnimation(_fadeOutAnim);
    }
}
