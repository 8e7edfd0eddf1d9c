/*
 * Fills a sound description from the SAX events of one sound element. The opening tag's attributes
 * set autoplay, loop, delay, duration, caption, channel and the cache folder, and a nested
 * fileSource sets the media file. Events inside an action are left to the base parser. The shared
 * attribute routine is also called by the video parser, so both media types read these attributes
 * the same way.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <sound autoPlay loop autoPlayDelay duration caption channel><fileSource …/></sound>}
 * (delay and duration in milliseconds).
 */
public class LESoundParser extends LEParser<LESoundDescription> {

    public LESoundParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LESoundDescription getLayoutElementDescription() {
        return getDescription(LESoundDescription::new);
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
        // Depth 1 is the sound element itself, already counted by the base startElement; any
        // deeper tag other than fileSource is ignored.
        if (getDepth() == 1) {
            parseMediaAttributes(_aveDocument, _layoutElementDescription, attributes);
        } else if (localName.equalsIgnoreCase("fileSource")) {
            _layoutElementDescription.setFileSource(parserFileSource(attributes));
        }
    }

    /**
     * Attributes shared by sound and video elements.
     */
    static void parseMediaAttributes(AVEDocument document, LESoundDescription description, Attributes attributes) {
        // An absent attribute reaches Constants' parsers as null, since SAX getValue returns null
        // for it.
        description.setAutoPlay(Constants.parseBoolean(attributes.getValue("autoPlay")));
        description.setLoop(Constants.parseBoolean(attributes.getValue("loop")));
        description.setAutoPlayDelay(Constants.parseInt(attributes.getValue("autoPlayDelay")));
        description.setDuration(Constants.parseInt(attributes.getValue("duration")));
        description.setCaption(attributes.getValue("caption"));
        // -1 is the default handed to the parser for channel, unlike the other numbers, which use
        // the single-argument form.
        description.setChannel(Constants.parseInt(attributes.getValue("channel"), -1));
        // The cache folder is the hidden ".cache" folder under the document path; for example,
        // document path "/x/doc" with "/" as separator gives "/x/doc/.cache".
        description.setCacheDirPath(document.getDocumentPath() + File.separator + ".cache");
    }
}
