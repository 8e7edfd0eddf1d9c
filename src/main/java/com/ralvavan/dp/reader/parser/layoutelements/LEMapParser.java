/*
 * Parses a map element into an LEMapDescription. The root's attributes set the map type and the
 * pan, zoom and user-location flags. startPosition, annotation and item children add data as they
 * start. _section remembers which toolBar or full-screen button element is open, so the next
 * fileSource goes to that button. Outside those elements, a fileSource sets the map's own image.
 * Events inside an action are left to the base LEParser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapImageButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapLatLng;
import com.ralvavan.dp.reader.model.layoutelements.map.MapStartPosition;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a {@code <map mapType panEnabled zoomEnabled showUserLocation>} element: a
 * {@code <fileSource>} (image shown when no map is available), {@code <startPosition>},
 * {@code <annotation>}s, a {@code <toolBar>} with {@code <item type/>}s and the full-screen
 * buttons (format in formats.md).
 */
public class LEMapParser extends LEParser<LEMapDescription> {

    /** The element whose {@code <fileSource>} comes next (toolBar, fullScreenButton, …). */
    private String _section;

    public LEMapParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEMapDescription getLayoutElementDescription() {
        return getDescription(LEMapDescription::new);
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
        LEMapDescription map = _layoutElementDescription;
        if (getDepth() == 1) {
            map.setMapType(LEMapDescription.LEMapType.getMapType(Constants.parseInt(attributes.getValue("mapType"))));
            // Pan and zoom fall back to true when the attribute is missing.
            map.setPanEnabl(Constants.parseBoolean(attributes.getValue("panEnabled"), true));
            map.setZoomEnabl(Constants.parseBoolean(attributes.getValue("zoomEnabled"), true));
            map.setShowUserLocation(Constants.parseBoolean(attributes.getValue("showUserLocation")));
        } else if (localName.equalsIgnoreCase("startPosition")) {
            // Latitude, longitude and zoom come from the element's attributes.
            map.setStartPosition(new MapStartPosition(Constants.parseDouble(attributes.getValue("latitude")), Constants.parseDouble(attributes.getValue("longitude")),
                    Constants.parseFloat(attributes.getValue("zoom"))));
        } else if (localName.equalsIgnoreCase("annotation")) {
            MapAnnotationDescription annotation = new MapAnnotationDescription();
            annotation.setLatLng(new MapLatLng(Constants.parseDouble(attributes.getValue("latitude")), Constants.parseDouble(attributes.getValue("longitude"))));
            annotation.setTitle(attributes.getValue("title"));
            annotation.setSubTitle(attributes.getValue("subTitle"));
            annotation.setCallOutShowed(Constants.parseBoolean(attributes.getValue("callOutShowed"), true));
            annotation.setPinColor(MapAnnotationDescription.MapPinColor.getPinColor(Constants.parseInt(attributes.getValue("pinColor"))));
            // Called once for each annotation element, in document order.
            map.setAnnotations(annotation);
        } else if (localName.equalsIgnoreCase("item")) {
            // Each item's numeric type is mapped with getMapItem and passed to setToolBarItems.
            map.setToolBarItems(LEMapDescription.LEMapItems.getMapItem(Constants.parseInt(attributes.getValue("type"))));
        } else if (localName.equalsIgnoreCase("toolBar") || localName.equalsIgnoreCase("fullScreenButton")
                || localName.equalsIgnoreCase("quitFullScreenButton")) {
            // Only one section is tracked at a time; a section opened inside another replaces it.
            _section = localName;
        } else if (localName.equalsIgnoreCase("fileSource")) {
            // With no open section, the fileSource is the map's own image.
            if (_section == null) {
                map.setFileSource(parserFileSource(attributes));
            } else if (_section.equalsIgnoreCase("toolBar")) {
                map.setToolBarImageButton(new MapImageButtonDescription(parserFileSource(attributes)));
            } else if (_section.equalsIgnoreCase("fullScreenButton")) {
                map.setImageButtonFullScreen(new MapImageButtonDescription(parserFileSource(attributes)));
            } else {
                map.setImageButtonQuitFullScreen(new MapImageButtonDescription(parserFileSource(attributes)));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The section is cleared on its own closing tag, matched ignoring case, so later
        // fileSources go to the map again.
        if (_section != null && localName.equalsIgnoreCase(_section)) {
            _section = null;
        }
    }
}
