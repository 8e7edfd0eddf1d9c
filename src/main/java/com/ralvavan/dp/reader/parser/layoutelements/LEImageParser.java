/*
 * Parses one image element into an LEImageDescription, either on its own or as a child parser
 * driven by LEImageCollectionParser. The root's attributes set the file, caption, display name,
 * gallery scale and display flags, and every attribute is also copied as a property. A fileSource
 * child sets the source. A caption child collects its text between the start tag and the end tag.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses an {@code <image …>} element: file, caption, gallery data and display options. Every
 * attribute is also kept as a property of the description (the gallery sorts on them).
 */
public class LEImageParser extends LEParser<LEImageDescription> {

    /**
     * Non-null only between a caption start tag and its end tag; collects the caption text.
     */
    private StringBuilder _caption;

    public LEImageParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEImageDescription getLayoutElementDescription() {
        return getDescription(LEImageDescription::new);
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

        if (getDepth() == 1 && localName.equalsIgnoreCase("image")) {
            // Every attribute is copied; the local name falls back to the qualified name when the
            // parser does not fill it.
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getLocalName(i);
                if (name == null || name.length() == 0) {
                    name = attributes.getQName(i);
                }
                _layoutElementDescription.setProperty(name, attributes.getValue(i));
            }

            String fileName = attributes.getValue("fileName");
            if (fileName != null) {
                // The file name is resolved against the document's path.
                _layoutElementDescription.setFileName(_aveDocument.getDocumentPath(), fileName);
            }
            // A caption child, applied at its end tag, overrides this attribute.
            if (attributes.getValue("caption") != null) {
                _layoutElementDescription.setCaption(attributes.getValue("caption"));
            }
            String displayName = attributes.getValue("displayName");
            // displayName falls back to fileName, and stays null when both are missing.
            _layoutElementDescription.setDisplayName(displayName != null ? displayName : fileName);
            // galleryScale falls back to 1 when missing.
            _layoutElementDescription.setGalleryScale(Constants.parseFloat(attributes.getValue("galleryScale"), 1f));
            _layoutElementDescription.setFullScreen(Constants.parseBoolean(attributes.getValue("fullScreen")));
            _layoutElementDescription.setIsButton(Constants.parseBoolean(attributes.getValue("isButton")));
            _layoutElementDescription.setPanZoom(Constants.parseBoolean(attributes.getValue("panZoom")));
            _layoutElementDescription.setTransparentInLayout(Constants.parseBoolean(attributes.getValue("transparentInLayout")));
            _layoutElementDescription.setCellBackgroundColor(parseColor(attributes.getValue("cellBackgroundColor"), Color.TRANSPARENT));
        } else if (localName.equalsIgnoreCase("fileSource")) {
            _layoutElementDescription.setFileSource(parserFileSource(attributes));
        } else if (localName.equalsIgnoreCase("caption")) {
            // Starting a new buffer here makes characters collect text until the caption closes.
            _caption = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The text is trimmed, so "  Sunset\n" becomes "Sunset"; the buffer is then cleared so
        // later text is ignored.
        if (_caption != null && localName.equalsIgnoreCase("caption")) {
            _layoutElementDescription.setCaption(_caption.toString().trim());
            _caption = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (_caption != null) {
            // Appended rather than set, because SAX can split a caption's text across several
            // characters calls.
            _caption.append(ch, start, length);
        }
    }
}
