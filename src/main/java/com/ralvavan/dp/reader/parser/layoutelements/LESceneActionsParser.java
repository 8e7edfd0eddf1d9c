/*
 * Overrides every event handler without calling the base, so it keeps its own depth, action parser
 * and finished flag and uses none of the base's root handling. The first event either consumes an
 * actions wrapper or is an ordinary child. The first top-level layout element gets a delegate
 * parser that then receives all later events, while action children instead build a transparent
 * button image that collects them.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser of the content of a scene's {@code <actions>} container. The parent forwards the
 * children (usually without the {@code <actions>} tag itself) and the closing
 * {@code </actions>}.
 *
 * The first child decides: a layout element (image, webView, …) is parsed by its own parser and
 * becomes the scene's element; {@code <action>} children make the scene a transparent button
 * that runs them on a tap.
 */
public class LESceneActionsParser extends LEParser<LayoutElementDescription> {

    private LEParser<? extends LayoutElementDescription> _delegate;

    private LEImageDescription _button;

    private AveActionParser _actionParser;

    /**
     * Counts open elements as this class sees them, including the wrapper when it was forwarded.
     */
    private int _depth = 0;

    private boolean _wrapperSeen = false;

    private boolean _started = false;

    private boolean _finished = false;

    public LESceneActionsParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LayoutElementDescription getLayoutElementDescription() {
        if (_delegate != null) {
            return _delegate.getLayoutElementDescription();
        }
        // Built lazily; once it exists no delegate can be chosen, so calling this before the first
        // child turns the scene into a button.
        if (_button == null) {
            _button = new LEImageDescription();
            _button.setUniqueID(_aveDocument.createUniqueId());
            _button.setIsButton(true);
            _button.setTransparentInLayout(true);
            _button.setFullScreen(false);
            _button.setPanZoom(false);
        }
        return _button;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return _delegate != null;
    }

    @Override
    public boolean isDone() {
        return _finished;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (!_started) {
            _started = true;
            // The wrapper is counted as depth 1 but not passed on, so delegates never see it.
            if (localName.equalsIgnoreCase("actions")) {
                _wrapperSeen = true;
                _depth++;
                return;
            }
        }

        if (_delegate != null) {
            _delegate.startElement(uri, localName, qName, attributes);
        } else if (_actionParser != null) {
            _actionParser.startElement(uri, localName, qName, attributes);
        } else if (localName.equalsIgnoreCase("action")) {
            // Creates the button first, because the action is added to _button when it closes.
            getLayoutElementDescription();
            _actionParser = new AveActionParser(_aveDocument);
            _actionParser.startElement(uri, localName, qName, attributes);
        } else if (_button == null && isTopLevel()) {
            _delegate = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
            if (_delegate != null) {
                _delegate.setParentParser(_parentParser);
                _delegate.startElement(uri, localName, qName, attributes);
            }
        }
        _depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        _depth--;

        // Without the wrapper, an image child followed by the closing actions tag takes the depth
        // 0, 1, 0, then -1 on the container's closing tag; with the wrapper the count returns to 0
        // there instead. That closing tag is not forwarded.
        if (_depth < 0 || (_wrapperSeen && _depth == 0)) {
            _finished = true;
            return;
        }

        if (_delegate != null) {
            _delegate.endElement(uri, localName, qName);
        } else if (_actionParser != null) {
            _actionParser.endElement(uri, localName, qName);
            if (_actionParser.isDone()) {
                AveActionDescription action = _actionParser.getAveAction();
                _actionParser = null;
                if (action != null) {
                    // _button is non-null here because starting the action created it.
                    _button.addAveAction(action);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_delegate != null) {
            _delegate.characters(ch, start, length);
        } else if (_actionParser != null) {
            _actionParser.characters(ch, start, length);
        }
    }

    /**
     * Depth 0 is top level when the wrapper was not forwarded, and 1 when it was.
     */
    private boolean isTopLevel() {
        return _depth == (_wrapperSeen ? 1 : 0);
    }
}
