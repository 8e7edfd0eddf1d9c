/*
 * A list row that shows one Bookmark as an optional article line above a page line, built in code
 * as a vertical LinearLayout. buildUI creates the two single-line text views once, at
 * construction. updateModel then fills them for each bound model and switches paddings depending
 * on whether the article line is shown. The pixel sizes are computed once per row from dp values.
 */
package com.ralvavan.dp.bookmarks;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItemOptimized;

public class BookmarkListItem extends AFItemOptimized<Bookmark> {

    /**
     * Field initializers run after super(context) and before the constructor body, so getContext()
     * already returns the context here.
     */
    private final int                   DIP_10_PX   = Pixels.convertDipsToPixels(this.getContext(), 10);

    private final int                   DIP_20_PX   = Pixels.convertDipsToPixels(this.getContext(), 20);
    private final int                   DIP_25_PX   = Pixels.convertDipsToPixels(this.getContext(), 25);
    private final int                   DIP_40_PX   = Pixels.convertDipsToPixels(this.getContext(), 40);

    private TextView         _articleTextView;
    private TextView         _pageTextView;

    private Context _context;
    
    public BookmarkListItem(Context context) {
        super(context);
        
        this._context = context;
        
        // The views are built once; updateModel only changes text, visibility and padding.
        buildUI();

    }

    @Override
    public void updateModel(Bookmark model) {

        // A non-empty title replaces the article name. For example, name "Intro" with title
        // "Chapter 1" shows "Chapter 1"; with both null or empty no article line is shown.
        String articleTxt = null;

        if (!TextUtils.isEmpty(model.getArticleName())) {
            articleTxt = model.getArticleName();
        }
        String articleTitle = model.getTitle();
        if (articleTitle != null && !articleTitle.equals("")) {
            articleTxt = articleTitle;
        }

        if (articleTxt != null) {
            this._articleTextView.setText(getContext().getString(R.string.Article) + ": "
                    + articleTxt);
            this._articleTextView.setVisibility(View.VISIBLE);
            this._articleTextView.setPadding(DIP_10_PX, DIP_10_PX, 0, 0);
            // DIP_25_PX is already in pixels, so it is used as is for the left padding.
            this._pageTextView.setPadding(DIP_25_PX, DIP_10_PX, 0, DIP_10_PX);
        } else {
            // Without an article line, the page line alone gets 25 dp above and below it.
            this._pageTextView.setPadding(DIP_10_PX, DIP_25_PX, 0, DIP_25_PX);
            this._articleTextView.setVisibility(View.GONE);
        }

        this._pageTextView.setText(getContext().getString(R.string.Page) + ": "
                + model.getPageName());
    }

    protected void buildUI() {

        this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);

        this._articleTextView = new TextView(getContext());
        this._articleTextView.setSingleLine();
        this._articleTextView.setGravity(Gravity.CENTER_VERTICAL);
        this._articleTextView.setGravity(Gravity.LEFT);
        this._articleTextView.setTextSize(16);
        this._articleTextView.setPadding(DIP_10_PX, DIP_10_PX, 0, 0);

        // Text is light gray while pressed and white otherwise; the empty state set matches every
        // state, so it has to come last.
        ColorStateList colorState = new ColorStateList(new int[][] {
                new int[] { (android.R.attr.state_pressed) }, new int[] {} }, new int[] {
                Color.LTGRAY, Color.WHITE });

        this._articleTextView.setTextColor(colorState);

        LinearLayout.LayoutParams paramsTextViewNum = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this._articleTextView.setLayoutParams(paramsTextViewNum);

        this._pageTextView = new TextView(getContext());
        this._pageTextView.setSingleLine();
        this._pageTextView.setGravity(Gravity.CENTER_VERTICAL);
        this._pageTextView.setGravity(Gravity.LEFT);
        this._pageTextView.setTextSize(16);
        // Initial padding only; updateModel replaces it on every bind.
        this._pageTextView.setPadding(DIP_40_PX, DIP_10_PX, 0, DIP_20_PX);

        this._pageTextView.setTextColor(colorState);

        LinearLayout.LayoutParams paramsPageTextViewNum = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this._pageTextView.setLayoutParams(paramsPageTextViewNum);

        // The article line is added first so it sits above the page line.
        this.addView(this._articleTextView, paramsTextViewNum);
        this.addView(this._pageTextView, paramsPageTextViewNum);
    }
}
