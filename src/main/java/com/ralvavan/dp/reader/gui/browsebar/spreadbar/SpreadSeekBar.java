package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.SeekBar;

import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;

/**
 * The page slider of the SpreadBar. In paint mode 0 its thumb is the thumbnail of the position
 * (asked from the data source, see {@link #updateThumb()}); otherwise a round knob. The first and
 * last displayed numbers (1 and {@link #setMaxDisplay(int)}) are written above the track ends when
 * the top padding leaves room for them.
 */
public class SpreadSeekBar extends SeekBar {

    /**
     * Gives the thumbnails shown as thumb.
     */
    public interface ThumbnailDataSource {
        /**
         * @return the thumbnail of the position, scaled to the width in pixels, or null.
         */
        Bitmap getThumb(int index, float width);
    }

    private static final int KNOB_SIZE_DIP = 18;
    private static final int THUMBNAIL_WIDTH_DIP = 22;

    private ThumbnailDataSource _dataSource;
    private SpreadBarDescription _spreadBarDescription;
    private int _maxDisplay;
    private Drawable _knobDrawable;
    /**
     * Position whose thumbnail is the thumb, -1 when the knob is.
     */
    private int _thumbIndex = -1;
    private Bitmap _thumbBitmap;
    private Paint _textPaint;

    public SpreadSeekBar(Context context) {
        super(context);
        int knobSize = Pixels.convertDipsToPixels(context, KNOB_SIZE_DIP);
        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(Color.WHITE);
        // The stroke is a ninth of the knob, at least 1 px. An 18 dip knob at 36 px gets a 4 px
        // stroke.
        knob.setStroke(Math.max(1, knobSize / 9), Color.DKGRAY);
        knob.setSize(knobSize, knobSize);
        _knobDrawable = knob;
        setThumb(_knobDrawable);

        _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _textPaint.setColor(Color.WHITE);
        _textPaint.setTextSize(Pixels.convertDipsToPixels(context, 10));
    }

    public void initWithDescription(SpreadBarDescription spreadBarDescription) {
        _spreadBarDescription = spreadBarDescription;
        // The label colour contrasts with the bar colour.
        int color = spreadBarDescription.getColor();
        // Weighted luminance from 0 to 255. Yellow (255, 255, 0) gives 225, above 140, so the
        // label is black.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        _textPaint.setColor(luminance > 140 ? Color.BLACK : Color.WHITE);
        updateThumb();
    }

    public void setDataSource(ThumbnailDataSource dataSource) {
        _dataSource = dataSource;
        // Clears the cached index so that a new source loads its thumbnail even at an unchanged
        // progress.
        _thumbIndex = -1;
        updateThumb();
    }

    /**
     * @param maxDisplay the last number shown at the end of the track (e.g. the page count).
     */
    public void setMaxDisplay(int maxDisplay) {
        _maxDisplay = maxDisplay;
        updateThumb();
        invalidate();
    }

    /**
     * Shows the thumbnail of the current position as thumb (paint mode 0), the knob when there is
     * none.
     */
    public void updateThumb() {
        if (_spreadBarDescription == null || _spreadBarDescription.getPaintMode() != 0 || _dataSource == null) {
            showKnob();
            return;
        }
        int index = getProgress();
        // Same position: the current thumbnail is kept and nothing is loaded.
        if (index == _thumbIndex) {
            return;
        }
        Bitmap bitmap = _dataSource.getThumb(index, Pixels.convertDipsToPixels(getContext(), THUMBNAIL_WIDTH_DIP));
        if (bitmap == null) {
            showKnob();
            return;
        }
        // Not taller than the space between the bar's top and bottom.
        int maxHeight = getHeight() > 0 ? getHeight() : Pixels.convertDipsToPixels(getContext(), 40);
        if (bitmap.getHeight() > maxHeight) {
            // Scales to the height, keeping the ratio. 44 x 80 with a maximum of 60 gives 33 x 60,
            // and the width is at least 1.
            int width = Math.max(1, bitmap.getWidth() * maxHeight / bitmap.getHeight());
            bitmap = BitmapUtils.createScaledBitmapNRecycle(bitmap, width, maxHeight, true);
        }
        // With the display density set, BitmapDrawable draws the bitmap at its pixel size instead
        // of rescaling it.
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        Bitmap previous = _thumbBitmap;
        _thumbBitmap = bitmap;
        _thumbIndex = index;
        setThumb(new BitmapDrawable(getResources(), bitmap));
        // The old bitmap is recycled only after the new thumb replaced it, so a recycled bitmap is
        // never the drawn thumb.
        if (previous != null) {
            previous.recycle();
        }
    }

    private void showKnob() {
        // The knob is set again only when it isn't already the thumb.
        if (getThumb() != _knobDrawable) {
            setThumb(_knobDrawable);
        }
        _thumbIndex = -1;
        if (_thumbBitmap != null) {
            // Recycled after the knob has replaced the bitmap thumb.
            _thumbBitmap.recycle();
            _thumbBitmap = null;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_maxDisplay <= 0) {
            return;
        }
        Paint.FontMetrics metrics = _textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        // The end labels are drawn only when the top padding holds a whole line of text.
        if (getPaddingTop() < textHeight) {
            return;
        }
        // The text's descent ends exactly at the top padding.
        float baseline = getPaddingTop() - metrics.descent;
        String last = String.valueOf(_maxDisplay);
        // The thumb offset lines the labels up with the ends of the track.
        canvas.drawText("1", getPaddingLeft() + getThumbOffset(), baseline, _textPaint);
        canvas.drawText(last, getWidth() - getPaddingRight() - getThumbOffset() - _textPaint.measureText(last), baseline, _textPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateThumb();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap goes with the thumb; a later updateThumb loads it again.
        showKnob();
    }
}
