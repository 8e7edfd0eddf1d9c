/*
 * Parses an image collection: the root's attributes set the display, scrolling, caption, slideshow
 * and pan-zoom options. Each image child is handed to a fresh LEImageParser, which receives every
 * event until it reports done; its description is then appended and delegation stops. Actions
 * outside an image are left to the base LEParser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <imageCollection …options…><image …/>…</imageCollection>} (slideshow / diaporama).
 */
public class LEImageCollectionParser extends LEParser<LEImageCollectionDescription> {

    /**
     * Non-null only while an image child is open; every event goes to it during that time.
     */
    private LEImageParser _imageParser;

    public LEImageCollectionParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEImageCollectionDescription getLayoutElementDescription() {
        return getDescription(LEImageCollectionDescription::new);
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        // True while an image is being parsed.
        return _imageParser != null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Checked before the action test, so an action inside an image is parsed by the image's
        // parser.
        if (_imageParser != null) {
            _imageParser.startElement(uri, localName, qName, attributes);
        } else if (isParsingAction()) {
            return;
        } else if (getDepth() == 1) {
            LEImageCollectionDescription d = _layoutElementDescription;
            d.setFullScreen(Constants.parseBoolean(attributes.getValue("fullScreen")));
            // Missing colors fall back to transparent.
            d.setBackgroundColor(parseColor(attributes.getValue("backgroundColor"), Color.TRANSPARENT));
            d.setCellBackgroundColor(parseColor(attributes.getValue("cellBackgroundColor"), Color.TRANSPARENT));
            d.setUseBackgroundInLayout(Constants.parseBoolean(attributes.getValue("useBackgroundInLayout")));
            d.setShowPageControl(Constants.parseBoolean(attributes.getValue("showPageControl")));
            d.setShowPageControlFullScreen(Constants.parseBoolean(attributes.getValue("showPageControlFullScreen")));
            // Scrolling falls back to true when the attribute is missing, unlike the other flags
            // here.
            d.setCanScroll(Constants.parseBoolean(attributes.getValue("canScroll"), true));
            d.setCanScrollFullScreen(Constants.parseBoolean(attributes.getValue("canScrollFullScreen"), true));
            d.setShowCaption(Constants.parseBoolean(attributes.getValue("showCaption")));
            d.setShowCaptionFullScreen(Constants.parseBoolean(attributes.getValue("showCaptionFullScreen")));
            d.setStartIndex(Constants.parseInt(attributes.getValue("startIndex")));
            if (attributes.getValue("slideshowEffect") != null) {
                // Without it the description keeps its "0" (no slideshow); null would throw.
                d.setSlideshowEffect(attributes.getValue("slideshowEffect"));
            }
            d.setSlideshowTransitionDuration(Constants.parseFloat(attributes.getValue("slideshowTransitionDuration")));
            d.setSlideshowImageDuration(Constants.parseFloat(attributes.getValue("slideshowImageDuration")));
            d.setKenBurnsDelay(Constants.parseFloat(attributes.getValue("kenBurnsDelay")));
            d.setKenBurnsDuration(Constants.parseFloat(attributes.getValue("kenBurnsDuration")));
            d.setKenBurnsAmplitude(Constants.parseFloat(attributes.getValue("kenBurnsAmplitude")));
            d.setKenBurnsMode(attributes.getValue("kenBurnsMode"));
        } else if (localName.equalsIgnoreCase("image")) {
            // A new parser per image; it receives the image's own start tag as its first event.
            _imageParser = new LEImageParser(_aveDocument);
            _imageParser.setParentParser(this);
            _imageParser.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The base parser handles the end event first.
        super.endElement(uri, localName, qName);

        if (_imageParser != null) {
            _imageParser.endElement(uri, localName, qName);
            // The image parser is done after the image's closing tag; its description is added and
            // the field cleared, so the next image gets a new parser.
            if (_imageParser.isDone()) {
                _layoutElementDescription.addLayoutElementImageDescription(_imageParser.getLayoutElementDescription());
                _imageParser = null;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text is passed on to the open image, which collects caption text.
        super.characters(ch, start, length);
        if (_imageParser != null) {
            _imageParser.characters(ch, start, length);
        }
    }
}
