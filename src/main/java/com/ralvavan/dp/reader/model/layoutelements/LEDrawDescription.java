package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Description of a drawing element: colour channel, default colour, scroll and shake-erase flags,
 * the active tool, an optional brush and an ordered list of overlays.
 */
public class LEDrawDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1880198346957005728L;

	/** The selected color chanel for the La_ne_Draw description. */
	private int _colorChannel;

	private int _defaultColor;

	/** Is the element scrollable on the screen ? */
	private boolean _canScroll;

	/** Is the element erased when the device is shaken ? */
	private boolean _eraseWhenShaked;

	private Tool _tool;

	private Brush _brush;

	private List<Overlay> _overlays = new ArrayList<Overlay>();

	public enum Tool {
		BRUSH(0), FILL(1), ERASER(2);

		private int _value;

		Tool(int rawValue) {
			_value = rawValue;
		}

		public int getRawValue() {
			return _value;
		}

		/**
		 * Decodes the tool value of the draw tag: 1 is a <b>fill</b> tool,
		 * 2 an <b>eraser</b>, any other value a <b>brush</b>.
		 * 
		 * @param xmlCode
		 *            The value of the xml attribute.
		 * @return The corresponding {@link Tool}.
		 */
		public static Tool decodeTool(int xmlCode) {
			Tool result;
			// Unknown or unset codes, including 0 and negative values, map to BRUSH.
			switch (xmlCode) {
			case 1:
				result = Tool.FILL;
				break;
			case 2:
				result = Tool.ERASER;
				break;
			default:
				result = Tool.BRUSH;
			}
			return result;
		}
	}

	/**
	 * The pencil effect is decoded with Tool.decodeTool, so any value other than 1 or 2 gives a
	 * brush tool.
	 */
	public LEDrawDescription(int colorChan, boolean isCanScroll, boolean isEraseWhenShaked, int pencilEffect) {
		_colorChannel = colorChan;
		_canScroll = isCanScroll;
		_eraseWhenShaked = isEraseWhenShaked;
		_tool = Tool.decodeTool(pencilEffect);
	}

	/**
	 * Instantiate a new Drawer description with default values for all
	 * attributes
	 */
	public LEDrawDescription() {
	}

	/**
	 * Get the selected Color Channel description.
	 */
	public int getColorChannel() {
		return _colorChannel;
	}

	/**
	 * Set the selected color chanel for the La_ne_Draw description.
	 */
	public void setColorChannel(int chan) {
		this._colorChannel = chan;
	}

	/**
	 * Returns the default color.
	 */
	public int getDefaultColor() {
		return _defaultColor;
	}

	/**
	 * Sets the default color.
	 */
	public void setDefaultColor(int color) {
		this._defaultColor = color;
	}

	/**
	 * Takes an RGBA string and converts it to ARGB before parsing, because Color.parseColor reads
	 * an eight-digit hex as alpha first. On any parse failure, including a null string, the colour
	 * falls back to black instead of throwing.
	 */
	public void setDefaultColor(String rgba) {
		try {
			_defaultColor = Color.parseColor(Constants.RGBAtoARGB(rgba));
		} catch (Exception e) {
			_defaultColor = Color.parseColor("black");
			e.printStackTrace();
		}
	}

	/**
	 * Tells if the element can scroll in the page.
	 */
	public boolean isScrollable() {
		return _canScroll;
	}

	public void setScrollable(boolean val) {
		_canScroll = val;
	}

	/**
	 * Gets a boolean indicating if the drawing shall be erased when the device
	 * is shaken
	 */
	public boolean eraseWhenShaked() {
		return _eraseWhenShaked;
	}

	public void setEraseWhenShaked(boolean val) {
		_eraseWhenShaked = val;
	}

	public void setTool(Tool tool) {
		_tool = tool;
	}

	public void setTool(int rawValue) {
		_tool = Tool.decodeTool(rawValue);
	}

	public Tool getTool() {
		return _tool;
	}

	public Brush getBrush() {
		return _brush;
	}

	public void setBrush(Brush brush) {
		_brush = brush;
	}

	/**
	 * Inner (non-static) class, so each Brush is tied to an enclosing LEDrawDescription and is
	 * built as outer.new Brush().
	 */
	public class Brush implements Serializable {
		private int _size;
		private float _sizeScatter;
		private int _angle;
		private float _angleScatter;
		private int _step;
		private int _scatteringRadius;
		private float _opacity;
		private float _opacityScatter;
		private boolean _angleTracking;
		private boolean _assistance;

		private FileSource _image;

		public int getSize() {
			return _size;
		}

		public void setSize(int size) {
			this._size = size;
		}

		public float getSizeScatter() {
			return _sizeScatter;
		}

		public void setSizeScatter(float scatter) {
			this._sizeScatter = scatter;
		}

		/**
		 * The angle is stored as an int, so a fractional angle is truncated when set and comes
		 * back here widened to float.
		 */
		public float getAngle() {
			return _angle;
		}

		public void setAngle(int angle) {
			this._angle = angle;
		}

		public float getAngleScatter() {
			return _angleScatter;
		}

		public void setAngleScatter(float scatter) {
			this._angleScatter = scatter;
		}

		public int getStep() {
			return _step;
		}

		public void setStep(int step) {
			this._step = step;
		}

		public int getScatteringRadius() {
			return _scatteringRadius;
		}

		public void setScatteringRadius(int radius) {
			this._scatteringRadius = radius;
		}

		public float getOpacity() {
			return _opacity;
		}

		public void setOpacity(float opacity) {
			this._opacity = opacity;
		}

		public float getOpacityScatter() {
			return _opacityScatter;
		}

		public void setOpacityScatter(float scat) {
			this._opacityScatter = scat;
		}

		public boolean isAngleTracked() {
			return _angleTracking;
		}

		public void setAngleTracked(boolean val) {
			_angleTracking = val;
		}

		public boolean isAssisted() {
			return _assistance;
		}

		public void setAssisted(boolean val) {
			this._assistance = val;
		}

		public FileSource getImage() {
			return _image;
		}

		public void setImage(FileSource fs) {
			_image = fs;
		}
	}

	/**
	 * Inner (non-static) class like Brush; the id is fixed at construction and is the key used by
	 * getOverlay(String).
	 */
	public class Overlay implements Serializable {
		private int _alphaTolerance;
		private String _id;

		private FileSource _image;

		public Overlay(String id, int alphaTolerance) {
			this._id = id;
			this._alphaTolerance = alphaTolerance;
		}

		public String getID() {
			return _id;
		}

		public int getAlphaTolerance() {
			return _alphaTolerance;
		}

		public FileSource getImage() {
			return _image;
		}

		public void setImage(FileSource fs) {
			_image = fs;
		}
	}

	public List<Overlay> getOverlays() {
		return _overlays;
	}

	/**
	 * Copies into the existing list, so references obtained earlier from getOverlays stay valid
	 * and see the new contents. Passing the list returned by getOverlays itself empties it,
	 * because it is cleared before being copied.
	 */
	public void setOverlays(List<Overlay> overlays) {
		_overlays.clear();
		_overlays.addAll(overlays);
	}

	public void addOverlay(Overlay overlay) {
		_overlays.add(overlay);
	}

	/**
	 * Returns the first overlay whose id equals the argument, or null when none matches. An
	 * overlay with a null id throws a NullPointerException when it is reached.
	 */
	public Overlay getOverlay(String id) {
		Iterator<Overlay> i = _overlays.iterator();
		Overlay result = null;
		while (i.hasNext()) {
			Overlay overlay = i.next();
			if (overlay.getID().equals(id)) {
				result = overlay;
				break;
			}
		}
		return result;
	}

	/**
	 * Throws IndexOutOfBoundsException when the index is outside the list.
	 */
	public Overlay getOverlay(int index) {
		return _overlays.get(index);
	}
}
