/*
 * Extends web view parsing to a motion composer. The root's fade flag is stored, and each action
 * the base parses is routed to the open composition list, else to the willAppear list, else to the
 * element's own actions. Both event handlers call super first, so the depth is already updated and
 * an action child already belongs to the action parser; that is why they return early while
 * isParsingAction() is true.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <motionComposer fade="bool">}: a {@code <webView …>} child (read by
 * LEWebViewParser) holding the composition, {@code <composition id>} lists of actions the
 * composition can call, and {@code <willAppear>} actions run before it shows.
 */
public class LEMotionComposerParser extends LEWebViewParser {

    private String _compositionId;

    private List<AveActionDescription> _compositionActions;

    private boolean _parsingWillAppear = false;

    public LEMotionComposerParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEWebViewDescription getLayoutElementDescription() {
        // Replaces the web view factory so the description is an LEMotionComposerDescription; the
        // casts below depend on it.
        return getDescription(LEMotionComposerDescription::new);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (isParsingAction()) {
            return;
        }
        // Depth 1 is the root here because super.startElement has already counted it.
        if (getDepth() == 1) {
            ((LEMotionComposerDescription) _layoutElementDescription).setFade(Constants.parseBoolean(attributes.getValue("fade")));
        } else if (localName.equalsIgnoreCase("composition")) {
            _compositionId = attributes.getValue("id");
            // A fresh list opens a composition, and until its closing tag every parsed action goes
            // into it, since the composition check in onAveActionParsed comes before willAppear.
            _compositionActions = new ArrayList<AveActionDescription>();
        } else if (localName.equalsIgnoreCase("willAppear")) {
            _parsingWillAppear = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (isParsingAction()) {
            return;
        }
        // The null check skips a closing composition tag whose list was never opened; clearing
        // both fields afterwards sends later actions back to the other targets.
        if (localName.equalsIgnoreCase("composition") && _compositionActions != null) {
            ((LEMotionComposerDescription) _layoutElementDescription).addCompositionList(_compositionId, _compositionActions);
            _compositionActions = null;
            _compositionId = null;
        } else if (localName.equalsIgnoreCase("willAppear")) {
            _parsingWillAppear = false;
        }
    }

    @Override
    protected void onAveActionParsed(AveActionDescription action) {
        if (_compositionActions != null) {
            _compositionActions.add(action);
        } else if (_parsingWillAppear) {
            ((LEMotionComposerDescription) _layoutElementDescription).addWillAppearAction(action);
        } else {
            super.onAveActionParsed(action);
        }
    }
}
