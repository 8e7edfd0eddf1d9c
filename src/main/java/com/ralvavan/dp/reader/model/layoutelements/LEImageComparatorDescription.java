/*
 * Holds the settings of a before/after image comparison element: fullscreen and label flags, two
 * caption strings and two lists of image descriptions. The lists start empty; the setters replace
 * a list by reference, and the add methods append to whichever list is current at the time.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

public class LEImageComparatorDescription extends LayoutElementDescription {
	private static final long serialVersionUID = -6092942476888014845L;

	private boolean _isFullScreen = false;
	private boolean _isLabelShown = false;
	/**
	 * Captions default to empty strings, not null.
	 */
	private String _beforeText = "";
	private String _afterText = "";

	private List<LEImageDescription> _beforeImages;
	private List<LEImageDescription> _afterImages;

	public LEImageComparatorDescription() {
		super();

		_beforeImages = new ArrayList<LEImageDescription>();
		_afterImages = new ArrayList<LEImageDescription>();
	}

	public boolean isFullScreen() {
		return _isFullScreen;
	}

	public void setFullScreen(boolean isFullScreen) {
		this._isFullScreen = isFullScreen;
	}

	public boolean isLabelShown() {
		return _isLabelShown;
	}

	public void setLabelShown(boolean isLabelShown) {
		this._isLabelShown = isLabelShown;
	}

	public String getBeforeText() {
		return _beforeText;
	}

	public void setBeforeText(String beforeText) {
		this._beforeText = beforeText;
	}

	public String getAfterText() {
		return _afterText;
	}

	public void setAfterText(String afterText) {
		this._afterText = afterText;
	}

	public List<LEImageDescription> getBeforeImages() {
		return _beforeImages;
	}

	/**
	 * The given list is stored itself, so later addBeforeImage calls also change the caller's
	 * list.
	 */
	public void setBeforeImages(List<LEImageDescription> beforeImages) {
		this._beforeImages = beforeImages;
	}

	public void addBeforeImage(LEImageDescription beforeImage) {
		// After setBeforeImages(null), the image is dropped without any error.
		if (_beforeImages != null) {
			_beforeImages.add(beforeImage);
		}
	}

	public List<LEImageDescription> getAfterImages() {
		return _afterImages;
	}

	public void setAfterImages(List<LEImageDescription> afterImages) {
		this._afterImages = afterImages;
	}

	public void addAfterImage(LEImageDescription afterImage) {
		// After setAfterImages(null), the image is dropped without any error.
		if (_afterImages != null) {
			_afterImages.add(afterImage);
		}
	}
}
