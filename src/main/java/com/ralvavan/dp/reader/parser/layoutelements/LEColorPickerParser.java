/*
 * Parses a color-picker element: the root's colorChannel attribute and the palette image from its
 * fileSource child.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <colorPicker colorChannel="int"><fileSource …/></colorPicker>} (the palette
 * image).
 */
public class LEColorPickerParser extends LEParser<LEColorPickerDescription> {

    public LEColorPickerParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEColorPickerDescription getLayoutElementDescription() {
        return getDescription(LEColorPickerDescription::new);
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
        // Root attribute read here; events inside an action were already returned above.
        if (getDepth() == 1) {
            _layoutElementDescription.setColorChannel(Constants.parseInt(attributes.getValue("colorChannel")));
        } else if (localName.equalsIgnoreCase("fileSource")) {
            _layoutElementDescription.setImage(parserFileSource(attributes));
        }
    }
}
