package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a {@code <marker id name color>} element. Its actions run when the marker is reached;
 * those with {@code trigger="leave"} run when it is left. The marker is also an anchor named
 * after it.
 */
public class LEMarkerParser extends LEParser<LEMarkerDescription> {

    /**
     * Built on the first getAnchor call and reused afterwards.
     */
    private Anchor _anchor;

    /** True while the action being parsed has trigger="leave". */
    private boolean _leaveAction = false;

    public LEMarkerParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEMarkerDescription getLayoutElementDescription() {
        return getDescription(LEMarkerDescription::new);
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    /**
     * @return the anchor of the marker (named after the marker, or its id when it has no name)
     */
    public Anchor getAnchor() {
        if (_anchor == null) {
            LEMarkerDescription marker = getLayoutElementDescription();
            String name = marker.getMarkerName() != null ? marker.getMarkerName() : marker.getID();
            _anchor = new Anchor(name);
            _anchor.setAnchorType(Anchor.AnchorType.Marker);
            _anchor.setLayoutElementID(marker.getID());
        }
        return _anchor;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // super.startElement has already counted this element, so depth 1 is the marker root and
        // depth 2 a direct child.
        if (getDepth() == 1 && localName.equalsIgnoreCase("marker")) {
            String name = attributes.getValue("name");
            // Falls back to the id, so a marker without a name still has a name to anchor by.
            _layoutElementDescription.setMarkerName(name != null ? name : _layoutElementDescription.getID());
            _layoutElementDescription.setColor(parseColor(attributes.getValue("color"), Color.TRANSPARENT));
        } else if (getDepth() == 2 && localName.equalsIgnoreCase("action")) {
            // Set at the start of each direct action; the action is handed over at its end tag,
            // while this flag still describes it.
            _leaveAction = "leave".equalsIgnoreCase(attributes.getValue("trigger"));
        }
    }

    @Override
    protected void onAveActionParsed(AveActionDescription action) {
        // Leave actions are kept apart and never reach the regular action list.
        if (_leaveAction) {
            _layoutElementDescription.addOnLeaveMarkerAction(action);
        } else {
            super.onAveActionParsed(action);
        }
    }

}
