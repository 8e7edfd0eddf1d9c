package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Map layout elemnt description
 *
 */
public class LEMapDescription extends LayoutElementDescription {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Type of map.
	 */
	private LEMapType _mapType;

	/**
	 * Map pan's state.
	 */
	private boolean _isPanEnabled;

	/**
	 * Map zoom's state.
	 */
	private boolean _isZoomEnabled;

	/**
	 * If is set true, the User location is showed on the map.
	 */
	private boolean _isUserLocationShowed;

	/**
	 * Source file of the map; only the first one set is kept.
	 */
	private FileSource _fileSource;

	/**
	 * The map start position.
	 */
	private MapStartPosition _startPosition;

	/**
	 * Describes the toolbar image button
	 */
	private MapImageButtonDescription _toolBarImageButton;

	/**
	 * Describes the toolbar items
	 */
	private List<LEMapItems> _toolBarItems = new ArrayList<LEMapItems>();

	/**
	 * Describes the image button to go into full screen mode
	 */
	private MapImageButtonDescription _imageButtonFullScreen;

	/**
	 * Describes the image button to quite full screen mode
	 */
	private MapImageButtonDescription _imageButtonQuitFullScreen;

	/**
	 * The map annotations.
	 */
	private List<MapAnnotationDescription> _annotations = new ArrayList<MapAnnotationDescription>();

	// Getters / Setters...
	// --------------------

	/**
	 * @return the mapType
	 */
	public LEMapType getMapType() {
		return _mapType;
	}

	/**
	 * @param mapType the mapType to set
	 */
	public void setMapType(LEMapType mapType) {
		_mapType = mapType;
	}

	/**
	 * @return the isPanEnabled
	 */
	public boolean isPanEnabled() {
		return _isPanEnabled;
	}

	/**
	 * @param isPanEnabled the isPanEnabled to set
	 */
	public void setPanEnabl(boolean isPanEnabled) {
		_isPanEnabled = isPanEnabled;
	}

	/**
	 * @return the isUserLocationShowed
	 */
	public boolean isUserLocationShowed() {
		return _isUserLocationShowed;
	}

	/**
	 * @param isUserLocationShowed the isUserLocationShowed to set
	 */
	public void setShowUserLocation(boolean isUserLocationShowed) {
		_isUserLocationShowed = isUserLocationShowed;
	}

	/**
	 * @return the isZoomEnabled
	 */
	public boolean isZoomEnabled() {
		return _isZoomEnabled;
	}

	/**
	 * @param isZoomEnabled the isZoomEnabled to set
	 */
	public void setZoomEnabl(boolean isZoomEnabled) {
		_isZoomEnabled = isZoomEnabled;
	}

	/**
	 * @return the fileSource
	 */
	public FileSource getFileSource() {
		return _fileSource;
	}

	/**
	 * @param fileSource the fileSource to set, ignored if one is already set
	 */
	public void setFileSource(FileSource fileSource) {
		// Only the first call has effect: once a file source is stored, later calls are ignored,
		// including calls passing null. A null argument leaves the field unset, so a later call
		// can still set it.
		if (_fileSource == null) {
			_fileSource = fileSource;
		}
	}

	/**
	 * @return the startPosition
	 */
	public MapStartPosition getStartPosition() {
		return _startPosition;
	}

	/**
	 * @param startPosition the startPosition to set
	 */
	public void setStartPosition(MapStartPosition startPosition) {
		_startPosition = startPosition;
	}

	/**
	 * @return the annotations
	 */
	public List<MapAnnotationDescription> getAnnotations() {
		// Returns the live list, so callers that modify it change this description directly.
		return _annotations;
	}

	/**
	 * @param annotation the annotation to add
	 */
	public void setAnnotations(MapAnnotationDescription annotation) {
		// Despite its name this appends one annotation rather than replacing the list; calling it
		// twice with the same object stores it twice.
		_annotations.add(annotation);
	}

	/**
	 * @return the toolBarImageButton
	 */
	public MapImageButtonDescription getToolBarImageButton() {
		return _toolBarImageButton;
	}

	/**
	 * @param toolBarImageButton the toolBarImageButton to set
	 */
	public void setToolBarImageButton(MapImageButtonDescription toolBarImageButton) {
		_toolBarImageButton = toolBarImageButton;
	}

	/**
	 * @return the toolBarItems
	 */
	public List<LEMapItems> getToolBarItems() {
		// Returns the live list, not a copy; it starts empty and is never null.
		return _toolBarItems;
	}

	/**
	 * @param toolBarItem the toolBarItem to add
	 */
	public void setToolBarItems(LEMapItems toolBarItem) {
		// Appends a single item; duplicates are kept, so item order in the list is the order the
		// setters were called.
		_toolBarItems.add(toolBarItem);
	}

	/**
	 * @return the imageButtonFullScreen
	 */
	public MapImageButtonDescription getImageButtonFullScreen() {
		return _imageButtonFullScreen;
	}

	/**
	 * @param imageButtonFullScreen the imageButtonFullScreen to set
	 */
	public void setImageButtonFullScreen(MapImageButtonDescription imageButtonFullScreen) {
		_imageButtonFullScreen = imageButtonFullScreen;
	}

	/**
	 * @return the imageButtonQuitFullScreen
	 */
	public MapImageButtonDescription getImageButtonQuitFullScreen() {
		return _imageButtonQuitFullScreen;
	}

	/**
	 * @param imageButtonQuitFullScreen the imageButtonQuitFullScreen to set
	 */
	public void setImageButtonQuitFullScreen(MapImageButtonDescription imageButtonQuitFullScreen) {
		_imageButtonQuitFullScreen = imageButtonQuitFullScreen;
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	// //////////////////////////////////////////////////////////////////

	public LEMapDescription() {
	}

	@Override
	public String toString() {
		// Prints the user location flag under the label _isShowUserLocation, which differs from
		// the field name.
		return "LEMapDescription [_mapType=" + _mapType + ", _isPanEnabled=" + _isPanEnabled + ", _isZoomEnabled=" + _isZoomEnabled
			+ ", _isShowUserLocation=" + _isUserLocationShowed + ", _fileSource=" + _fileSource + ", _startPosition=" + _startPosition
			+ ", _toolBarImageButton=" + _toolBarImageButton + ", _toolBarItems=" + _toolBarItems + ", _imageButtonFullScreen=" + _imageButtonFullScreen
			+ ", _imageButtonQuitFullScreen=" + _imageButtonQuitFullScreen + ", _annotations=" + _annotations + "]";
	}

	/**
	 * 
	 * This enum describes the possibles map's items in the toolbar.
	 *
	 */
	public enum LEMapItems {
		/**
		 * The user location on the map is showed.
		 */
		GEOLOCALISATION(0),

		/**
		 * A button to come back to the origin of the map is showed.
		 */
		GO_TO_ORIGIN(1),

		/**
		 * The map is showed on the default map (type Standard)
		 */
		STANDARD(2),

		/**
		 * The map is showed in the satellite mode.
		 */
		SATELLITE(3),

		/**
		 * The map is showed in the hybrid mode.
		 */
		HYBRID(4),

		/**
		 * The map is showed in the terrain mode.
		 */
		TERRAIN(5);

		private int _value;

		/**
		 * The stored number is the value used by getMapItem, so changing one requires changing the
		 * other.
		 */
		private LEMapItems(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		/**
		 * Gets the items map from an int value; unknown values give TERRAIN.
		 */
		public static LEMapItems getMapItem(int value) {
			// Values match the constructor arguments 0 to 5. Anything outside 0 to 4, including
			// negatives and 5, falls through to TERRAIN, so getMapItem(getValue()) returns the
			// same constant for every item.
			if (value == 0) {
				return GEOLOCALISATION;
			}
			else if (value == 1) {
				return GO_TO_ORIGIN;
			}
			else if (value == 2) {
				return STANDARD;
			}
			else if (value == 3) {
				return SATELLITE;
			}
			else if (value == 4) {
				return HYBRID;
			}
			else {
				return TERRAIN;
			}
		}
	}

	/**
	 * This enum describes the possibles map's type.
	 * 
	 *
	 */
	public enum LEMapType {
		/**
		 * The map is showed on the default map.
		 */
		STANDARD(2),

		/**
		 * The map is showed in the satellite mode.
		 */
		SATELLITE(3),

		/**
		 * The map is showed in the hybrid mode.
		 */
		HYBRID(4),

		/**
		 * The map is showed in the terrain mode.
		 */
		TERRAIN(5);

		private int _value;

		/**
		 * These numbers start at 2, not 0, and must stay in step with getMapType.
		 */
		private LEMapType(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		/**
		 * Gets the  map from an int value; unknown values give TERRAIN.
		 */
		public static LEMapType getMapType(int value) {
			// Only 2, 3 and 4 are matched explicitly; every other int, such as 0, 1 or 99, yields
			// TERRAIN. The numbering matches the corresponding LEMapItems values, so an item value
			// of 3 maps to SATELLITE in both enums.
			if (value == 2) {
				return STANDARD;
			}
			else if (value == 3) {
				return SATELLITE;
			}
			else if (value == 4) {
				return HYBRID;
			}
			else {
				return TERRAIN;
			}
		}
	}
}
