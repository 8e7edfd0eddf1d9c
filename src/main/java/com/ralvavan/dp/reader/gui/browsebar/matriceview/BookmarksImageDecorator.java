package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralvavan.utils.widgets.imageview.ImageView;

/**
 * Draws the bookmark and / or note badges in the top right corner of a page thumbnail: the
 * bookmark in the corner, the note on its left when both are drawn. A badge keeps its own size
 * unless the image is too small, then it shrinks to a third of the image width.
 */
public class BookmarksImageDecorator implements ImageView.ImageDecorator {

    protected Drawable _bookmarkDrawable;
    protected Drawable _noteDrawable;
    protected boolean _drawBookmark;
    protected boolean _drawNote;

    public BookmarksImageDecorator(Context context, int bookmarkDrawableId, int noteDrawableId, boolean drawBookmark, boolean drawNote) {
        _drawBookmark = drawBookmark;
        _drawNote = drawNote;
        if (drawBookmark) {
            // A drawable is loaded only when it is drawn; the other one stays null.
            _bookmarkDrawable = context.getResources().getDrawable(bookmarkDrawableId);
        }
        if (drawNote) {
            _noteDrawable = context.getResources().getDrawable(noteDrawableId);
        }
    }

    @Override
    public void drawDecoration(Canvas canvas, RectF imageRect) {
        float right = imageRect.right;
        if (_drawBookmark && _bookmarkDrawable != null) {
            // The bookmark sits at the right edge, and its returned left edge becomes the note's
            // right edge.
            right = drawBadge(canvas, _bookmarkDrawable, imageRect, right);
        }
        if (_drawNote && _noteDrawable != null) {
            drawBadge(canvas, _noteDrawable, imageRect, right);
        }
    }

    /**
     * Draws the badge at the top of the image, its right edge at the given x.
     *
     * @return the left edge of the badge drawn.
     */
    private float drawBadge(Canvas canvas, Drawable badge, RectF imageRect, float right) {
        // Without an intrinsic size (e.g. a colour drawable gives -1), the badge is a quarter of
        // the image width and square.
        float width = badge.getIntrinsicWidth() > 0 ? badge.getIntrinsicWidth() : imageRect.width() / 4f;
        float height = badge.getIntrinsicHeight() > 0 ? badge.getIntrinsicHeight() : width;
        float maxWidth = imageRect.width() / 3f;
        // Shrinks the badge, keeping its ratio, to a third of the image width. A 60 x 40 badge on
        // a 120 wide image becomes 40 x 26.7.
        if (width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }
        int left = Math.round(right - width);
        int top = Math.round(imageRect.top);
        badge.setBounds(left, top, Math.round(right), Math.round(top + height));
        badge.draw(canvas);
        // The rounded left edge is returned, so a badge drawn next touches this one with no gap or
        // overlap.
        return left;
    }
}
