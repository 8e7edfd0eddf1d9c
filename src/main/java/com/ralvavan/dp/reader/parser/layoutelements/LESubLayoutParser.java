/*
 * Builds a sub-layout description from SAX events. The root tag sets navigation and scroll
 * options, each page tag opens a page description, and each element tag records a frame relative
 * to the page. The first known layout tag inside that element goes to a child parser from the
 * factory, and every later event goes to that child until it reports done. The child's description
 * is then framed against the page and added to it, and a marker child also yields an anchor. The
 * page, frame and child parser are shared state that must open and close in that nesting order.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <subLayout pageNavigationMode scrollBarShown scrollPropagated>}: a scrolling set
 * of {@code <page id width height scrollDirection fadeSize backgroundColor>}, each holding
 * {@code <element x y width height>} wrappers (frame relative to the page, 0..1) around one
 * layout element. The first page's scrollDirection is the sub-layout's. Markers of the pages
 * become sub-layout anchors.
 */
public class LESubLayoutParser extends LEParser<LESubLayoutDescription> {

    /**
     * Page being filled, null outside a page tag; the null check also keeps a nested page tag from
     * opening a second page.
     */
    private LESubLayoutPageDescription _currentPage;

    /**
     * Starts at -1 so the first page gets index 0; it also serves as the index that marker anchors
     * point to.
     */
    private int _pageIndex = -1;

    /**
     * Non-null only between an element's start and end tags, which is what lets the next tag be
     * taken as a child layout element.
     */
    private Constants.Rect _elementFrame;

    /**
     * While set, this parser receives every start, end and characters event.
     */
    private LEParser<? extends LayoutElementDescription> _childParser;

    public LESubLayoutParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LESubLayoutDescription getLayoutElementDescription() {
        return getDescription(LESubLayoutDescription::new);
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return _childParser != null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
        // The base call runs first so that depth and action state already include this tag.
        super.startElement(uri, localName, qName, a);

        // Delegation comes before the action check, so a child's own actions are parsed by the
        // child.
        if (_childParser != null) {
            _childParser.startElement(uri, localName, qName, a);
            return;
        }
        if (isParsingAction()) {
            return;
        }

        if (getDepth() == 1) {
            LESubLayoutDescription d = _layoutElementDescription;
            d.setPageNavigationMode(Constants.parseInt(a.getValue("pageNavigationMode")));
            // These two flags change only when present, so the description keeps its own defaults
            // otherwise.
            if (a.getValue("scrollBarShown") != null) {
                d.setScrollBarShown(Constants.parseBoolean(a.getValue("scrollBarShown")));
            }
            if (a.getValue("scrollPropagated") != null) {
                d.setScrollPropagated(Constants.parseBoolean(a.getValue("scrollPropagated")));
            }
        } else if (localName.equalsIgnoreCase("page") && _currentPage == null) {
            _pageIndex++;
            _currentPage = new LESubLayoutPageDescription();
            String id = a.getValue("id");
            _currentPage.setId(id);
            // Without an id, the index is the sub-layout id plus the page number; for example,
            // sub-layout "sl" on its third page gives "sl-2".
            _currentPage.setIndex(id != null ? id : _layoutElementDescription.getID() + "-" + _pageIndex);
            _currentPage.setPageIndex(String.valueOf(_pageIndex));
            _currentPage.setSize(new Constants.Size(Constants.parseFloat(a.getValue("width")), Constants.parseFloat(a.getValue("height"))));
            _currentPage.setBackgroundColor(a.getValue("backgroundColor"));
            if (a.getValue("scrollDirection") != null) {
                _currentPage.setScrollDirection(Constants.parseInt(a.getValue("scrollDirection")));
            }
            if (a.getValue("fadeSize") != null) {
                _currentPage.setFadeSize(Constants.parseFloat(a.getValue("fadeSize")));
            }
        } else if (localName.equalsIgnoreCase("element") && _currentPage != null) {
            // Width and height default to 1, so a wrapper with no size spans the whole page in the
            // 0..1 frame.
            _elementFrame = new Constants.Rect(Constants.parseFloat(a.getValue("x")), Constants.parseFloat(a.getValue("y")),
                    Constants.parseFloat(a.getValue("width"), 1f), Constants.parseFloat(a.getValue("height"), 1f));
        } else if (_elementFrame != null) {
            // An unknown tag name gives no parser, so that tag is skipped and a later tag in the
            // same wrapper may still start a child.
            _childParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
            if (_childParser != null) {
                _childParser.setParentParser(this);
                // The child gets the opening tag itself, so its depth-1 branch reads the element's
                // attributes.
                _childParser.startElement(uri, localName, qName, a);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The child handles its own end tag first; once it is done, it is added before being
        // cleared, because addChildElement still reads it.
        if (_childParser != null) {
            _childParser.endElement(uri, localName, qName);
            if (_childParser.isDone()) {
                addChildElement();
                _childParser = null;
            }
        } else if (localName.equalsIgnoreCase("element")) {
            _elementFrame = null;
        } else if (localName.equalsIgnoreCase("page") && _currentPage != null) {
            _layoutElementDescription.addPage(_currentPage);
            _currentPage = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (_childParser != null) {
            _childParser.characters(ch, start, length);
        }
    }

    private void addChildElement() {
        LayoutElementDescription child = _childParser.getLayoutElementDescription();
        // The relative wrapper frame is set together with the size of the page it is relative to.
        child.setFrame(_elementFrame, _currentPage.getSize());
        _currentPage.getLayoutElements().add(child);

        // A marker inside a sub-layout becomes an anchor of type SublayoutMarker that points at
        // this sub-layout and at the current page index.
        if (_childParser instanceof LEMarkerParser) {
            Anchor anchor = ((LEMarkerParser) _childParser).getAnchor();
            anchor.setAnchorType(Anchor.AnchorType.SublayoutMarker);
            anchor.setLayoutElementID(_layoutElementDescription.getID());
            anchor.setIndexInLayoutElement(_pageIndex);
            // Under the document parser, the anchor also takes the current page's article and
            // index and is registered there; otherwise it is put into the document's anchor map
            // under its name, replacing any anchor with the same name.
            if (_parentParser instanceof AVEDocumentParser) {
                Page page = ((AVEDocumentParser) _parentParser).getCurrentPage();
                if (page != null) {
                    anchor.setArticleIndex(page.getArticleIndex());
                    anchor.setPageIndexInArticle(page.getIndexInArticle());
                }
                ((AVEDocumentParser) _parentParser).registerAnchor(anchor);
            } else {
                _aveDocument.getAnchors().put(anchor.getName(), anchor);
            }
        }
    }
}
