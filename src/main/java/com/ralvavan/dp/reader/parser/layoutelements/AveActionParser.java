/*
 * Builds one AveActionDescription from an action element whose SAX events are forwarded here. The
 * first start event, at depth 0, creates the action from the root's attributes with
 * createAveAction. Deeper elements are serialized into _innerXml, and depending on the action type
 * they also feed a nested layout-element parser (popup), a file source (modal read) or draw
 * settings. _depth counts open elements. When the root closes, the collected XML or popup content
 * is stored on the action and _done is set, which the caller polls. createAveAction and the
 * escaping helpers are static and usable without a parser instance.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one action from an {@code <action type="…" …>} element and its content (format in
 * formats.md). The events of the element, root included, are forwarded to it until
 * {@link #isDone()}.
 */
public class AveActionParser extends DefaultHandler {

    /**
     * Used to resolve file sources and to build the popup's content parser.
     */
    private AVEDocument _aveDocument;

    /**
     * Null until the root start tag has been seen.
     */
    private AveActionDescription _aveAction;

    /**
     * Open elements within the forwarded subtree: 0 before the root starts and again after it
     * closes, 1 for the root's direct children.
     */
    private int _depth = 0;

    /**
     * Set only once, when the root element closes.
     */
    private boolean _done = false;

    /** The content of the element, kept as XML for generic actions and games. */
    private StringBuilder _innerXml = new StringBuilder();

    /** Parser of the element shown by a popup action. */
    private LEParser<? extends LayoutElementDescription> _contentParser;

    public AveActionParser(AVEDocument aveDocument) {
        _aveDocument = aveDocument;
    }

    /**
     * Callers forward events until this turns true.
     */
    public boolean isDone() {
        return _done;
    }

    public AveActionDescription getAveAction() {
        return _aveAction;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Depth 0 is the action element itself; its own tag is not written to _innerXml.
        if (_depth == 0) {
            _aveAction = createAveAction(_aveDocument, attributes);
        } else {
            // Every inner tag is serialized, including those handled below, so generic and game
            // actions receive the complete content.
            appendStartTag(_innerXml, localName, qName, attributes);

            // Once a popup content parser exists, it receives every later inner event, including
            // its own children.
            if (_contentParser != null) {
                _contentParser.startElement(uri, localName, qName, attributes);
            } else if (_depth == 1 && _aveAction instanceof AveActionShowPopup) {
                _contentParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
                if (_contentParser != null) {
                    _contentParser.startElement(uri, localName, qName, attributes);
                }
            } else if (_depth == 1 && localName.equalsIgnoreCase("fileSource") && _aveAction instanceof AveActionReadModalAVE) {
                ((AveActionReadModalAVE) _aveAction).setFileSource(LEParser.parseFileSource(_aveDocument, attributes));
            } else if (_depth == 1 && _aveAction instanceof AveActionSimpleDraw) {
                // Draw actions read color, overlay and model direct children; other children are
                // only serialized.
                AveActionSimpleDraw draw = (AveActionSimpleDraw) _aveAction;
                if (localName.equalsIgnoreCase("color")) {
                    // 0 is passed to parseColor as the fallback color for a missing value.
                    draw.addColor(LEParser.parseColor(attributes.getValue("value"), 0));
                } else if (localName.equalsIgnoreCase("overlay")) {
                    draw.setOverlay(LEParser.parseFileSource(_aveDocument, attributes));
                } else if (localName.equalsIgnoreCase("model")) {
                    draw.setModel(LEParser.parseFileSource(_aveDocument, attributes));
                }
            }
        }
        // Incremented after handling, so the root is handled at depth 0 and its direct children at
        // depth 1.
        _depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Decremented first, so 0 here means the root itself is closing.
        _depth--;
        if (_depth > 0) {
            // Only inner elements get a closing tag, which matches the start tags written in
            // startElement.
            _innerXml.append("</").append(tagName(localName, qName)).append('>');
            if (_contentParser != null) {
                _contentParser.endElement(uri, localName, qName);
            }
        } else if (!_done) {
            _done = true;
            // For <action type=…><a x="1">t</a></action> the stored XML is <a x="1">t</a>.
            String xml = _innerXml.toString().trim();
            if (_aveAction instanceof AveGenAction) {
                ((AveGenAction) _aveAction).setActionXml(xml);
            } else if (_aveAction instanceof AveActionStartGame) {
                ((AveActionStartGame) _aveAction).setXML(xml);
            } else if (_aveAction instanceof AveActionShowPopup && _contentParser != null) {
                ((AveActionShowPopup) _aveAction).setContent(_contentParser.getLayoutElementDescription());
            }
        }
    }

    /**
     * Text directly inside the root is at depth 1 and is dropped, including whitespace between
     * children; only text inside a child element is kept.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_depth > 1) {
            // Escaped so that the collected text stays well-formed XML when it is parsed again.
            appendEscaped(_innerXml, new String(ch, start, length));
            if (_contentParser != null) {
                _contentParser.characters(ch, start, length);
            }
        }
    }

    /**
     * Creates the action matching the attributes of an {@code <action>} element (its content
     * aside).
     */
    public static AveActionDescription createAveAction(AVEDocument document, Attributes a) {
        // TYPE_GENERIC is the fallback passed to parseInt when the type attribute is missing.
        int type = Constants.parseInt(a.getValue("type"), AveActionDescription.TYPE_GENERIC);
        AveActionDescription action;

        // Types without a case below fall to default and get a plain description carrying only the
        // type number.
        switch (type) {
            case AveActionDescription.TYPE_GOTO_WEB: {
                AveActionGoToWeb web = new AveActionGoToWeb();
                web.setUrl(a.getValue("url"));
                web.setExternMode(Constants.parseBoolean(a.getValue("extern")));
                web.setWarningTitle(a.getValue("warningTitle"));
                web.setWarningMessage(a.getValue("warningMessage"));
                web.setValidLabel(a.getValue("validLabel"));
                web.setCancelLabel(a.getValue("cancelLabel"));
                action = web;
                break;
            }
            case AveActionDescription.TYPE_GOTO_ARTICLE: {
                AveActionGoToArticle article = new AveActionGoToArticle();
                article.setArticleID(a.getValue("articleId"));
                article.setSinglePageId(a.getValue("singlePageId"));
                article.setPageIndex(Constants.parseInt(a.getValue("pageIndex")));
                action = article;
                break;
            }
            case AveActionDescription.TYPE_CHANGE_CONTENT_INDEX: {
                AveActionChangeContentIndex change = new AveActionChangeContentIndex();
                change.setIndex(Constants.parseInt(a.getValue("index")));
                change.setDirection(AveActionChangeContentIndex.Direction.fromString(a.getValue("direction")));
                action = change;
                break;
            }
            case AveActionDescription.TYPE_HIDE_ELEMENT: {
                AveActionHideElement hide = new AveActionHideElement();
                // hidden falls back to AveActionHideElement.TOGGLE when the attribute is missing.
                hide.setHidden(Constants.parseInt(a.getValue("hidden"), AveActionHideElement.TOGGLE));
                hide.setPersistent(Constants.parseBoolean(a.getValue("persistent")));
                action = hide;
                break;
            }
            case AveActionDescription.TYPE_SHOW_POPUP: {
                AveActionShowPopup popup = new AveActionShowPopup();
                popup.setPopupType(Constants.parseInt(a.getValue("popupType")));
                action = popup;
                break;
            }
            case AveActionDescription.TYPE_SIMPLE_DRAW:
                action = new AveActionSimpleDraw();
                break;
            case AveActionDescription.TYPE_READ_MODAL_AVE: {
                AveActionReadModalAVE modal = new AveActionReadModalAVE();
                // A path attribute creates a folder file source; a fileSource child handled in
                // startElement replaces it later.
                if (a.getValue("path") != null) {
                    modal.setFileSource(LEParser.createFileSource(document, "folder", a.getValue("path")));
                }
                action = modal;
                break;
            }
            case AveActionDescription.TYPE_MEDIA_START:
                // A start carrying a game (XML content) is sent to a web view
                action = Constants.parseBoolean(a.getValue("game")) ? new AveActionStartGame() : new AveActionDescription(type);
                break;
            case AveActionDescription.TYPE_SEND_MAIL: {
                AveActionSendMail mail = new AveActionSendMail();
                mail.setSubject(a.getValue("subject"));
                mail.setBody(a.getValue("body"));
                // to, cc and bcc each accept a list separated by commas or semicolons.
                for (String to : splitList(a.getValue("to"))) {
                    mail.addTo(to);
                }
                for (String cc : splitList(a.getValue("cc"))) {
                    mail.addCC(cc);
                }
                for (String bcc : splitList(a.getValue("bcc"))) {
                    mail.addBCC(bcc);
                }
                action = mail;
                break;
            }
            case AveActionDescription.TYPE_GOTO_ANCHOR: {
                AveActionGoToAnchor anchor = new AveActionGoToAnchor();
                anchor.setAnchorName(a.getValue("anchor"));
                action = anchor;
                break;
            }
            case AveActionDescription.TYPE_BROADCAST_NOTIFICATION: {
                AveActionBroadcastNotification notification = new AveActionBroadcastNotification();
                notification.setNotificationName(a.getValue("name"));
                notification.setParameter(a.getValue("parameter"));
                action = notification;
                break;
            }
            case AveActionDescription.TYPE_START_GALLERY: {
                AveActionStartGallery gallery = new AveActionStartGallery();
                gallery.setImageStarter(a.getValue("imageStarter"));
                gallery.setMode(Constants.parseInt(a.getValue("mode")));
                action = gallery;
                break;
            }
            case AveActionDescription.TYPE_MEDIA_GOTO: {
                AveActionMediaGoTo goTo = new AveActionMediaGoTo();
                goTo.setTargetPosition(Constants.parseInt(a.getValue("position")));
                goTo.setPlaying(Constants.parseBoolean(a.getValue("playing")));
                goTo.setAllowedFullScreen(Constants.parseBoolean(a.getValue("allowedFullScreen")));
                action = goTo;
                break;
            }
            case AveActionDescription.TYPE_GOTO_MARKER: {
                AveActionGoToMarker marker = new AveActionGoToMarker();
                marker.setMarkerId(a.getValue("markerId"));
                action = marker;
                break;
            }
            case AveActionDescription.TYPE_MAP_GOTO_LOCATION: {
                AveActionMapGoToLocation location = new AveActionMapGoToLocation();
                location.setLatitude(Constants.parseDouble(a.getValue("latitude")));
                location.setLongitude(Constants.parseDouble(a.getValue("longitude")));
                location.setZoom(Constants.parseFloat(a.getValue("zoom")));
                // mapType is only set when present, so the action otherwise keeps its own default.
                if (a.getValue("mapType") != null) {
                    location.setMapType(LEMapDescription.LEMapType.getMapType(Constants.parseInt(a.getValue("mapType"))));
                }
                action = location;
                break;
            }
            // The action name is taken from the name attribute.
            case AveActionDescription.TYPE_GENERIC:
                action = new AveGenAction();
                ((AveGenAction) action).setActionName(a.getValue("name"));
                break;
            default:
                action = new AveActionDescription(type);
                break;
        }

        // targetId takes precedence; contentId is read only when targetId is absent.
        String contentId = a.getValue("targetId");
        if (contentId == null) {
            contentId = a.getValue("contentId");
        }
        action.setContentId(contentId);
        action.setGroupID(a.getValue("groupId"));
        action.setStatTag(a.getValue("statsInfo"));
        // Common fields are set on every action, whichever branch created it.
        action.setTriggerType(AveActionDescription.TriggerType.fromString(a.getValue("trigger")));
        return action;
    }

    /**
     * Null or blank input gives an empty array, so the callers' loops add nothing. For "a; b ,c"
     * the result is ["a", "b", "c"].
     */
    private static String[] splitList(String value) {
        if (value == null || value.trim().length() == 0) {
            return new String[0];
        }
        String[] items = value.split("[,;]");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /**
     * Prefers the qualified name, which keeps any prefix, and falls back to the local name when
     * qName is empty.
     */
    private static String tagName(String localName, String qName) {
        return (qName != null && qName.length() > 0) ? qName : localName;
    }

    /**
     * Attributes are written in their reported order, each value escaped and double-quoted.
     */
    static void appendStartTag(StringBuilder xml, String localName, String qName, Attributes attributes) {
        xml.append('<').append(tagName(localName, qName));
        for (int i = 0; i < attributes.getLength(); i++) {
            xml.append(' ').append(tagName(attributes.getLocalName(i), attributes.getQName(i))).append("=\"");
            appendEscaped(xml, attributes.getValue(i));
            xml.append('"');
        }
        xml.append('>');
    }

    /**
     * Escapes the four characters that could break markup or a double-quoted attribute: a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;.
     */
    static void appendEscaped(StringBuilder xml, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '&':
                    xml.append("&amp;");
                    break;
                case '"':
                    xml.append("&quot;");
                    break;
                default:
                    xml.append(c);
            }
        }
    }
}
