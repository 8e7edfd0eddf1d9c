/*
 * Fills a video description from SAX events. It reuses the sound parser's attribute routine for
 * the media attributes both types share and adds the full-screen and controls flags. A nested
 * fileSource sets the video file. LEVideoDescription is passed where a sound description is
 * expected, so it has to be a subtype of it.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <video …sound attributes… fullScreenAllowed showControls><fileSource …/></video>}.
 */
public class LEVideoParser extends LEParser<LEVideoDescription> {

    public LEVideoParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEVideoDescription getLayoutElementDescription() {
        return getDescription(LEVideoDescription::new);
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
            LESoundParser.parseMediaAttributes(_aveDocument, _layoutElementDescription, attributes);
            // Both flags fall back to true when the attribute is absent.
            _layoutElementDescription.setFullScreenAllowed(Constants.parseBoolean(attributes.getValue("fullScreenAllowed"), true));
            _layoutElementDescription.setControlsShowed(Constants.parseBoolean(attributes.getValue("showControls"), true));
        } else if (localName.equalsIgnoreCase("fileSource")) {
            // Any fileSource below the root and outside actions sets the file, and the last one
            // wins.
            _layoutElementDescription.setFileSource(parserFileSource(attributes));
        }
    }
}
