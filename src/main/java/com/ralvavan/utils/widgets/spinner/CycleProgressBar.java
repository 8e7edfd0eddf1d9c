package com.ralvavan.utils.widgets.spinner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.R;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.ViewUtils;

/**
 * UI Component which display a indeterminate spinner and a progression. Can
 * display also a background frame.
 * 
 */

@SuppressLint("ViewConstructor")
public class CycleProgressBar extends FrameLayout {

	/**
	 * Shown only in download mode; its drawing diameter is set from the smaller side of this
	 * layout in onSizeChanged.
	 */
	private CycleProgressionView _progressBarCircle;
	private ProgressBar _progressBarIndeterminate;
	private AnimationDrawable _indeterminateAnimation;

	private Handler _handler = SafeHandler.getInstance().createHandler();

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CycleProgressBar(Context context) {
		super(context);
		buildUI();
	}

	/**
	 * Initialise the UI
	 */
	private void buildUI() {
		_progressBarIndeterminate = new ProgressBar(getContext());
		_progressBarIndeterminate.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		_progressBarIndeterminate.setIndeterminate(true);

		_progressBarIndeterminate.setIndeterminateDrawable(getResources().getDrawable(R.anim.afau_spinner_indeterminate_anim));
		_progressBarIndeterminate.setVisibility(View.VISIBLE);
		// The cast requires the afau_spinner_indeterminate_anim resource to be an
		// AnimationDrawable, or construction fails with a ClassCastException.
		_indeterminateAnimation = (AnimationDrawable) _progressBarIndeterminate.getIndeterminateDrawable();

		_progressBarCircle = new CycleProgressionView(getContext());
		_progressBarCircle.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// A maximum of 100 makes progress read as a percentage until setMax is called: progress 25
		// gives a 90 degree arc.
		_progressBarCircle.setMax(100);
		_progressBarCircle.setProgress(0);
		_progressBarCircle.setVisibility(View.INVISIBLE);

		addView(_progressBarIndeterminate);
		// Added after the spinner, so the circle is drawn on top of it.
		addView(_progressBarCircle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The smaller side keeps the circle inside the view: a 200x120 px view gives a 120 px
		// diameter.
		int smallestSize = w;
		if (h < w) {
			smallestSize = h;
		}

		_progressBarCircle.setProgressDiameter(smallestSize);
		// The animation start is posted to the handler rather than run inside the size callback,
		// so it runs on a later turn of the handler's queue.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_indeterminateAnimation.start();
			}
		});
	}

	/**
	 * Define if the frame background is visible or not
	 * 
	 * @param showBackgroundFrame
	 *            true if background is visible, false otherwise
	 */
	public void showBackgroundFrame(boolean showBackgroundFrame) {
		if (showBackgroundFrame) {
			ViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.afau_spinner_background_frame));
		} else {
			ViewUtils.setBackgroundDrawable(this, null);
		}
	}

	/**
	 * Set the total download size
	 * 
	 * @param downloadSize
	 *            the total download size to set
	 */
	public void setMax(int downloadSize) {
		_progressBarCircle.setMax(downloadSize);
	}

	/**
	 * Set the download current progression
	 * 
	 * @param downloadProgress
	 *            the download progression to set
	 */
	public void setProgress(int downloadProgress) {
		_progressBarCircle.setProgress(downloadProgress);
	}

	/**
	 * Switch to the indeterminate state if @param isIndeterminateEnabled is
	 * true, otherwise switch to the download state. Do not forget to set the
	 * progression value via setProgress(int downloadProgress)
	 * 
	 * @param isIndeterminateEnabled
	 *            true to set the indeterminate state, otherwise false
	 */
	public void setIndeterminateEnabled(boolean isIndeterminateEnabled) {
		if (isIndeterminateEnabled) {
			// INVISIBLE rather than GONE keeps both children in the layout, so switching modes
			// does not change this view's measured size.
			_progressBarIndeterminate.setVisibility(View.VISIBLE);
			_progressBarCircle.setVisibility(View.INVISIBLE);
			// Start and stop are both posted to the same handler, so they run in call order.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_indeterminateAnimation.start();
				}
			});
		} else {
			_progressBarIndeterminate.setVisibility(View.INVISIBLE);
			_progressBarCircle.setVisibility(View.VISIBLE);
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_indeterminateAnimation.stop();
				}
			});
		}
	}

	/**
	 * Set the progression color
	 * 
	 * @param color
	 *            The color to set
	 */
	public void setProgressColor(int color) {
		_progressBarCircle.setProgressColor(color);
	}

	/**
	 * Set the progression background color
	 * 
	 * @param color
	 *            The color to set
	 */
	public void setProgressBackgroundColor(int color) {
		_progressBarCircle.setProgressBackgroundColor(color);
	}

	/**
	 * Set the progression ring color
	 * 
	 * @param color
	 *            The color to set
	 */
	public void setProgressRingColor(int color) {
		_progressBarCircle.setProgressRingColor(color);
	}

	/**
	 * Set the progression ring width
	 * 
	 * @param width
	 *            The width to set
	 */
	public void setProgressRingWidth(float width) {
		_progressBarCircle.setProgressRingWidth(width);
	}

	/**
	 * Set the progression diameter
	 * 
	 * @param diameter
	 *            The diameter to set
	 */
	public void setProgressDiameter(int diameter) {
		_progressBarCircle.setProgressDiameter(Pixels.convertDipsToPixels(getContext(), diameter));
		// Layout params take pixels, so the dip diameter is converted before it sizes both
		// children.
		_progressBarCircle.setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), diameter), Pixels.convertDipsToPixels(getContext(), diameter), Gravity.CENTER));
		_progressBarIndeterminate.setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), diameter), Pixels.convertDipsToPixels(getContext(), diameter), Gravity.CENTER));
	}

	/**
	 * Remove the indeterminate state
	 */
	public void removeIndeterminateState() {
		// Guards removeView when the spinner is already detached. After removal,
		// setIndeterminateEnabled still changes its visibility, but it stays off screen.
		if (_progressBarIndeterminate.getParent() != null) {
			removeView(_progressBarIndeterminate);
		}
		setIndeterminateEnabled(false);
	}

	/**
	 * Add the indeterminate state
	 */
	public void addIndeterminateState() {
		// Guards addView, which throws IllegalStateException if the child already has a parent.
		// Re-adding places the spinner above the circle.
		if (_progressBarIndeterminate.getParent() == null) {
			addView(_progressBarIndeterminate);
		}
		setIndeterminateEnabled(true);
	}
}
