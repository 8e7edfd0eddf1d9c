package com.ralvavan.utils.widgets.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * An ImageView that lets a decorator draw over the image it shows (e.g. badges on a thumbnail).
 */
public class ImageView extends android.widget.ImageView {

    /**
     * Draws over the image after the view has drawn it.
     */
    public interface ImageDecorator {

        /**
         * @param imageRect where the image is drawn, in the view's coordinates.
         */
        void drawDecoration(Canvas canvas, RectF imageRect);
    }

    private ImageDecorator _imageDecorator;
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private final RectF _imageRect = new RectF();

    public ImageView(Context context) {
        super(context);
    }

    /**
     * @param imageDecorator the decorator, or null for none.
     */
    public void setImageDecorator(ImageDecorator imageDecorator) {
        // Redraws only when the decorator actually changes.
        if (_imageDecorator != imageDecorator) {
            _imageDecorator = imageDecorator;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        // Without a drawable there is no image rect to decorate.
        if (_imageDecorator == null || drawable == null) {
            return;
        }
        // The drawable's bounds mapped by the image matrix, shifted by the padding, as onDraw of
        // android.widget.ImageView places it.
        _imageRect.set(drawable.getBounds());
        Matrix matrix = getImageMatrix();
        if (matrix != null) {
            matrix.mapRect(_imageRect);
        }
        // Example: bounds 0,0,100,50 scaled twice by the matrix give 0,0,200,100; padding left 8,
        // top 4 gives 8,4,208,104.
        _imageRect.offset(getPaddingLeft(), getPaddingTop());
        _imageDecorator.drawDecoration(canvas, _imageRect);
    }
}
