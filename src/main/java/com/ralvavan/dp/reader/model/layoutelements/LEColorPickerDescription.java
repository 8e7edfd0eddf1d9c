package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A palette image; the colour picked on it is sent on a colour channel to the drawing elements
 * listening to that channel.
 */
public class LEColorPickerDescription extends LayoutElementDescription {

    /**
     * Fixed so that serialized descriptions keep reading back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private FileSource _image;
    /**
     * Zero until set; only elements listening on the same channel number receive the picked
     * colour.
     */
    private int _colorChannel;

    public FileSource getImage() {
        return _image;
    }

    public void setImage(FileSource image) {
        _image = image;
    }

    public int getColorChannel() {
        return _colorChannel;
    }

    public void setColorChannel(int colorChannel) {
        _colorChannel = colorChannel;
    }
}
