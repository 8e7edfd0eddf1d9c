/*
 * Builds a popup whose content is a bold centred title above a scrollable image. The constructor
 * assembles the views once, and setHelpImageResource only swaps the image, so it can be called at
 * any time after construction. A tap on the image dismisses the popup.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.ArrowPopup;

/**
 * Popup showing the reader's help image (the app's ExtraOptionHelp drawable), scrollable when
 * taller than the screen. A tap on the image closes it.
 */
public class HelpPopupView extends ArrowPopup {

    private ImageView _helpImageView;

    public HelpPopupView(Context context) {
        super(context);

        // 8 dp converted to pixels for this device's density; it serves both as the content
        // padding and as the gap above the scroll area.
        int padding = Pixels.convertDipsToPixels(context, 8);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(R.string.afdpreader_help_title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        _helpImageView = new ImageView(context);
        // With adjustViewBounds and FIT_CENTER the image keeps its aspect ratio at full width, so
        // its height follows from the width instead of being squeezed.
        _helpImageView.setAdjustViewBounds(true);
        _helpImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _helpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ScrollView scrollView = new ScrollView(context);
        // The image's WRAP_CONTENT height lets it grow past the visible area, which the ScrollView
        // then scrolls.
        scrollView.addView(_helpImageView, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = padding;
        content.addView(scrollView, scrollParams);

        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
    }

    /**
     * @param drawableResId the help image, a drawable resource of the app.
     */
    public void setHelpImageResource(int drawableResId) {
        // Replaces any image shown before; the scaling set up in the constructor still applies.
        _helpImageView.setImageResource(drawableResId);
    }
}
