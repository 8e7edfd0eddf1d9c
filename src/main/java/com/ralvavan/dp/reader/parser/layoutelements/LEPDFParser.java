/*
 * Fills a PDF description from the root's attributes and a fileSource child; the base has already
 * applied the common attributes and taken over any action children before this class reads the
 * page settings.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <pdf pageIndex backgroundColor tileOnlyWhenScaled srcX srcY srcWidth srcHeight>
 * <fileSource …/></pdf>}: a region (relative, 0..1, whole page by default) of a PDF page.
 */
public class LEPDFParser extends LEParser<LEPDFDescription> {

    public LEPDFParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEPDFDescription getLayoutElementDescription() {
        return getDescription(LEPDFDescription::new);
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
        // Runs on the root only, after the base's parseCommonAttributes.
        if (getDepth() == 1) {
            _layoutElementDescription.setPageIndex(Constants.parseInt(attributes.getValue("pageIndex")));
            // Always set after the common attributes, so with no backgroundColor attribute the
            // result is Color.WHITE rather than the base's transparent.
            _layoutElementDescription.setBackgroundColor(parseColor(attributes.getValue("backgroundColor"), Color.WHITE));
            _layoutElementDescription.setTileOnlyWhenScaledEnabled(Constants.parseBoolean(attributes.getValue("tileOnlyWhenScaled")));
            // Missing coordinates default to 0, 0, 1, 1, so a bare pdf element shows the whole
            // page, and srcWidth="0.5" alone gives its left half.
            _layoutElementDescription.setSrcRect(new Constants.Rect(Constants.parseFloat(attributes.getValue("srcX"), 0f),
                    Constants.parseFloat(attributes.getValue("srcY"), 0f), Constants.parseFloat(attributes.getValue("srcWidth"), 1f),
                    Constants.parseFloat(attributes.getValue("srcHeight"), 1f)));
        } else if (localName.equalsIgnoreCase("fileSource")) {
            // Matched at any depth below the root; a second fileSource replaces the first.
            _layoutElementDescription.setFileSource(parserFileSource(attributes));
        }
    }
}
