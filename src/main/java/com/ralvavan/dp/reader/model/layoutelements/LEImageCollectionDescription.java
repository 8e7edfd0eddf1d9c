package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.LayoutElementStatus;
import com.ralvavan.dp.reader.model.Status;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Description of an image collection (gallery or slideshow). Its own load state and memory size
 * are aggregated from the status of each image added through addLayoutElementImageDescription.
 */
public class LEImageCollectionDescription extends LayoutElementDescription {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes returned by getSlideshowEffect when the effect is given as a name rather than a
	 * number; SLIDESHOW_EFFECT_NONE means no automatic slideshow.
	 */
	public static int SLIDESHOW_EFFET_SWYPE = 250;
	public static int SLIDESHOW_EFFECT_FADE = 251;
	public static final int SLIDESHOW_EFFECT_NONE = 0;

	private boolean _isFullScreen;
	private int _backgroundColor;
	private int _cellBackgroundColor;

	// Kenburns Attributes
	private float _kenBurnsDelay;
	private float _kenBurnsDuration;
	private float _kenBurnsAmplitude;
	private String _kenBurnsMode;

	private boolean _isUseBackgroundInLayout;
	private boolean _isShowPageControl;
	private boolean _isShowPageControlFullScreen;
	private boolean _isCanScroll;
	private boolean _isCanScrollFullScreen;
	private boolean _isShowCaption;
	private boolean _isShowCaptionFullScreen;
	private int _startIndex;
	private String _slideshowEffect;
	private float _slideshowTransitionDuration;
	private float _slideshowImageDuration;

	private ArrayList<LEImageDescription> _layoutElementsImageDesc;

	/**
	 * Count of child images currently loaded; the collection reports Loaded as soon as this
	 * reaches one.
	 */
	private int _leLoaded;

	public LEImageCollectionDescription() {
		super();
		_layoutElementsImageDesc = new ArrayList<LEImageDescription>();
		_startIndex = 0;
		// "0" parses to SLIDESHOW_EFFECT_NONE, so a new collection is not automatic until an
		// effect is set.
		_slideshowEffect = "0";
		_isShowCaption = true;
		
		_leLoaded = 0;
	}

	/**
	 * @return true if the image description take full screen
	 */
	public boolean isFullScreen() {
		return _isFullScreen;
	}

	/**
	 * @param isFullScreen
	 *            set if thel image description is on fullscreen mode
	 */
	public void setFullScreen(boolean isFullScreen) {
		this._isFullScreen = isFullScreen;
	}

	/**
	 * @return the background color of the image collection
	 */
	@Override
	public int getBackgroundColor() {
		return _backgroundColor;
	}

	/**
	 * @param backgroundColor
	 *            the background color to use for the collection
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this._backgroundColor = backgroundColor;
	}

	/**
	 * @return the cell background color of the image collection
	 */
	public int getCellBackgroundColor() {
		return _cellBackgroundColor;
	}

	/**
	 * @param cellBackgroundColor
	 *            the cell background color to use for the collection
	 */
	public void setCellBackgroundColor(int cellBackgroundColor) {
		this._cellBackgroundColor = cellBackgroundColor;
	}

	/**
	 * @return true if it must use background in the layout xml
	 */
	@Deprecated
	public boolean isUseBackgroundInLayout() {
		return _isUseBackgroundInLayout;
	}

	/**
	 * @param isUseBackgroundInLayout
	 *            set that the view need to use the background color defined in
	 *            the layout xml
	 */
	@Deprecated
	public void setUseBackgroundInLayout(boolean isUseBackgroundInLayout) {
		this._isUseBackgroundInLayout = isUseBackgroundInLayout;
	}

	/**
	 * @return true if it must show the page control
	 */
	public boolean isShowPageControl() {
		return _isShowPageControl;
	}

	/**
	 * @param isShowPageControl
	 *            set that the page control must be show or not
	 */
	public void setShowPageControl(boolean isShowPageControl) {
		this._isShowPageControl = isShowPageControl;
	}

	/**
	 * @return true if it must show the page control in fullscreen
	 */
	public boolean isShowPageControlFullScreen() {
		return _isShowPageControlFullScreen;
	}

	/**
	 * @param isShowPageControlFullScreen
	 *            set that the page control must be show in fullscreen or not
	 */
	public void setShowPageControlFullScreen(boolean isShowPageControlFullScreen) {
		this._isShowPageControlFullScreen = isShowPageControlFullScreen;
	}

	/**
	 * @return true if the view can be scrolled
	 */
	public boolean isCanScroll() {
		return _isCanScroll;
	}

	/**
	 * @param isCanScroll
	 *            set that the view can be scrolled
	 */
	public void setCanScroll(boolean isCanScroll) {
		this._isCanScroll = isCanScroll;
	}

	/**
	 * @return true if the view can be scrolled in fullscreen
	 */
	public boolean isCanScrollFullScreen() {
		return _isCanScrollFullScreen;
	}

	/**
	 * @param isCanScrollFullScreen
	 *            set that the view can be scrolled in fullscreen
	 */
	public void setCanScrollFullScreen(boolean isCanScrollFullScreen) {
		this._isCanScrollFullScreen = isCanScrollFullScreen;
	}

	/**
	 * @return true if it must show the caption
	 */
	public boolean isShowCaption() {
		return _isShowCaption;
	}

	/**
	 * @param isShowCaption
	 *            set if the caption must be show or not
	 */
	public void setShowCaption(boolean isShowCaption) {
		this._isShowCaption = isShowCaption;
	}

	/**
	 * True when at least one image has a non-empty caption, independent of the isShowCaption flag.
	 */
	public boolean hasCaptionShowed() {
		boolean isShowCaption = false;
		for (LEImageDescription imageDesc : _layoutElementsImageDesc) {
			isShowCaption |= imageDesc.getCaption() != null && !imageDesc.getCaption().contentEquals("");
		}
		return isShowCaption;
	}

	/**
	 * @return true if we must show the caption in fullscreen
	 */
	public boolean isShowCaptionFullScreen() {
		return _isShowCaptionFullScreen;
	}

	/**
	 * @param isShowCaptionFullScreen
	 *            set if the caption need to be shown in fullscreen
	 */
	public void setShowCaptionFullScreen(boolean isShowCaptionFullScreen) {
		this._isShowCaptionFullScreen = isShowCaptionFullScreen;
	}

	/**
	 * @return the startIndex of the image collection
	 */
	public int getStartIndex() {
		return _startIndex;
	}

	/**
	 * @param startIndex
	 *            set the start index of the image collection
	 */
	public void setStartIndex(int startIndex) {
		this._startIndex = startIndex;
	}

	/**
	 * @return the layoutElements linked with the description
	 */
	public List<LEImageDescription> getLayoutElementsImageDescription() {
		return _layoutElementsImageDesc;
	}

	/**
	 * Add an image description to the collection
	 * 
	 * @param e
	 *            the image description to add
	 */
	public void addLayoutElementImageDescription(LEImageDescription e) {
		// Images must be added through this method rather than the returned list, otherwise their
		// load state and memory are not tracked by the collection.
		this._layoutElementsImageDesc.add(e);

		e.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Status.LoadState newState = (Status.LoadState) evt.getNewValue();
				Status.LoadState oldState = (Status.LoadState) evt.getOldValue();
				// One loaded child is enough to mark the whole collection Loaded. Leaving the
				// Loaded state decrements the count, and dropping below one switches back to
				// Loading. A change that neither starts from nor reaches Loaded leaves the
				// count unchanged.
				if (newState == Status.LoadState.Loaded) {
					_leLoaded++;
					if (_leLoaded >= 1) {
						getStatus().setState(Status.LoadState.Loaded);
					}
				} else if (oldState == Status.LoadState.Loaded) {
					_leLoaded--;
					if (_leLoaded < 1) {
						getStatus().setState(Status.LoadState.Loading);
					}
				}
			}
		});
		
		e.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.MEMORY.toString(), new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Long newMemorySize = (Long) evt.getNewValue();
				Long oldMemorySize = (Long) evt.getOldValue();
				long memorySize = getStatus().getMemorySize();
				// A positive old size is removed from the total and a positive new size is
				// added. A change from 100 to 150 therefore adds 50.
				if (oldMemorySize != null && oldMemorySize > 0) {
					memorySize -= oldMemorySize;
				}
				if (newMemorySize > 0) {
					memorySize += newMemorySize;
				}
				getStatus().setMemorySize(memorySize);
			}
		});
	}

	@Override
	public Object clone() {
		// The clone gets its own list holding the same image description objects. The listeners
		// registered on those images still update the original collection, not the clone.
		LEImageCollectionDescription elem = (LEImageCollectionDescription) super.clone();

		if (this._layoutElementsImageDesc != null) {
			elem._layoutElementsImageDesc = new ArrayList<LEImageDescription>(this._layoutElementsImageDesc);
		}

		return elem;
	}

	/**
	 * @return the duration of the transition of the slideshow in second
	 */
	public float getSlideshowTransitionDuration() {
		return _slideshowTransitionDuration;
	}
	
	/**
	 * @return the duration of the transition of the slideshow in milisecond
	 */
	public long getSlideshowTransitionMsDuration() {
		// Seconds are converted to milliseconds and truncated, e.g. 1.5 gives 1500 and 0.0004
		// gives 0.
		return (long) (_slideshowTransitionDuration * 1000);
	}

	/**
	 * @param slideshowTransitionDuration
	 *            the duration of the transition of the slideshow in second
	 */
	public void setSlideshowTransitionDuration(float slideshowTransitionDuration) {
		this._slideshowTransitionDuration = slideshowTransitionDuration;
	}

	/**
	 * @return the duration of the current image of the slideshow in second
	 */
	public float getSlideshowImageDuration() {
		return _slideshowImageDuration;
	}
	
	/**
	 * @return the duration of the current image of the slideshow in milliSecond
	 */
	public long getSlideshowImageMsDuration() {
		return (long) (_slideshowImageDuration * 1000);
	}

	/**
	 * @param slideshowImageDuration
	 *            the duration of the current image of the slideshow in second
	 */
	public void setSlideshowImageDuration(float slideshowImageDuration) {
		this._slideshowImageDuration = slideshowImageDuration;
	}

	/**
	 * @return the mode of the slideshow
	 */
	public int getSlideshowEffect() {
		// A numeric string is returned as is. Otherwise the name is searched, with "fade" checked
		// after "swipe" so a string containing both yields FADE. Any other text gives 0. A null
		// effect string throws a NullPointerException from the contains call.
		int value = 0;
		try {
			value = Integer.parseInt(_slideshowEffect);
		} catch (NumberFormatException e) {
			if (_slideshowEffect.contains("swipe")) {
				value = SLIDESHOW_EFFET_SWYPE;
			}
			if (_slideshowEffect.contains("fade")) {
				value = SLIDESHOW_EFFECT_FADE;
			}
		}
		return value;
	}

	/**
	 * Any effect other than 0, including an unknown numeric code, counts as automatic.
	 */
	public boolean isSlideshowAutomatic() {
		return getSlideshowEffect() != SLIDESHOW_EFFECT_NONE;
	}

	/**
	 * @param slideshowEffect
	 *            the mode to use for the slideshow
	 */
	public void setSlideshowEffect(String slideshowEffect) {
		this._slideshowEffect = slideshowEffect;
	}

	public float getKenBurnsAmplitude() {
		return _kenBurnsAmplitude;
	}

	public void setKenBurnsAmplitude(float kenBurnsAmplitude) {
		this._kenBurnsAmplitude = kenBurnsAmplitude;
	}

	public float getKenBurnsDelay() {
		return _kenBurnsDelay;
	}

	public void setKenBurnsDelay(float kenBurnsDelay) {
		this._kenBurnsDelay = kenBurnsDelay;
	}

	public float getKenBurnsDuration() {
		return _kenBurnsDuration;
	}

	public void setKenBurnsDuration(float kenBurnsDuration) {
		this._kenBurnsDuration = kenBurnsDuration;
	}

	public String getKenBurnsMode() {
		return _kenBurnsMode;
	}

	public void setKenBurnsMode(String kenBurnsMode) {
		this._kenBurnsMode = kenBurnsMode;
	}
}
