package com.ralvavan.dp.reader.layoutelements.webview;

import android.util.Log;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.parser.layoutelements.AveActionParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the action XML a web page sends through {@code JsActionToAndroid}: one or more
 * {@code <action …>} elements in the document action format, optionally inside a wrapper. A
 * missing target or {@code targetId="self"} means the web view itself. The actions are then
 * performed by the web view element, which reports them to its action listener.
 */
public class WebViewActionParser extends DefaultHandler {

    private static final String LOG_TAG = "WebViewActionParser";

    private String _xml;

    private LEWebView _webView;

    private List<AveActionDescription> _actions = new ArrayList<AveActionDescription>();

    private AveActionParser _actionParser;

    public WebViewActionParser(String xml) {
        _xml = xml;
    }

    public void setWebViewExecutor(LEWebView webView) {
        _webView = webView;
    }

    /**
     * Parses the XML and performs the actions on the web view (call it on the main thread).
     */
    public void execute() {
        // Cleared so a second execute does not repeat the earlier actions.
        _actions.clear();
        if (_xml == null || _xml.trim().length() == 0) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // The wrapper makes several top-level actions one well-formed document:
            // "<action/><action/>" alone has two roots and fails to parse.
            factory.newSAXParser().parse(new InputSource(new StringReader("<root>" + _xml + "</root>")), this);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Can't parse the action sent by the page: " + e);
            return;
        }

        if (_webView != null && !_actions.isEmpty()) {
            // Null when the web view has no description; "self" then resolves to null.
            String selfId = _webView.getLayoutElementDescription() != null ? _webView.getLayoutElementDescription().getID() : null;
            for (AveActionDescription action : _actions) {
                // A missing target or "self" is resolved to this web view's id.
                if (action.getContentID() == null || action.getContentID().equals("self")) {
                    action.setContentId(selfId);
                }
            }
            _webView.performOnAveActions(_actions);
        }
    }

    public List<AveActionDescription> getActions() {
        return _actions;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Inside an action, every element, nested ones too, goes to its parser; a nested action
        // does not start a new one.
        if (_actionParser != null) {
            _actionParser.startElement(uri, localName, qName, attributes);
        } else if (localName.equalsIgnoreCase("action")) {
            _actionParser = new AveActionParser(null);
            _actionParser.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (_actionParser != null) {
            _actionParser.endElement(uri, localName, qName);
            // An action is finished; a parser that produced no action is dropped without a result.
            if (_actionParser.isDone()) {
                if (_actionParser.getAveAction() != null) {
                    _actions.add(_actionParser.getAveAction());
                }
                _actionParser = null;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_actionParser != null) {
            _actionParser.characters(ch, start, length);
        }
    }
}
