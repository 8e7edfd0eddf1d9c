/*
 * Builds at most one DrawAction from the generic action in _data. The action name picks the type.
 * The optional action XML fills in the brush and the overlay data during a SAX pass. A brush
 * change or an eraser that ends up with no brush falls back to the element's own brush. An unknown
 * name gives an empty list. A parse failure still returns the action, holding whatever the handler
 * had set before the error.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.GenActionParserTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEDrawParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a generic action sent to a draw element into one DrawAction. The action name gives the
 * type (changeBrush, eraser, fill, next, previous, snapshot, reset, resetAll, chooseOverlay); the
 * action XML may hold a {@code <brush …>} (same format as in the draw element) and an
 * {@code <actionData overlayIndex title message/>}.
 */
public class LEDrawGenActionParser extends GenActionParserTask<DrawAction> {

    private static final String LOG_TAG = "LEDrawGenActionParser";

    /**
     * The draw element whose description gives the default brush and the context the BrushParser
     * works in.
     */
    private LEDraw _draw;

    public LEDrawGenActionParser(LEDraw draw, AveGenAction genericAction) {
        super(genericAction);
        _draw = draw;
    }

    @Override
    public List<DrawAction> doInBackground() {
        // An unknown name returns this list empty rather than null, so callers can iterate it
        // without a check.
        List<DrawAction> result = new ArrayList<DrawAction>();

        DrawAction.DrawActionType type = DrawAction.DrawActionType.fromName(_data.getActionName());
        if (type == null) {
            Log.w(LOG_TAG, "Unknown draw action: " + _data.getActionName());
            return result;
        }

        // Final so that the anonymous SAX handler can pass it to the BrushParser and read its
        // brush.
        final LEDrawDescription description = _draw.getLayoutElementDescription();
        // Created before parsing so the handler's callbacks can fill it in place; the brush
        // fallback and the result use this same object.
        final DrawAction action = new DrawAction(type);

        String xml = _data.getActionXml();
        // Null, empty or whitespace-only XML skips parsing, so the action keeps its defaults apart
        // from the brush fallback below.
        if (xml != null && xml.trim().length() > 0) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser fill localName, which is the name the
                // handler compares against.
                factory.setNamespaceAware(true);
                // The fragment is wrapped in one root element because it may hold sibling
                // elements, such as a brush followed by actionData, which alone would not be a
                // well-formed document.
                factory.newSAXParser().parse(new InputSource(new StringReader("<root>" + xml + "</root>")), new DefaultHandler() {
                    // Non-null only between a brush start tag and its end tag; while it is set,
                    // every nested start tag is forwarded to it.
                    private LEDrawParser.BrushParser _brushParser;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        // Elements nested in a brush go to the brush parser, so an actionData
                        // inside a brush is not read here.
                        if (_brushParser != null) {
                            _brushParser.startElement(uri, localName, qName, attributes);
                        } else if ("brush".equalsIgnoreCase(localName)) {
                            _brushParser = new LEDrawParser.BrushParser(description, attributes);
                        } else if ("actionData".equalsIgnoreCase(localName)) {
                            // SAX returns null for an attribute that is absent, so each of these
                            // three values may be null.
                            action.setOverlayIndex(Constants.parseInt(attributes.getValue("overlayIndex")));
                            action.setTitle(attributes.getValue("title"));
                            action.setMessage(attributes.getValue("message"));
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        // Only the closing brush tag hands the result over. Other end tags are
                        // neither forwarded to the brush parser nor otherwise used.
                        if (_brushParser != null && "brush".equalsIgnoreCase(localName)) {
                            action.setBrush(_brushParser.getResult());
                            _brushParser = null;
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure, from parser setup to malformed XML, is only logged, and the action
                // is still returned with the fields set so far.
                Log.w(LOG_TAG, "Can't parse the draw action: " + e);
            }
        }

        // A brush change without a brush keeps the element's own brush
        if (action.getBrush() == null && (type == DrawAction.DrawActionType.CHANGE_BRUSH || type == DrawAction.DrawActionType.ERASER)) {
            action.setBrush(description.getBrush());
        }
        // Once the type is known, exactly one action is returned.
        result.add(action);
        return result;
    }
}
