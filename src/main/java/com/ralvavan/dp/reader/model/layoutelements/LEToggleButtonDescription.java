/*
 * Describes a toggle button element: images for its default and selected states, whether it reacts
 * on touch or on release, whether it is greyed while pressed, its initial selection, an optional
 * colour overlay and a channel number. The nested ColorOverlay groups a blend mode, a colour, a
 * colour channel and an overlay image. It also turns a numeric blend code into an Android
 * PorterDuff mode that depends on the running platform version.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.PorterDuff;
import android.os.Build;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEToggleButtonDescription extends LayoutElementDescription
{

    private static final long serialVersionUID = -3588330865549062521L;

    public enum LEToggleTouchType
    {
        OnRelease(0), OnTouch(1);

        private int _value;

        private LEToggleTouchType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Only the value 1 maps to OnTouch; 0 and any unknown value give OnRelease, which matches
         * the field default.
         */
        public static LEToggleTouchType getTouchType(int value)
        {
            return value == OnTouch.getValue() ? OnTouch : OnRelease;
        }
    }

    /**
     * An inner class, not a static one. It must be created from a button instance, and serializing
     * it also serializes that enclosing button.
     */
    public class ColorOverlay implements java.io.Serializable
    {
        private PorterDuff.Mode _blendMode;
        private int _color;
        private int _colorChannel;
        private FileSource _overlay;

        public PorterDuff.Mode getBlendMode()
        {
            return _blendMode;
        }

        public void setBlendMode(PorterDuff.Mode blendMode)
        {
            _blendMode = blendMode;
        }

        /**
         * Decodes a numeric blend code. From Honeycomb on, 1 gives MULTIPLY and 0 or any other
         * value gives OVERLAY. On older platforms every code gives SRC_OVER, so the same input can
         * store a different mode on different devices.
         */
        public void setBlendMode(int value)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                switch (value)
                {
                    case 1:
                        _blendMode = PorterDuff.Mode.MULTIPLY;
                        break;

                    case 0:
                    default:
                        _blendMode = PorterDuff.Mode.OVERLAY;
                        break;
                }
            }
            else
            {
                _blendMode = PorterDuff.Mode.SRC_OVER;
            }
        }

        public int getColor()
        {
            return _color;
        }

        public void setColor(int color)
        {
            _color = color;
        }

        public int getColorChannel()
        {
            return _colorChannel;
        }

        public void setColorChannel(int colorChanel)
        {
            _colorChannel = colorChanel;
        }

        public FileSource getOverlay()
        {
            return _overlay;
        }

        public void setOverlay(FileSource fileSource)
        {
            _overlay = fileSource;
        }
    }

    private FileSource _defaultImage = null;
    private FileSource _selectedImage = null;
    private LEToggleTouchType _touchType = LEToggleTouchType.OnRelease;
    /**
     * Greyed-when-pressed starts on and initial selection starts off unless set; the overlay stays
     * null until one is assigned.
     */
    private boolean _grayedWhenPressed = true;
    private boolean _isInitialySelected = false;
    private ColorOverlay _colorOverlay = null;
    /**
     * Stays -1 until setChannel assigns a channel.
     */
    private int _channel = -1;

    public FileSource getDefaultImage()
    {
        return _defaultImage;
    }

    public void setDefaultImage(FileSource defaultImage)
    {
        _defaultImage = defaultImage;
    }

    public FileSource getSelectedImage()
    {
        return _selectedImage;
    }

    public void setSelectedImage(FileSource selectedImage)
    {
        _selectedImage = selectedImage;
    }

    public LEToggleTouchType getTouchType()
    {
        return _touchType;
    }

    public void setTouchType(LEToggleTouchType touchType)
    {
        _touchType = touchType;
    }

    public boolean isGrayedWhenPressed()
    {
        return _grayedWhenPressed;
    }

    public void setGrayedWhenPressed(boolean grayedWhenPressed)
    {
        _grayedWhenPressed = grayedWhenPressed;
    }

    public void setChannel(int channel)
    {
        _channel = channel;
    }

    public int getChannel()
    {
        return _channel;
    }

    public void setInitialySelected(boolean isInitialySelected)
    {
        this._isInitialySelected = isInitialySelected;
    }

    public boolean isInitialySelected()
    {
        return _isInitialySelected;
    }

    public ColorOverlay getColorOverlay()
    {
        return _colorOverlay;
    }

    public void setColorOverlay(ColorOverlay colorOverlay)
    {
        _colorOverlay = colorOverlay;
    }
}
