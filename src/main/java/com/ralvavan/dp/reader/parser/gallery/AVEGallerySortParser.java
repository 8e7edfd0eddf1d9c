package com.ralvavan.dp.reader.parser.gallery;

import com.ralvavan.dp.reader.model.gallery.AVEGallerySort;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one {@code <sort name="label" sort="imageAttribute"/>} of gallery.xml: the label of a
 * sort button and the image attribute the images are sorted and grouped by. Driven by
 * AVEGalleryParser, which forwards the {@code <sort>} element itself.
 */
public class AVEGallerySortParser extends DefaultHandler {

    /**
     * Created up front, so the getter never returns null, even before any event arrives.
     */
    private AVEGallerySort _gallerySort = new AVEGallerySort();

    private int _depth = 0;

    private boolean _done = false;

    public AVEGallerySortParser() {
        super();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Only the forwarded root is read, and only when its name is sort in any case. Nested
        // elements just move the depth.
        if (_depth == 0 && localName.equalsIgnoreCase("sort")) {
            _gallerySort.setName(attributes.getValue("name"));
            String sort = attributes.getValue("sort");
            // With no sort attribute the label doubles as the image attribute: {@code <sort
            // name="author"/>} sorts by "author".
            _gallerySort.setSort(sort != null ? sort : attributes.getValue("name"));
        }
        _depth++;
        _done = false;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        _depth--;
        // Done once the root's end brings the depth back to 0.
        if (_depth <= 0) {
            _done = true;
        }
    }

    public boolean isDone() {
        return _done;
    }

    public AVEGallerySort getGallerySort() {
        return _gallerySort;
    }
}
