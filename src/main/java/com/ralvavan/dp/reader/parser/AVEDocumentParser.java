/*
 * Builds an AVEDocument by streaming a start-reader XML through SAX, with this object as the
 * handler. parseDocument opens the file through InputStreamFactory, startDocument creates the
 * document, and the handlers fill it in. The magazine handling runs only when the runtime class is
 * exactly this one, and it depends on nesting order: magazine and layout tags set document options
 * and layout descriptions, an article must be open before pages are read, and a page must be open
 * before scenes are read. Inside a scene, the first child that LEParserFactory recognises gets a
 * layout element parser, which receives every SAX event until it reports isDone; its description
 * is then framed by the scene rectangle and added to the current page.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEMarkerParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import org.apache.commons.io.IOUtils;

/**
 * SAX parser of a document's start-reader XML. This class reads the magazine format (start
 * readers whose type is not "PDF", format in formats.md) and is the base of
 * AVEPDFDocumentParser, which sees its own elements through the overridden handlers; the
 * magazine handling only runs for this exact class.
 *
 * It also serves as parent of the layout element parsers (current article, page, anchors).
 */
public class AVEDocumentParser extends DefaultHandler {

    private static final String LOG_TAG = "AVEDocumentParser";

    /**
     * May be null; then no display size is read, so page sizes keep their parsed values and no
     * original scale is set.
     */
    protected Context _context;

    /** The document folder. */
    protected String _documentPath;

    /** The XML file being parsed. */
    protected String _xmlFilePath;

    /**
     * Created in startDocument; parseDocument falls back to an empty document when the stream
     * could not be opened and no parsing happened.
     */
    protected AVEDocument _aveDocument;

    /**
     * True only for this exact class; subclasses still get every SAX call, but each magazine
     * branch below returns early for them.
     */
    private final boolean _parseMagazine;

    // Magazine state
    private int _articleIndex = -1;
    /**
     * Non-null between an article's start and end tags; page tags are ignored while it is null.
     */
    private Article _currentArticle;
    /**
     * Layouts of the current article, keyed by layout description id or by "" for the default
     * layout; cleared at each article so no Layout object is shared between articles.
     */
    private Map<String, Layout> _articleLayouts = new HashMap<String, Layout>();
    /** Id of the first declared layout (getLayoutDesc() is a Hashtable, without order). */
    private String _firstLayoutId;
    /**
     * Non-null between page tags; scene tags are ignored while it is null.
     */
    private Spread _currentPage;
    /**
     * Counts pages across all articles, so page indexes run 0, 1, 2… through the whole document
     * rather than restarting per article.
     */
    private int _pageCounter = 0;
    private String _currentSceneId;
    /**
     * Non-null only inside a scene; this is what makes startElement hand unknown children to
     * LEParserFactory.
     */
    private Constants.Rect _currentSceneRect;
    /**
     * While set, this child parser gets every start, end and characters event, including nested
     * tags, until it reports isDone.
     */
    private LEParser<? extends LayoutElementDescription> _layoutElementParser;

    public AVEDocumentParser(Context context, String xmlFilePath) {
        _context = context;
        _xmlFilePath = xmlFilePath;
        File parent = new File(xmlFilePath).getParentFile();
        // A bare file name has no parent folder, so the document path is empty and the resource
        // paths built later start with the separator.
        _documentPath = parent != null ? parent.getPath() : "";
        // Compared with == rather than instanceof so that subclasses such as the PDF parser skip
        // the magazine branches.
        _parseMagazine = getClass() == AVEDocumentParser.class;
    }

    /**
     * Parses the XML (decrypted when the document is encrypted).
     *
     * @return the document, never null (empty when the file could not be read)
     * @throws Exception when the XML can't be parsed
     */
    public AVEDocument parseDocument() throws Exception {
        InputStream in = null;
        try {
            in = InputStreamFactory.getInstance().createInputStream(_xmlFilePath);
            // A null stream is only logged, not thrown, so the caller gets an empty document
            // instead of an error.
            if (in == null) {
                Log.e(LOG_TAG, "Can't open " + _xmlFilePath);
            } else {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes SAX fill in localName, which is the name every handler
                // here compares against.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                parser.parse(in, this);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Parse error in " + _xmlFilePath + " : " + e);
            // Rethrown after logging; the finally block still closes the stream.
            throw e;
        } finally {
            IOUtils.closeQuietly(in);
        }
        if (_aveDocument == null) {
            _aveDocument = new AVEDocument(_documentPath);
        }
        return _aveDocument;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Parent parser API
    // /////////////////////////////////////////////////////////////////////////

    public int getCurrentArticleIndex() {
        return _articleIndex;
    }

    public int getCurrentPageInArticleIndex() {
        // Returns 0 when no page is open, which is the same value the first page of a layout gets.
        return _currentPage != null ? _currentPage.getIndexInArticle() : 0;
    }

    public Page getCurrentPage() {
        return _currentPage;
    }

    public void registerAnchor(Anchor anchor) {
        // Anchors are stored by name, so a later anchor with the same name replaces the earlier
        // one.
        _aveDocument.getAnchors().put(anchor.getName(), anchor);
    }

    // /////////////////////////////////////////////////////////////////////////
    // SAX
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Overwrites any earlier document, so each parse starts from an empty model.
        _aveDocument = new AVEDocument(_documentPath);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (!_parseMagazine) {
            return;
        }

        // Branch order matters: an active child parser comes first, then anything inside a scene,
        // so a tag named page or article inside a scene goes to the element factory and never to
        // startPage.
        if (_layoutElementParser != null) {
            _layoutElementParser.startElement(uri, localName, qName, attributes);
        } else if (_currentSceneRect != null) {
            // Only a child the factory recognises starts a parser; unrecognised scene children are
            // ignored along with their end tags.
            _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
            if (_layoutElementParser != null) {
                _layoutElementParser.setParentParser(this);
                _layoutElementParser.startElement(uri, localName, qName, attributes);
            }
        } else if (localName.equalsIgnoreCase("magazine")) {
            startMagazine(attributes);
        } else if (localName.equalsIgnoreCase("layout")) {
            LayoutDescription layoutDescription = new LayoutDescription(attributes.getValue("id"));
            layoutDescription.setSize(new Constants.Size(Constants.parseFloat(attributes.getValue("width")), Constants.parseFloat(attributes
                    .getValue("height"))));
            if (attributes.getValue("orientation") != null) {
                layoutDescription.setOrientation(Constants.parseInt(attributes.getValue("orientation")));
            }
            // Layouts without an id are dropped; the first one that has an id becomes the fallback
            // for pages that name no layout.
            if (layoutDescription.getId() != null) {
                _aveDocument.getLayoutDesc().put(layoutDescription.getId(), layoutDescription);
                if (_firstLayoutId == null) {
                    _firstLayoutId = layoutDescription.getId();
                }
            }
        } else if (localName.equalsIgnoreCase("article")) {
            // The index is raised here and lowered again at the end tag if the article got no
            // layout, so kept articles stay contiguous: an empty article A followed by B gives B
            // index 0.
            _articleIndex++;
            _currentArticle = new Article();
            _currentArticle.setId(attributes.getValue("id"));
            _currentArticle.setTitle(attributes.getValue("title"));
            _currentArticle.setResource(attributes.getValue("ressource"));
            // Cleared so that the pages of this article build new Layout objects instead of
            // reusing the previous article's.
            _articleLayouts.clear();
        } else if (localName.equalsIgnoreCase("page") && _currentArticle != null) {
            startPage(attributes);
        } else if (localName.equalsIgnoreCase("scene") && _currentPage != null) {
            _currentSceneId = attributes.getValue("id");
            if (_currentSceneId == null) {
                // A generated id still gives an id-less scene entries in the scene maps.
                _currentSceneId = _aveDocument.createUniqueId();
            }
            // Width and height default to 1 when absent.
            _currentSceneRect = new Constants.Rect(Constants.parseFloat(attributes.getValue("x")), Constants.parseFloat(attributes.getValue("y")),
                    Constants.parseFloat(attributes.getValue("width"), 1f), Constants.parseFloat(attributes.getValue("height"), 1f));
            // Maps the scene id to its page, so a scene can later be resolved to the page that
            // holds it.
            _aveDocument.getScenes().put(_currentSceneId, _currentPage);
            _aveDocument.getSceneRect().put(_currentSceneId, new Constants.Rect(_currentSceneRect));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (!_parseMagazine) {
            return;
        }

        // End tags go to the child parser first; once it reports done, its element is attached and
        // the parser is cleared so the next scene child can start a new one.
        if (_layoutElementParser != null) {
            _layoutElementParser.endElement(uri, localName, qName);
            if (_layoutElementParser.isDone()) {
                addSceneElement();
                _layoutElementParser = null;
            }
        } else if (localName.equalsIgnoreCase("scene") && _currentSceneRect != null) {
            _currentSceneId = null;
            _currentSceneRect = null;
        } else if (localName.equalsIgnoreCase("page") && _currentPage != null) {
            _currentPage = null;
        } else if (localName.equalsIgnoreCase("article") && _currentArticle != null) {
            // An article gets a layout only through a page, so an article without pages is dropped
            // and its index is given back.
            if (!_currentArticle.getLayouts().isEmpty()) {
                _aveDocument.add(_currentArticle);
            } else {
                _articleIndex--;
            }
            _currentArticle = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (_parseMagazine && _layoutElementParser != null) {
            _layoutElementParser.characters(ch, start, length);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Magazine
    // /////////////////////////////////////////////////////////////////////////

    private void startMagazine(Attributes attributes) {
        // Defaults when an attribute is absent: zoom on, zoom maximum 5, last page read saved, and
        // swipe on.
        _aveDocument.setCanZoom(Constants.parseBoolean(attributes.getValue("canZoom"), true));
        _aveDocument.setZoomMax(Constants.parseFloat(attributes.getValue("zoomMax"), 5));
        _aveDocument.setPageDisplay(Constants.PageDisplay.getPageDisplay(Constants.parseInt(attributes.getValue("pageDisplay"))));
        _aveDocument.setSingleSnapMode(Constants.parseBoolean(attributes.getValue("singleSnap")));
        _aveDocument.setRightToLeftMode(Constants.parseBoolean(attributes.getValue("rightToLeft")));
        _aveDocument.setArticleNavigation(parseNavigation(attributes.getValue("articleNavigation"), AVEDocument.NavigationModeType.SCROLL));
        _aveDocument.setPageNavigation(parseNavigation(attributes.getValue("pageNavigation"), AVEDocument.NavigationModeType.SCROLL));
        // Set only when present, so AVEDocument keeps its own default otherwise.
        if (attributes.getValue("pagingMode") != null) {
            _aveDocument.setPagingMode(Constants.parseInt(attributes.getValue("pagingMode")));
        }
        _aveDocument.setLastPageReadSaved(Constants.parseBoolean(attributes.getValue("lastPageReadSaved"), true));
        _aveDocument.setFadeTransitionEnable(Constants.parseBoolean(attributes.getValue("fadeTransition")));
        _aveDocument.setSwipeEnabled(Constants.parseBoolean(attributes.getValue("swipe"), true));
        if (attributes.getValue("summaryArticleId") != null) {
            _aveDocument.setSummaryArticleId(attributes.getValue("summaryArticleId"));
        }
    }

    /**
     * Matches the trimmed value against the enum names without regard to case, e.g. " scroll "
     * gives SCROLL; null or an unknown name gives def.
     */
    private static AVEDocument.NavigationModeType parseNavigation(String value, AVEDocument.NavigationModeType def) {
        if (value != null) {
            for (AVEDocument.NavigationModeType type : AVEDocument.NavigationModeType.values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return def;
    }

    /**
     * The article's layout for the layout id named by a page (the default layout when the
     * document declares none or the id is unknown).
     */
    private Layout getArticleLayout(String layoutId) {
        // Example: layout="L2" with L2 declared gives L2; layout="X" with X unknown gives null and
        // so the default layout, not the first one; no layout attribute gives the first declared
        // layout.
        LayoutDescription description = layoutId != null ? _aveDocument.getLayoutDesc().get(layoutId) : null;
        if (description == null && _firstLayoutId != null && layoutId == null) {
            description = _aveDocument.getLayoutDesc().get(_firstLayoutId);
        }
        // All pages that fall back to the default layout share one Layout per article under the ""
        // key.
        String key = description != null ? description.getId() : "";
        Layout layout = _articleLayouts.get(key);
        if (layout == null) {
            layout = description != null ? new Layout(description) : _aveDocument.createDefaultLayout();
            _articleLayouts.put(key, layout);
            // Layouts are added to the article in the order pages first use them.
            _currentArticle.getLayouts().add(layout);
        }
        return layout;
    }

    private void startPage(Attributes attributes) {
        Layout layout = getArticleLayout(attributes.getValue("layout"));
        // The position is counted within the layout, not the whole article: two layouts in one
        // article each number their own pages 0, 1, …
        int indexInArticle = layout.getPages().size();

        Spread page = new Spread();
        page.setReaderSettings(_aveDocument.getReaderSettings());
        page.setLayoutDescriptions(_aveDocument.getLayoutDesc());
        page.setArticleIndex(_articleIndex);
        page.setIndexInArticle(indexInArticle);
        page.setParentLayout(layout);

        String pageId = attributes.getValue("pageId");
        String id = attributes.getValue("id");
        // Example: only id="p3" gives pageId and id "p3"; only pageId="x" gives id "x"; neither
        // gives one generated value for both.
        if (pageId == null) {
            pageId = id != null ? id : _aveDocument.createUniqueId();
        }
        page.setIndex(pageId);
        page.setId(id != null ? id : pageId);
        page.setName(attributes.getValue("name"));
        // Post-increment, so the first page of the document gets "0".
        page.setPageIndex(String.valueOf(_pageCounter++));
        page.setStatTag(attributes.getValue("statsInfo"));
        page.setBackgroundColor(attributes.getValue("backgroundColor"));
        if (attributes.getValue("contentMode") != null) {
            page.setPageContentMode(Constants.parseInt(attributes.getValue("contentMode")));
        }
        if (attributes.getValue("alignment") != null) {
            page.setAlignmentPosition(Constants.parseInt(attributes.getValue("alignment")));
        }
        // Push is the only transition value read; anything else leaves the page's transition
        // unset.
        if ("push".equalsIgnoreCase(attributes.getValue("transition"))) {
            page.setTransition(new PageTransition(PageTransition.TransitionType.PUSH));
        }

        // Files: resources folder = document folder, or the part folder of the page's resource
        String resourceName = attributes.getValue("ressource");
        // The page's own resource wins, and the article's resource serves as the default.
        if (resourceName == null && _currentArticle.getResource() != null) {
            resourceName = _currentArticle.getResource();
        }
        String partPath = "";
        String partFolder = ReaderEngineConstants.ZAVE_PART_FOLDER + File.separator;
        if (!StringUtils.isNullOrEmpty(resourceName)) {
            // Example: "r1" becomes the part folder followed by the separator and "r1"; a name
            // that already starts with the part folder is kept as it is; no resource gives "", so
            // resourcesPath has two separators in a row.
            partPath = resourceName.startsWith(partFolder) ? resourceName : partFolder + resourceName;
        }
        // Ends with a separator so that file, preview and background names can be appended
        // directly.
        String resourcesPath = _documentPath + File.separator + partPath + File.separator;
        page.setResourceName(resourceName);
        page.setResourcesPath(resourcesPath);
        // Called even when resourceName is null.
        _aveDocument.addPart(resourceName, page);

        page.setFileName(attributes.getValue("fileName"));
        if (attributes.getValue("indexInPdf") != null) {
            page.setIndexInPDF(Constants.parseInt(attributes.getValue("indexInPdf")));
        }
        String preview = attributes.getValue("preview");
        if (!StringUtils.isNullOrEmpty(preview)) {
            page.setPreviewFilePath(resourcesPath + preview);
            page.setHasPreview(true);
        }
        String thumbnail = attributes.getValue("thumbnail");
        if (!StringUtils.isNullOrEmpty(thumbnail)) {
            // Thumbnails are resolved against the document folder, not the part's resources path.
            page.setThumbnailFilePath(_documentPath + File.separator + thumbnail);
        }

        // Size: the page's own, else the layout's design size
        float width = Constants.parseFloat(attributes.getValue("width"), (float) layout.getLayoutDescription().getSize().width);
        float height = Constants.parseFloat(attributes.getValue("height"), (float) layout.getLayoutDescription().getSize().height);
        Point screen = _context != null ? DeviceUtils.getDisplaySize(_context) : null;
        // If either side is zero or negative, both sides come from the screen, e.g. 0×1024 on a
        // 768×1024 display gives 768×1024.
        if ((width <= 0 || height <= 0) && screen != null) {
            width = screen.x;
            height = screen.y;
        }
        page.setSize(new Constants.Size(width, height));
        if (screen != null && screen.x > 0) {
            // Example: a 1536-wide page on a 768-wide screen gives an original scale of 2.
            page.setOriginalScale(width / screen.x);
        }

        // Runs after the page size is set, because the background frame is computed from that
        // size.
        addBackground(page, resourcesPath);

        layout.getPages().add(page);

        // A page anchor is named by the page id, so navigation by id reaches the page through its
        // article index and position in the layout.
        Anchor anchor = new Anchor(page.getId());
        anchor.setAnchorType(Anchor.AnchorType.Page);
        anchor.setArticleIndex(_articleIndex);
        anchor.setPageIndexInArticle(indexInArticle);
        registerAnchor(anchor);

        // Set last, so that scene tags which follow attach to this fully built page.
        _currentPage = page;
    }

    /**
     * A page with a file gets it as background element: a PDF page for ".pdf" files, else an
     * image.
     */
    private void addBackground(Spread page, String resourcesPath) {
        String fileName = page.getFileName();
        if (StringUtils.isNullOrEmpty(fileName)) {
            return;
        }
        Constants.Rect fullFrame = new Constants.Rect(0, 0, 1, 1);
        LayoutElementDescription background;
        // The extension test ignores case; any other file name is treated as an image.
        if (fileName.toLowerCase().endsWith(".pdf")) {
            FileSource fileSource = new FileSource();
            fileSource.setType(Constants.FileSourceType.File);
            fileSource.setRelativePath(fileName);
            fileSource.setAbsoluteFilePath(resourcesPath + fileName);

            LEBackgroundPDFDescription pdf = new LEBackgroundPDFDescription();
            pdf.setUniqueID(_aveDocument.createUniqueId());
            pdf.setSrcRect(new Constants.Rect(0, 0, 1, 1));
            pdf.setFileSource(fileSource);
            pdf.setPageIndex(page.getIndexInPDF());
            pdf.setBackgroundColor(Color.WHITE);
            String preview = page.getPreviewFilePath();
            // Uses contains rather than endsWith, so any preview path with ".jpg" or ".png" in it
            // turns tiling-only-when-scaled on.
            pdf.setTileOnlyWhenScaledEnabled(preview != null && (preview.contains(".jpg") || preview.contains(".png")));
            background = pdf;
        } else {
            LEImageDescription image = new LEImageDescription();
            image.setUniqueID(_aveDocument.createUniqueId());
            image.setIsButton(false);
            image.setFullScreen(false);
            image.setTransparentInLayout(false);
            image.setPanZoom(false);
            image.setCellBackgroundColor(Color.TRANSPARENT);
            image.setFileName(new File(resourcesPath).getPath(), fileName);
            background = image;
        }
        background.setRelativeFrame(fullFrame, page.getSize());
        // Inserted at index 0 so it stays under the scene elements added later.
        page.add(0, background);
        page.addBackgroundElement(background);
    }

    private void addSceneElement() {
        try {
            LayoutElementDescription description = _layoutElementParser.getLayoutElementDescription();
            // The element frame comes from the scene rectangle, made relative to the page size.
            description.setFrame(_currentSceneRect, _currentPage.getSize());
            _currentPage.add(description);
            _aveDocument.getLayoutElementsByScenes().put(description.getID(), _currentSceneId);

            // Marker anchors also carry the element id and the page's position, so navigation can
            // target a spot inside a page.
            if (_layoutElementParser instanceof LEMarkerParser) {
                LEMarkerDescription marker = (LEMarkerDescription) description;
                Anchor anchor = ((LEMarkerParser) _layoutElementParser).getAnchor();
                anchor.setLayoutElementID(marker.getID());
                anchor.setArticleIndex(_currentPage.getArticleIndex());
                anchor.setPageIndexInArticle(_currentPage.getIndexInArticle());
                registerAnchor(anchor);
                _currentPage.addMarker(marker);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can't add the element of scene " + _currentSceneId + " : " + e);
        }
    }
}
