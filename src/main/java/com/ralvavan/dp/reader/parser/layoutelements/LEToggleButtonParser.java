/*
 * Fills a toggle button description from SAX events. The root tag sets the touch type, graying on
 * press, initial selection and channel. The defaultImage, selectedImage and colorOverlay tags mark
 * which image the next fileSource belongs to. The overlay is built while its tag is open and
 * attached to the description at its end tag. startElement and endElement share the current
 * section and overlay, so a fileSource outside any section is ignored.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <toggleButton touchType grayedWhenPressed selected channel>} with
 * {@code <defaultImage>}, {@code <selectedImage>} (each holding a {@code <fileSource>}) and an
 * optional {@code <colorOverlay color colorChannel blendMode><fileSource/></colorOverlay>}.
 */
public class LEToggleButtonParser extends LEParser<LEToggleButtonDescription> {

    /** The element whose {@code <fileSource>} comes next. */
    private String _imageSection;

    /**
     * Overlay under construction, set between the colorOverlay start and end tags and then handed
     * to the description.
     */
    private LEToggleButtonDescription.ColorOverlay _colorOverlay;

    public LEToggleButtonParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEToggleButtonDescription getLayoutElementDescription() {
        return getDescription(LEToggleButtonDescription::new);
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (isParsingAction()) {
            return;
        }
        if (getDepth() == 1) {
            _layoutElementDescription.setTouchType(LEToggleButtonDescription.LEToggleTouchType.getTouchType(Constants.parseInt(attributes
                    .getValue("touchType"))));
            // The explicit defaults are graying on for grayedWhenPressed and -1 for channel.
            _layoutElementDescription.setGrayedWhenPressed(Constants.parseBoolean(attributes.getValue("grayedWhenPressed"), true));
            _layoutElementDescription.setInitialySelected(Constants.parseBoolean(attributes.getValue("selected")));
            _layoutElementDescription.setChannel(Constants.parseInt(attributes.getValue("channel"), -1));
        } else if (localName.equalsIgnoreCase("defaultImage") || localName.equalsIgnoreCase("selectedImage")) {
            _imageSection = localName;
        } else if (localName.equalsIgnoreCase("colorOverlay")) {
            // Java's outer.new syntax creates an inner-class instance tied to this description.
            _colorOverlay = _layoutElementDescription.new ColorOverlay();
            // Color.TRANSPARENT is the fallback handed to parseColor for the overlay color.
            _colorOverlay.setColor(parseColor(attributes.getValue("color"), Color.TRANSPARENT));
            _colorOverlay.setColorChannel(Constants.parseInt(attributes.getValue("colorChannel"), -1));
            _colorOverlay.setBlendMode(Constants.parseInt(attributes.getValue("blendMode")));
            // The section is set after the overlay exists, so a fileSource inside the overlay is
            // attached to it.
            _imageSection = localName;
        } else if (localName.equalsIgnoreCase("fileSource") && _imageSection != null) {
            if (_imageSection.equalsIgnoreCase("defaultImage")) {
                _layoutElementDescription.setDefaultImage(parserFileSource(attributes));
            } else if (_imageSection.equalsIgnoreCase("selectedImage")) {
                _layoutElementDescription.setSelectedImage(parserFileSource(attributes));
            } else if (_colorOverlay != null) {
                _colorOverlay.setOverlay(parserFileSource(attributes));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // At the overlay's end, both fields reset, so a later stray fileSource isn't taken for the
        // overlay.
        if (localName.equalsIgnoreCase("colorOverlay") && _colorOverlay != null) {
            _layoutElementDescription.setColorOverlay(_colorOverlay);
            _colorOverlay = null;
            _imageSection = null;
        } else if (localName.equalsIgnoreCase("defaultImage") || localName.equalsIgnoreCase("selectedImage")) {
            _imageSection = null;
        }
    }
}
