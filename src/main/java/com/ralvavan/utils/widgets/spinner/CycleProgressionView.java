package com.ralvavan.utils.widgets.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralvavan.utils.Pixels;

/**
 * Used to display a progression with a circle style
 * 
 * 
 */

public class CycleProgressionView extends View {

	/** Time in milliseconds to wait between 2 draws */
	private static final int TIME_BETWEEN_DRAWS = 50; // ms
	/** The degre of the start of the progress */
	private static final int START_DEGREE = -90;
	/** Degre maximum for all the circle */
	private static final int DEGREES_IN_CIRCLE = 360; // degreees
	/** The ring width of circle */
	private float _ringWidth;
	/** The color of the progression arc */
	private int _progressColor;
	/** The color of the background of the progress */
	private int _backgroundColor;
	/** The current progression degre of the progression */
	private float _arcDegree;
	/** The current progression width of the progression */
	private float _width;
	/** The current progression height of the progression */
	private float _height;
	/** The current progression diameter of the progression */
	public static int PROGRESS_DIAMETER = 45; // dip
	/** The color of the ring */
	private int _ringColor;

	private float _downloadSize;
	private float _downloadProgress;

	private Paint _paint;
	private RectF _progressButtonSize;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CycleProgressionView(Context context) {
		super(context);
		init();
	}

	/**
	 * Init the view
	 */
	private void init() {
		_arcDegree = 0;
		// The default diameter of 45 dip is converted to pixels, because drawing works in pixels.
		_width = Pixels.convertDipsToPixels(getContext(), PROGRESS_DIAMETER);
		_height = Pixels.convertDipsToPixels(getContext(), PROGRESS_DIAMETER);
		_ringWidth = (float) 3.0;
		_progressColor = Color.argb(222, 255, 255, 255);
		_ringColor = Color.WHITE;
		_backgroundColor = Color.argb(50, 55, 55, 55);

		_paint = new Paint();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setAntiAlias(true);

		_progressButtonSize = new RectF(0, 0, _width, _height);
	}

	/**
	 * Set the total download size to display
	 * 
	 * @param downloadSize
	 *            the total download size to set
	 */
	public void setMax(int downloadSize) {
		// Stored as a float, so the ratio in calculateArcDegree uses float division instead of
		// integer division.
		_downloadSize = downloadSize;
	}

	/**
	 * Set the current download size to display
	 * 
	 * @param downloadProgress
	 *            the current download size to set
	 */
	public void setProgress(int downloadProgress) {
		_downloadProgress = downloadProgress;
		calculateArcDegree();
		postInvalidate();
	}

	/**
	 * Calculate the Degree of the progression arc
	 */
	private void calculateArcDegree() {
		// Progress above the maximum gives more than 360 degrees. A maximum of 0 gives Infinity,
		// or NaN when progress is also 0.
		_arcDegree = DEGREES_IN_CIRCLE * (_downloadProgress / _downloadSize);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		_paint.setStyle(Paint.Style.STROKE);
		_paint.setAntiAlias(true);
		_paint.setColor(_ringColor);
		_paint.setStrokeWidth(_ringWidth);

		// The radius is reduced by half the ring width so the stroke stays inside the bounds:
		// width 90 and ring 3 give a radius of 43.5. The centre uses _width for both axes, so it
		// assumes a square.
		canvas.drawCircle(_width / (float) 2, _width / (float) 2, _width / (float) 2 - _ringWidth / 2, _paint);

		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(_backgroundColor);
		// The fill is inset by the full ring width, so it sits just inside the stroke.
		canvas.drawCircle(_width / (float) 2, _width / (float) 2, _width / (float) 2 - _ringWidth, _paint);

		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(_progressColor);
		// -90 degrees starts at the top, and useCenter set to true draws a filled wedge that
		// sweeps clockwise.
		canvas.drawArc(_progressButtonSize, START_DEGREE, _arcDegree, true, _paint);

		// This test is true only when _arcDegree is NaN.
		if (_arcDegree != _arcDegree) {
			postDelayed(_redraw, TIME_BETWEEN_DRAWS);
		}
	}
	
	/**
	 * Runnable posted after a delay
	 * Define to force the redraw of the view
	 */
	private final Runnable _redraw = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};

	/**
	 * Set the color of the progression arc
	 * 
	 * @param color
	 *            The color to set
	 */
	public void setProgressColor(int color) {
		_progressColor = color;
	}

	/**
	 * Set the background color of the progression
	 * 
	 * @param color
	 *            The color to set
	 */
	public void setProgressBackgroundColor(int color) {
		_backgroundColor = color;
	}

	/**
	 * Set the color of the progress ring
	 * 
	 * @param color
	 *            The color to set
	 */
	public void setProgressRingColor(int color) {
		_ringColor = color;
	}

	/**
	 * Set the size of the progress
	 * 
	 * @param diameter
	 *            The size to set
	 */
	public void setProgressDiameter(int diameter) {
		_width = (float) diameter;
		_height = (float) diameter;
		// The rectangle is rebuilt because onDraw uses it as the arc bounds. The new values take
		// effect on the next draw.
		_progressButtonSize = new RectF(0, 0, _width, _height);
	}

	/**
	 * Set the width of the progress ring
	 * 
	 * @param width
	 *            The width to set
	 */
	public void setProgressRingWidth(float width) {
		_ringWidth = width;
	}
}
