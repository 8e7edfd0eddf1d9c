/*
 * Maps an element name, trimmed and compared without regard to case, to a newly built parser. Each
 * call returns a new instance, so parser state is not shared between elements, and null means the
 * name has no parser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Picks the child parser for a layout element by its XML element name (case ignored).
 */
public final class LEParserFactory {

    /**
     * Only static methods; no instances are made.
     */
    private LEParserFactory() {
    }

    /**
     * @return a new parser for that element name, or null for an unknown name
     */
    public static LEParser<? extends LayoutElementDescription> getLayoutElementParser(AVEDocument aveDocument, String elementName) {
        // A null name yields null, the same as an unknown one.
        if (elementName == null) {
            return null;
        }
        // Trimming lets " image " match; spaces inside the name are not removed.
        String name = elementName.trim();

        if (name.equalsIgnoreCase("actions")) {
            // The scene actions parser may call back into this factory to pick a parser for its
            // first child element.
            return new LESceneActionsParser(aveDocument);
        } else if (name.equalsIgnoreCase("marker")) {
            return new LEMarkerParser(aveDocument);
        } else if (name.equalsIgnoreCase("image")) {
            return new LEImageParser(aveDocument);
        } else if (name.equalsIgnoreCase("draw")) {
            return new LEDrawParser(aveDocument);
        } else if (name.equalsIgnoreCase("webView")) {
            return new LEWebViewParser(aveDocument);
        } else if (name.equalsIgnoreCase("imageComparator")) {
            // No element shows an LEImageComparatorDescription: the comparator is read as an
            // image collection.
            return new StubLEImageComparatorParser(aveDocument);
        } else if (name.equalsIgnoreCase("map")) {
            return new LEMapParser(aveDocument);
        } else if (name.equalsIgnoreCase("toggleButton")) {
            return new LEToggleButtonParser(aveDocument);
        } else if (name.equalsIgnoreCase("sound")) {
            return new LESoundParser(aveDocument);
        } else if (name.equalsIgnoreCase("video")) {
            return new LEVideoParser(aveDocument);
        } else if (name.equalsIgnoreCase("subLayout")) {
            return new LESubLayoutParser(aveDocument);
        } else if (name.equalsIgnoreCase("physics")) {
            return new LEPhysicsLightParser(aveDocument);
        } else if (name.equalsIgnoreCase("animatedImage")) {
            return new LEAnimatedImageParser(aveDocument);
        } else if (name.equalsIgnoreCase("colorPicker")) {
            return new LEColorPickerParser(aveDocument);
        } else if (name.equalsIgnoreCase("motionComposer")) {
            // motionComposer gets its own parser, which reads the web view part through
            // LEWebViewParser.
            return new LEMotionComposerParser(aveDocument);
        } else if (name.equalsIgnoreCase("imageCollection")) {
            return new LEImageCollectionParser(aveDocument);
        } else if (name.equalsIgnoreCase("pdf")) {
            return new LEPDFParser(aveDocument);
        }
        // Callers must check for null; the scene actions parser, for one, then skips the element.
        return null;
    }
}
