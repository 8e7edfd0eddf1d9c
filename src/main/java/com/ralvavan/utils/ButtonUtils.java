package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonUtils
{

	/**
	 * Return a touch listener that darkens the view while it is pressed, simulating the 'on or off' button state
	 * 
	 * @return the touch listener
	 */
	public static View.OnTouchListener getFilterTouchListener()
	{
		View.OnTouchListener onTouchListener = new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				if (v.getBackground() != null)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{

						// Darkens the background with a semi-transparent black drawn only over its
						// existing pixels, so transparent areas stay transparent.
						v.getBackground().setColorFilter(0x77000000, android.graphics.PorterDuff.Mode.SRC_ATOP);

						// Padding is saved first because re-setting the background can reset the
						// view's padding to the drawable's own padding; it is restored right
						// after.
						int paddingBottom = v.getPaddingBottom();
						int paddingTop = v.getPaddingTop();
						int paddingLeft = v.getPaddingLeft();
						int paddingRight = v.getPaddingRight();

						// Re-assigning the same drawable forces the view to pick up the new color
						// filter.
						ViewUtils.setBackgroundDrawable(v, v.getBackground());

						v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

					}
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{

						// Clears the filter on release, cancel or outside touch, so the pressed
						// look never sticks.
						v.getBackground().setColorFilter(null);

						int paddingBottom = v.getPaddingBottom();
						int paddingTop = v.getPaddingTop();
						int paddingLeft = v.getPaddingLeft();
						int paddingRight = v.getPaddingRight();

						ViewUtils.setBackgroundDrawable(v, v.getBackground());

						v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					}
				}
				else if (v instanceof ImageView)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{

						((ImageView) v).setColorFilter(0x77000000, android.graphics.PorterDuff.Mode.SRC_ATOP);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{

						((ImageView) v).setColorFilter(null);
					}
				}

				// Returns false so the event still reaches the view's own click and press
				// handling.
				return false;
			}
		};

		return onTouchListener;
	}

	public static void centerTextWithDrawables(Button button)
	{
		Drawable[] drawables = button.getCompoundDrawables();
		if (drawables != null && drawables.length > 0)
		{
			if (drawables[0] != null)
			{
				// Assumes the left compound drawable is a BitmapDrawable; any other drawable type
				// throws ClassCastException.
				BitmapDrawable bd = (BitmapDrawable) drawables[0];
				int w2 = bd.getIntrinsicWidth();
				// Adds the left icon's width to the right padding so the text is centred on the
				// whole button rather than on the space beside the icon. For example, a 32 px icon
				// adds 32 px to the right padding.
				button.setPadding(button.getPaddingLeft(),
					button.getPaddingTop(),
					button.getPaddingRight() + w2, button.getPaddingBottom());
			}
		}
	}

	@SuppressLint("NewApi")
	public static void drawProgressBarBackground(Context context, Button button, String backgroundColor, int progressBarBackground, int percent)
	{
		// clamp percent to [0-100]
		if (percent < 0)
		{
			percent = 0;
		}
		else if (percent > 100)
		{
			percent = 100;
		}

		// this creates the different parts of the bar
		Drawable[] layerBackground = new Drawable[2];

		// background color
		ShapeDrawable greyBground = new ShapeDrawable(new RectShape());
		// Color.parseColor throws IllegalArgumentException for an unknown color string.
		greyBground.getPaint().setColor(Color.parseColor(backgroundColor));
		layerBackground[0] = greyBground;

		// Clip the bar drawable horizontally from the left, as percent of the bar:
		Drawable progressDrawable = context.getResources().getDrawable(progressBarBackground);
		ClipDrawable d = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// we use the percent as level of the clip, as 10000 represents full level
		d.setLevel(100 * percent);
		layerBackground[1] = d;

		// setBackground exists only from API 16, so older devices use the older
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			button.setBackgroundDrawable(new LayerDrawable(layerBackground));
		}
		else
		{
			button.setBackground(new LayerDrawable(layerBackground));
		}
	}

	@SuppressLint("NewApi")
	public static void drawProgressBarBackground2(Context context, Button button, int backgroundDrawable, int progressBarBackground, int percent)
	{
		// clamp percent to [0-100]
		if (percent < 0)
		{
			percent = 0;
		}
		else if (percent > 100)
		{
			percent = 100;
		}

		// this creates the different parts of the bar
		Drawable[] layerBackground = new Drawable[2];

		Drawable greyBground = context.getResources().getDrawable(backgroundDrawable);

		layerBackground[0] = greyBground;

		// Clip the bar drawable horizontally from the left, as percent of the bar:
		Drawable progressDrawable = context.getResources().getDrawable(progressBarBackground);
		ClipDrawable d = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// we use the percent as level of the clip, as 10000 represents full level
		d.setLevel(100 * percent);
		layerBackground[1] = d;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			button.setBackgroundDrawable(new LayerDrawable(layerBackground));
		}
		else
		{
			button.setBackground(new LayerDrawable(layerBackground));
		}
	}

	@SuppressLint("NewApi")
	public static void drawProgressBar9patchBackground(Context context, TextView button, int progressBarBackground, int percent)
	{
		// clamp percent to [0-100]
		if (percent < 0)
		{
			percent = 0;
		}
		else if (percent > 100)
		{
			percent = 100;
		}

		// this creates the different parts of the bar
		Drawable[] layerBackground = new Drawable[1];


		// Clip the bar drawable horizontally from the left, as percent of the bar:
		Drawable progressDrawable = context.getResources().getDrawable(progressBarBackground);
		ClipDrawable d = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// we use the percent as level of the clip, as 10000 represents full level
		d.setLevel(100 * percent);
		layerBackground[0] = d;

		LayerDrawable dlayer = new LayerDrawable(layerBackground);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			button.setBackgroundDrawable(dlayer);
		}
		else
		{
			button.setBackground(dlayer);
		}
	}

}
