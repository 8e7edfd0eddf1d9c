/*
 * Draws one row of the drawing screen's color list as a button that takes no input. Its background
 * stacks three layers: a shadow image, a rounded rectangle filled with the cell's color, and a
 * rounded frame on top. buildUI creates these layers once, from the constructor. updateModel is
 * called with each ColorPickerCell; it recolors the fill and paints the frame yellow for the
 * selected cell or white otherwise.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.utils.adapter.AFItem;

/**
 * Item view in the color picker {@link android.widget.ListView} of the {@link SimpleDrawActivity}
 *
 */
public class ColorPickerCellItem extends AFItem<ColorPickerCell> {

	Button _button;

	/**
	 * Instantiate a new ColorPickerCellItem
	 */
	public ColorPickerCellItem(Context context) {
		super(context);

		buildUI();
	}

	public void buildUI() {
		_button = new Button(getContext());
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(5, 5, 5, 0);
		_button.setLayoutParams(lParams);
		// Focus and clicks are turned off so the button does not consume taps, and the enclosing
		// ListView's item click listener receives them instead.
		_button.setFocusable(false);
		_button.setClickable(false);

		float outer_r[] = { 10, 10, 10, 10, 10, 10, 10, 10 };
		Drawable child0 = getContext().getResources().getDrawable(R.drawable.afdpreaderengine_simpledraw_cellshadow);

		ShapeDrawable child1 = new ShapeDrawable(new RoundRectShape(outer_r, null, null));

		// Red is only a placeholder fill until updateModel applies the cell's color.
		child1.getPaint().setColor(Color.RED);

		// The 3-pixel inset on every side cuts a hole in this shape, so it paints only a 3-pixel
		// frame over the color fill, with the 10-pixel corner radius inside and out.
		ShapeDrawable child2 = new ShapeDrawable(new RoundRectShape(outer_r, new RectF(3, 3, 3, 3), outer_r));

		child2.getPaint().setColor(Color.WHITE);

		@SuppressWarnings("deprecation")
		LayerDrawable layer = new LayerDrawable(new Drawable[] { child0, child1, child2 });

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			_button.setBackground(layer);
		} else {
			_button.setBackgroundDrawable(layer);
		}
		addView(_button);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void updateModel(ColorPickerCell model) {
		// These casts depend on the layer order set in buildUI: index 1 is the color fill and
		// index 2 is the frame, so reordering the layers there breaks these lookups.
		LayerDrawable layer = (LayerDrawable) _button.getBackground();
		ShapeDrawable child1 = (ShapeDrawable) layer.getDrawable(1);
		ShapeDrawable child2 = (ShapeDrawable) layer.getDrawable(2);

		child1.getPaint().setColor(model.getColor());
		child2.getPaint().setColor(model.isSelected() ? Color.YELLOW : Color.WHITE);

		_button.invalidate();
		invalidate();
	}
}
