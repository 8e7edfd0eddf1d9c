package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;

/**
 * Content of the window shown over a map marker: its title in bold, then its snippet.
 */
public class MapMarkerInfoWindow extends LinearLayout {

    public MapMarkerInfoWindow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 4dp on every side, converted to pixels for this screen.
        int padding = Pixels.convertDipsToPixels(context, 4);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Adds a title and a snippet; an empty one is left out.
     *
     * @param singleLine true to cut each text to one line, false to let it wrap
     */
    public void addInfoWindow(String title, String snippet, boolean singleLine) {
        // TextUtils.isEmpty also skips null. With both texts empty the window holds only its
        // padding.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = buildText(title, singleLine);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            addView(titleView);
        }
        if (!TextUtils.isEmpty(snippet)) {
            TextView snippetView = buildText(snippet, singleLine);
            snippetView.setTextColor(Color.DKGRAY);
            addView(snippetView);
        }
    }

    private TextView buildText(String text, boolean singleLine) {
        TextView textView = new TextView(getContext());
        // Wraps its text. With singleLine false, long texts wrap onto several lines instead of
        // being cut.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        if (singleLine) {
            textView.setSingleLine();
            // Ellipsizing applies only with single line set, so both go together.
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return textView;
    }
}
