/*
 * Builds an AVEDocument from a SAX stream that describes the document settings, its pages and
 * spreads, its media, and a structure section of scenes, shots, actions and readers. Boolean flags
 * are set and cleared by start and end tags, and they decide which handler an element reaches. The
 * same tag can therefore mean different things: inside pages, page creates a page, while inside
 * structure it looks up a finished spread. Each spread is completed at its end tag: it gets
 * background layout elements, is wrapped in a one-spread Article and is indexed by pageId, so
 * structure can only resolve pages that came earlier. While XML is being collected, SAX events go
 * to a layout element parser chosen by LEParserFactory, and its description is attached to the
 * spreads of the target scenes; reader sections also turn ordered scene lists into chains of
 * reading motions.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Media;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingMotionDescription;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEMarkerParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AVEPDFDocumentParser extends AVEDocumentParser {

    /**
     * Starts at -1 and is incremented before each new Article is created, so the first article
     * gets index 0.
     */
    private int _articleIndex = -1;

    private Article _currentArticle;

    private Spread _currentSpread;

    private Media _currentMedia;

    private String _currentScene;

    private String _currentShotId;

    private ReadingMotionDescription _currentRMDescription;

    /**
     * Receives forwarded SAX events while _collectXML is set; it is created lazily on the first
     * child element and dropped when the enclosing actions or extra element closes.
     */
    private LEParser<? extends LayoutElementDescription> _layoutElementParser;

    /**
     * Name passed to LEParserFactory. For actions it is preset to "actions"; for extra it stays
     * null until the first child element, whose name is then used.
     */
    private String _currentLayoutNode;

    private String _currentReaderType;

    private String _currentReaderSceneList;

    private String _currentReaderStartScene;

    private String _currentReaderEndScene;

    /**
     * The open motion of each spread while populateReadingMotions runs; it is null outside that
     * call.
     */
    private Map<Spread, ReadingMotion> _currentMotions;

    /**
     * Finished spreads keyed by their index (the pageId attribute), filled when a spread closes
     * and read by page elements inside structure.
     */
    private Map<String, Spread> _spreads = new HashMap<String, Spread>();

    /**
     * Scene id to owning spread, used to place actions, extra elements and reading zones.
     */
    private Map<String, Spread> _scenes = new HashMap<String, Spread>();

    private Map<String, Constants.Rect> _sceneRects = new HashMap<String, Constants.Rect>();

    /**
     * Scene id to the type attribute of its shots; when a scene has several shots, the last shot
     * read wins.
     */
    private Map<String, String> _sceneTypes = new HashMap<String, String>();

    private Map<String, Constants.Rect> _shotRects = new HashMap<String, Constants.Rect>();

    /**
     * Shot id to the id of the scene that contained it.
     */
    private Map<String, String> _shots = new HashMap<String, String>();

    /**
     * When true, every start, end and characters event is forwarded to _layoutElementParser before
     * this class handles it.
     */
    private boolean _collectXML;

    private boolean _parsePages;

    private boolean _parseMedias;

    /**
     * Set by the structure tag and never cleared here, so pages and medias opened after structure
     * are ignored.
     */
    private boolean _parseStructure;

    private boolean _parseReader;

    //Pages may come without an enclosing spread. This boolean handles that situation
    private boolean _collectPageWithoutSpread = false;
    //True when parsing the <extra/> node to prevent including the elements defined in this node twice (ie in <smartZooming> and <smartReading> nodes)
    private boolean _parseExtra = false;
    //True once the <smartReading> or <smartZooming> node of the current reader built its reading motions, so its <extra/> does not build them again
    private boolean _readerMotionsBuilt = false;

    public AVEPDFDocumentParser(Context context, String docPath) {
        super(context, docPath);

        // Resets the static page counter so each new parser numbers its pages from 0.
        PAGE_INDEX = 0;
    }

    // /////////////////////////////////////////////////////////////////////////
    // SAX methods overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Both article and page navigation default to scrolling for this document type.
        _aveDocument.setArticleNavigation(AVEDocument.NavigationModeType.SCROLL);
        _aveDocument.setPageNavigation(AVEDocument.NavigationModeType.SCROLL);
    }

    @Override
    public int getCurrentArticleIndex() {
        // Index of the article being built, or -1 before the first spread or page.
        return _articleIndex;
    }

    @Override
    public int getCurrentPageInArticleIndex() {
        // Each article built here holds exactly one spread, at position 0.
        return 0;
    }

    @Override
    public Page getCurrentPage() {
        // Null between spreads, and during structure it is the spread found by the last page
        // lookup.
        return _currentSpread;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (_collectXML) {

            // For extra, _currentLayoutNode is null, so the first child's name picks the parser.
            // For actions, the preset name "actions" picks it on the first child. If the factory
            // returns null, the next element tries again.
            if (_currentLayoutNode == null) {
                _currentLayoutNode = localName;
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, localName);
            } else if (_layoutElementParser == null) {
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, _currentLayoutNode);
            }

            if (_layoutElementParser != null) {
                // The parent is set before each forwarded event so the element parser can reach
                // back, for example to registerAnchor.
                _layoutElementParser.setParentParser(this);
                _layoutElementParser.startElement(uri, localName, qName, attributes);
            }

        } else if (localName.equalsIgnoreCase("document")) {

            // Zoom is enabled by default, with a maximum scale of 5 when zoomMax is absent.
            _aveDocument.setCanZoom(Constants.parseBoolean(attributes.getValue("canZoom"), true));
            _aveDocument.setZoomMax(Constants.parseFloat(attributes.getValue("zoomMax"), 5));
            _aveDocument.setPageDisplay(Constants.PageDisplay.getPageDisplay(Constants.parseInt(attributes.getValue("pageDisplay"))));

            _aveDocument.setSingleSnapMode(Constants.parseBoolean(attributes.getValue("singleSnap")));
            _aveDocument.setRightToLeftMode(Constants.parseBoolean(attributes.getValue("rightToLeft")));
        } else if (localName.equalsIgnoreCase("pages") && !_parseStructure && !_parsePages) {

            _parsePages = true;

        } else if (localName.equalsIgnoreCase("spread")) {

            _articleIndex++;
            _currentArticle = new Article();
            // Each spread becomes its own Article with a single default layout, which endElement
            // fills at index 0.
            Layout defaultLayout = _aveDocument.createDefaultLayout();
            _currentArticle.getLayouts().add(defaultLayout);

            // The spread is assigned before populatePage so that populatePage treats it as the
            // spread itself and reads its own ressource attribute.
            _currentSpread = new Spread();
            _currentSpread.setReaderSettings(_aveDocument.getReaderSettings());
            _currentSpread.setIndexInArticle(0);
            _currentSpread.setArticleIndex(_articleIndex);
            _currentArticle.setResource(attributes.getValue("ressource"));
            _currentSpread.setLayoutDescriptions(_aveDocument.getLayoutDesc());

            populatePage(attributes, _currentSpread);

            // A spread-level preview path marks the spread as having one concatenated preview
            // image instead of per-page previews.
            if (!TextUtils.isEmpty(_currentSpread.getPreviewFilePath())) {
                _currentSpread.setHasConcatPreview(true);
            }

        } else if (localName.equalsIgnoreCase("page")) {

            // Inside pages, page is a sub-page of the current spread; inside structure, it only
            // selects an existing spread by pageId.
            if (_parsePages) {

                Page page = new Page();
                page.setReaderSettings(_aveDocument.getReaderSettings());
                page.setLayoutDescriptions(_aveDocument.getLayoutDesc());

                populatePage(attributes, page);

                // Page numbering is global across the whole document, not per spread.
                page.setPageIndex(String.valueOf(PAGE_INDEX));
                PAGE_INDEX++;

                // Special case here: if _currentSpread is null, it mean the
                // page is not preceded be a "spread" element.
                if (_currentSpread == null) {
                    // Set so that the end tag of this page, not a spread end tag, closes and
                    // commits the spread created below.
                    _collectPageWithoutSpread = true;

                    // Add the page in a new default spread.
                    _articleIndex++;
                    _currentArticle = new Article();
                    Layout defaultLayout = _aveDocument.createDefaultLayout();
                    _currentArticle.getLayouts().add(defaultLayout);

                    _currentSpread = new Spread();
                    _currentSpread.setReaderSettings(_aveDocument.getReaderSettings());
                    _currentSpread.setLayoutDescriptions(_aveDocument.getLayoutDesc());
                    // The spread borrows the page's index and name. That index becomes the
                    // _spreads key used later by structure lookups.
                    _currentSpread.setIndex(page.getIndex());
                    _currentSpread.setName(page.getName());
                    _currentSpread.setIndexInArticle(0);
                    _currentSpread.setArticleIndex(_articleIndex);
                }

                _currentSpread.getPages().add(page);

            } else if (_parseStructure) {
                // Null when no spread with that pageId has closed yet, which disables the scene
                // handler below until the next page.
                _currentSpread = _spreads.get(attributes.getValue("pageId"));
            }

        } else if (localName.equalsIgnoreCase("medias") && !_parseStructure) {

            _parseMedias = true;

        } else if (localName.equalsIgnoreCase("media") && _parseMedias) {

            _currentMedia = new Media();
            _currentMedia.setId(attributes.getValue("id"));
            _currentMedia.setMediaType(Constants.MediaType.getMediaType(Constants.parseInt(attributes.getValue("type"))));
            _currentMedia.setSize(new Constants.Size(Constants.parseFloat(attributes.getValue("width")), Constants
                    .parseFloat(attributes.getValue("height"))));
            _currentMedia.setDefaultLocale(attributes.getValue("lang"));

        } else if (localName.equalsIgnoreCase("locale") && _parseMedias && _currentMedia != null) {

            _currentMedia.setFileForLocal(attributes.getValue("fileName"), attributes.getValue("lang"));

        } else if (localName.equalsIgnoreCase("structure")) {

            _parseStructure = true;

        } else if (localName.equalsIgnoreCase("scene") && _parseStructure && _currentSpread != null) {

            // Missing attributes go to Constants.parseFloat; the scene rectangle is in the
            // spread's coordinate space and is later used as the frame of actions and reading
            // zones.
            float x = Constants.parseFloat(attributes.getValue("x"));
            float y = Constants.parseFloat(attributes.getValue("y"));
            float w = Constants.parseFloat(attributes.getValue("width"));
            float h = Constants.parseFloat(attributes.getValue("height"));
            _currentScene = attributes.getValue("id");
            // A scene is tied to whichever spread the enclosing structure page selected.
            _scenes.put(_currentScene, _currentSpread);
            _sceneRects.put(_currentScene, new Constants.Rect(x, y, w, h));
            registreScenes(_currentScene, _currentSpread);

            _aveDocument.getSceneRect().put(_currentScene, new Constants.Rect(x, y, w, h));

        } else if (localName.equalsIgnoreCase("shot") && _parseStructure && _currentScene != null) {

            float x = Constants.parseFloat(attributes.getValue("x"));
            float y = Constants.parseFloat(attributes.getValue("y"));
            float w = Constants.parseFloat(attributes.getValue("width"));
            float h = Constants.parseFloat(attributes.getValue("height"));
            _currentShotId = attributes.getValue("id");
            // The shot is bound to the scene open at that moment, so shots are only recorded
            // inside a scene.
            _shots.put(_currentShotId, _currentScene);
            _shotRects.put(_currentShotId, new Constants.Rect(x, y, w, h));
            _sceneTypes.put(_currentScene, attributes.getValue("type"));

            _aveDocument.getSceneType().put(_currentScene, attributes.getValue("type"));

        } else if (localName.equalsIgnoreCase("actions") && _parseStructure && _currentScene != null) {

            // Child elements of actions are forwarded to a parser created on the first child using
            // the name "actions".
            _collectXML = true;

            _currentLayoutNode = localName;
            _layoutElementParser = null;

        } else if (localName.equalsIgnoreCase("reader") && _parseStructure) {
            _parseReader = true;

            // Scene order comes from scene_list, or from start_scene and end_scene; it is resolved
            // when extra or smartReading closes.
            _currentReaderType = attributes.getValue("type");
            _currentReaderSceneList = attributes.getValue("scene_list");
            _currentReaderStartScene = attributes.getValue("start_scene");
            _currentReaderEndScene = attributes.getValue("end_scene");

        } else {

            // A <smartReading> node inside <structure> builds the reading motion description here
            if (localName.equalsIgnoreCase("smartReading") && _parseStructure) {

                _currentRMDescription = new ReadingMotionDescription();

                // Each style attribute is optional and falls back to the constant in its else
                // branch; colours are given as RGBA and converted to ARGB because Color.parseColor
                // reads an alpha prefix.
                if (attributes.getValue("statsInfo") != null) {
                    _currentRMDescription.setStatTag(attributes.getValue("statsInfo"));
                }

                if (attributes.getValue("showOverlay") != null) {
                    _currentRMDescription.setShowOverlay(Boolean.parseBoolean(attributes.getValue("showOverlay")));
                } else {
                    _currentRMDescription.setShowOverlay(true);
                }

                if (attributes.getValue("backgroundColor") != null) {
                    String rgba = Constants.RGBAtoARGB(attributes.getValue("backgroundColor"));
                    _currentRMDescription.setBackgroundColor(Color.parseColor(rgba));
                } else {
                    // Default fill is white at alpha 76 out of 255, about 30 percent opacity.
                    _currentRMDescription.setBackgroundColor(Color.argb(76, 255, 255, 255));
                }

                if (attributes.getValue("borderColor") != null) {
                    String rgba = Constants.RGBAtoARGB(attributes.getValue("borderColor"));
                    _currentRMDescription.setBorderColor(Color.parseColor(rgba));
                } else {
                    _currentRMDescription.setBorderColor(Color.rgb(216, 216, 216));
                }

                if (attributes.getValue("shadowColor") != null) {
                    String rgba = Constants.RGBAtoARGB(attributes.getValue("shadowColor"));
                    _currentRMDescription.setShadowColor(Color.parseColor(rgba));
                } else {
                    _currentRMDescription.setShadowColor(Color.rgb(191, 191, 191));
                }

                if (attributes.getValue("shadowBlur") != null) {
                    _currentRMDescription.setShadowBlur(Float.parseFloat(attributes.getValue("shadowBlur")));
                } else {
                    _currentRMDescription.setShadowBlur(5f);
                }

                if (attributes.getValue("shadowOffsetX") != null) {
                    _currentRMDescription.setShadowOffsetX(Float.parseFloat(attributes.getValue("shadowOffsetX")));
                } else {
                    _currentRMDescription.setShadowOffsetX(5f);
                }

                if (attributes.getValue("shadowOffsetY") != null) {
                    _currentRMDescription.setShadowOffsetY(Float.parseFloat(attributes.getValue("shadowOffsetY")));
                } else {
                    _currentRMDescription.setShadowOffsetY(5f);
                }

                if (attributes.getValue("borderWidth") != null) {
                    _currentRMDescription.setBorderWidth(Float.parseFloat(attributes.getValue("borderWidth")));
                } else {
                    _currentRMDescription.setBorderWidth(5f);
                }

            } else if (localName.equalsIgnoreCase("extra") && _parseReader && _currentReaderType != null) {

                // Extra collects one layout element that endElement copies onto every scene of the
                // reader.
                _collectXML = true;

                _currentLayoutNode = null;

                // Lets the smartReading end handler skip motion building while inside extra.
                _parseExtra = true;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The element parser sees the end tag first. While it reports that it is not done, this
        // class handles nothing else, so nested end tags inside actions or extra cannot end the
        // sections below.
        if (_collectXML && _layoutElementParser != null) {

            _layoutElementParser.endElement(uri, localName, qName);

            if (!_layoutElementParser.isDone()) {
                return;
            }
        }

        if (localName.equalsIgnoreCase("pages") && _parsePages) {

            _parsePages = false;

        } else if ((localName.equalsIgnoreCase("spread") || (localName.equalsIgnoreCase("page") && _collectPageWithoutSpread))
                && _parsePages && _currentSpread != null) {

            // A spread without sub-pages still needs a page number, so it takes the next value of
            // the global counter; spreads with sub-pages were numbered through their pages.
            if (_currentSpread.getPages().size() == 0 && _currentSpread.getName() != null) {
                _currentSpread.setPageIndex(String.valueOf(PAGE_INDEX));
                PAGE_INDEX++;
            }

            // Backgrounds are built at the end tag because every sub-page and its size must
            // already be known.
            buildLayoutElementsBackground(_currentSpread);

            _currentArticle.getLayouts().get(0).getPages().add(_currentSpread);
            _currentSpread.setParentLayout(_currentArticle.getLayouts().get(0));
            _aveDocument.add(_currentArticle);

            // Keyed by index, which comes from pageId or, for a page without a spread, from the
            // page's own index.
            _spreads.put(_currentSpread.getIndex(), _currentSpread);
            _currentSpread = null;
            // Clearing the spread makes the next page without a spread start a fresh spread.
            _collectPageWithoutSpread = false;

        } else if (localName.equalsIgnoreCase("medias") && _parseMedias) {

            _parseMedias = false;

        } else if (localName.equalsIgnoreCase("media") && _parseMedias && _currentMedia != null) {

            // Media are stored by id. A second media with the same id replaces the first.
            _aveDocument.getMedias().put(_currentMedia.getId(), _currentMedia);

        } else if (localName.equalsIgnoreCase("scene") && _parseStructure && _currentSpread != null) {

            // Closing the scene stops shots and actions from binding to it.
            _currentScene = null;

        } else if (localName.equalsIgnoreCase("actions") && _parseStructure && _currentScene != null) {

            if (_layoutElementParser != null) {

                try {
                    // The element is attached to the scene's spread and framed by the scene
                    // rectangle relative to the spread size.
                    Spread page = _scenes.get(_currentScene);

                    LayoutElementDescription desc = _layoutElementParser.getLayoutElementDescription();
                    desc.setFrame(_sceneRects.get(_currentScene), page.getSize());

                    page.add(desc);

                } catch (Exception e) {
                    // Failures are logged and swallowed so the rest of the document still parses;
                    // the collection state below is reset either way.
                    Log.e("AVEPdfDocumentParser", e.toString());
                    e.printStackTrace();
                }

            }

            _collectXML = false;
            _layoutElementParser = null;
            _currentLayoutNode = null;

        } else if (localName.equalsIgnoreCase("reader") && _parseStructure) {

            _parseReader = false;
            // Clearing the flag lets the next reader build its own motions.
            _readerMotionsBuilt = false;
            _currentRMDescription = null;

            _currentReaderSceneList = null;
            _currentReaderType = null;
            _currentReaderStartScene = null;
            _currentReaderEndScene = null;

        } else if (localName.equalsIgnoreCase("extra") && _parseReader && _currentReaderType != null) {

            try {

                String[] scenes = null;

                // Scene order comes from scene_list when it is present and non-empty. Otherwise it
                // comes from start_scene and end_scene. When those are equal, or end_scene is
                // missing, the array holds a single entry.
                if (_currentReaderSceneList != null && _currentReaderSceneList.length() != 0) {
                    scenes = _currentReaderSceneList.split(",");
                } else if (_currentReaderStartScene != null) {
                    if (_currentReaderEndScene != null && !_currentReaderStartScene.equals(_currentReaderEndScene)) {
                        scenes = new String[]{_currentReaderStartScene, _currentReaderEndScene};
                    } else {
                        scenes = new String[]{_currentReaderStartScene};
                    }
                }

                // Motions are built here only if smartReading or smartZooming of the same reader
                // has not already built them.
                if ((_currentReaderType.contentEquals(ReadingMotion.TYPE_SMART_READING) || _currentReaderType.contentEquals(ReadingMotion.TYPE_SMART_ZOOM)) && scenes != null && !_readerMotionsBuilt) {
                    populateReadingMotions(scenes);
                }

                if (_layoutElementParser != null && scenes != null) {

                    String sceneID;

                    for (String scene : scenes) {

                        sceneID = scene;

                        Spread spread = _scenes.get(sceneID);

                        // Each scene gets its own clone, so each copy can carry its own frame.
                        LayoutElementDescription desc = (LayoutElementDescription) _layoutElementParser.getLayoutElementDescription().clone();

                        Constants.Rect sceneRect = _sceneRects.get(sceneID);
                        desc.setFrame(sceneRect, spread.getSize());

                        spread.add(desc);
                        // Records layout element id to scene id in the document.
                        registerLayoutElement(sceneID, desc.getID());

                        if (_layoutElementParser instanceof LEMarkerParser) {
                            // Marker elements also register an anchor pointing at the element, in
                            // the article of the scene's spread, page 0.
                            LEMarkerDescription markerDesc = (LEMarkerDescription) _layoutElementParser.getLayoutElementDescription();

                            Anchor anchor = ((LEMarkerParser) _layoutElementParser).getAnchor();
                            anchor.setLayoutElementID(markerDesc.getID());
                            anchor.setArticleIndex(spread.getArticleIndex());
                            anchor.setPageIndexInArticle(0);
                            if (anchor != null) {
                                registerAnchor(anchor);
                            }

                            spread.addMarker(markerDesc);
                        }
                    }
                }

            } catch (Exception e) {
                // An exception stops the remaining scenes of this reader but is only logged; the
                // reader state below is still cleared.
                Log.e("AVEPdfDocumentParser", e.toString());
                e.printStackTrace();
            }

            _currentRMDescription = null;
            _currentReaderSceneList = null;
            _currentReaderStartScene = null;
            _currentReaderEndScene = null;
            _currentReaderType = null;

            _collectXML = false;
            _currentLayoutNode = null;
            _layoutElementParser = null;

        } else if ((localName.equalsIgnoreCase("smartReading") || localName.equalsIgnoreCase("smartZooming")) && _parseReader
                && _currentReaderType != null && _currentReaderSceneList != null && _currentReaderSceneList.length() != 0) {

            // If it was defined in <extra/>, ignore the <smartReading> node.
            if (!_parseExtra) {
                // Unlike extra, this path needs a non-empty scene_list; start_scene and end_scene
                // are not used here.
                String[] scenes = _currentReaderSceneList.split(",");
                if (_currentReaderType.contentEquals(ReadingMotion.TYPE_SMART_READING) || _currentReaderType.contentEquals(ReadingMotion.TYPE_SMART_ZOOM)) {
                    populateReadingMotions(scenes);
                    // Marks the motions as built so the reader's extra does not add a second set.
                    _readerMotionsBuilt = true;
                }
            }

        }

        // Runs after every branch above so the flag drops even when extra closed without a reader
        // type.
        if (localName.equalsIgnoreCase("extra")) {
            _parseExtra = false;
        }
    }

    /**
     * Adds the background layers of a finished spread. A spread without sub-pages gets one element
     * for itself, at position 0 so it lies before anything already added. Otherwise each sub-page
     * gets one element, appended in order at its horizontal offset. A file name containing ".pdf"
     * produces a PDF element, anything else an image element.
     */
    private void buildLayoutElementsBackground(Spread currentSpread) {
        LayoutElementDescription layoutElementDesc = null;
        Constants.Point pOrigin;

        // Spread without sub-pages: the spread itself is the background.
        if (currentSpread.getPages().isEmpty()) {
            pOrigin = new Constants.Point(0.0, 0.0);
            if (currentSpread.getFileName().contains(".pdf")) {
                layoutElementDesc = createLEPDFDescription(currentSpread, currentSpread, pOrigin);
            } else {
                layoutElementDesc = createLEImageDescription(currentSpread, currentSpread, pOrigin);
            }
            currentSpread.add(0, layoutElementDesc);
            currentSpread.addBackgroundElement(layoutElementDesc);
        } else {
            int subPagesSize = currentSpread.getPages().size();
            for (int subPageIndex = 0; subPageIndex < subPagesSize; subPageIndex++) {
                Page subPage = currentSpread.getPages().get(subPageIndex);
                // Sub-pages sit side by side, so only x varies, taken from the spread's layout for
                // that index.
                pOrigin = new Constants.Point(currentSpread.getOffsetXForPageAtIndex(subPageIndex), 0.0);
                if (subPage.getFileName().contains(".pdf")) {
                    layoutElementDesc = createLEPDFDescription(currentSpread, subPage, pOrigin);
                } else {
                    layoutElementDesc = createLEImageDescription(currentSpread, subPage, pOrigin);
                }
                currentSpread.add(layoutElementDesc);
                currentSpread.addBackgroundElement(layoutElementDesc);
            }
        }
        // The spread is marked as having a preview whichever branch ran.
        currentSpread.setHasPreview(true);
    }

    /**
     * Create the pdf description from a spread and a page
     */
    public LEPDFDescription createLEPDFDescription(Spread spread, Page pageOrSpread, Constants.Point origin) {
        // Builds a background PDF element for a spread or for one sub-page of it. The file path is
        // resolved under the spread's part folder. The frame is expressed as fractions of the
        // spread size, the source rectangle covers the whole PDF page, and the unique id is
        // derived from the file name, article index and PDF page index.
        FileSource fileSrc = new FileSource();
        fileSrc.setType(Constants.FileSourceType.File);
        fileSrc.setRelativePath(pageOrSpread.getFileName());

        String resourceName = spread.getResourceName();
        String partPath = "";

        String partFolder = ReaderEngineConstants.ZAVE_PART_FOLDER + File.separator;

        if (!StringUtils.isNullOrEmpty(resourceName)) {
            // Example: resource "issue1" becomes the part folder, a separator, then "issue1"; a
            // resource that already starts with the part folder is kept unchanged.
            partPath = resourceName.startsWith(partFolder) ? resourceName : partFolder + resourceName;
        }

        // Parts live under the part folder, which is added unless the resource name already
        // starts with it. An empty resource name resolves straight to the document root.
        String resourcesPath = _documentPath + File.separator + partPath + File.separator;

        fileSrc.setAbsoluteFilePath(resourcesPath + pageOrSpread.getFileName());

        String previewsFilePath = spread.getPreviewFilePath();
        boolean useTiles = false;
        // Tiling only when scaled is enabled when the spread has a jpg or png preview to show at
        // normal scale.
        if (!StringUtils.isNullOrEmpty(previewsFilePath) && (previewsFilePath.contains(".jpg") || previewsFilePath.contains(".png"))) {
            useTiles = true;
        }

        // Find the relative size
        Constants.Size pageSize = new Constants.Size(pageOrSpread.getSize().width / spread.getSize().width, pageOrSpread.getSize().height / spread.getSize().height);

        // Find the relative origin
        origin.x = origin.x / spread.getSize().width;
        origin.y = origin.y / spread.getSize().height;

        Constants.Rect layoutElementRelativeFrame = new Constants.Rect(origin, pageSize);

        LEPDFDescription iLayoutElementDesc = new LEBackgroundPDFDescription();
        iLayoutElementDesc.setSrcRect(new Constants.Rect(0.0, 0.0, 1.0, 1.0));

        iLayoutElementDesc.setRelativeFrame(layoutElementRelativeFrame, spread.getSize());

        iLayoutElementDesc.setFileSource(fileSrc);
        iLayoutElementDesc.setPageIndex(pageOrSpread.getIndexInPDF());
        iLayoutElementDesc.setBackgroundColor(Color.WHITE);

        iLayoutElementDesc.setTileOnlyWhenScaledEnabled(useTiles);

        String pdfFilename = pageOrSpread.getFileName();

        // A sub-page without a file name falls back to the spread's file for the id. Null becomes
        // "" so the concatenation below never contains "null".
        if (TextUtils.isEmpty(pdfFilename)) {
            pdfFilename = spread.getFileName();
        }

        if (pdfFilename == null) {
            pdfFilename = "";
        }

        // For example, file "a.pdf", article 3 and PDF page 7 are hashed as "a.pdf3-7", which
        // gives the same page the same id on every parse.
        iLayoutElementDesc.setUniqueID(MD5.getHashString(pdfFilename + pageOrSpread.getArticleIndex() + "-" + pageOrSpread.getIndexInPDF()));

        // For a sub-page, show its preview as background image
        if (pageOrSpread != spread && !TextUtils.isEmpty(pageOrSpread.getPreviewFilePath())) {
            iLayoutElementDesc.setBackgroundImagePath(pageOrSpread.getPreviewFilePath());
        }

        return iLayoutElementDesc;
    }

    /**
     * Image counterpart of createLEPDFDescription, with the same relative-frame arithmetic. It
     * does not mutate the origin, and it takes its id from the document's unique-id generator
     * instead of a hash.
     */
    private LEImageDescription createLEImageDescription(Spread spread, Page pageOrSpread, Constants.Point origin) {

        Constants.Size doublePageSize = spread.getSize();
        // Find the relative size
        Constants.Size pageSize = new Constants.Size(pageOrSpread.getSize().width / doublePageSize.width, pageOrSpread.getSize().height / doublePageSize.height);
        // Find the relative origin
        Constants.Rect layoutElementRelativeFrame = new Constants.Rect(new Constants.Point(origin.x / doublePageSize.width, origin.y / doublePageSize.height), pageSize);

        LEImageDescription iLayoutElementDesc = new LEImageDescription();

        iLayoutElementDesc.setUniqueID(_aveDocument.createUniqueId());
        iLayoutElementDesc.setRelativeFrame(layoutElementRelativeFrame, doublePageSize);

        iLayoutElementDesc.setIsButton(false);
        iLayoutElementDesc.setFullScreen(false);
        iLayoutElementDesc.setTransparentInLayout(false);
        // Unlike the PDF path, the image path is rooted at the document path, with no part folder.
        iLayoutElementDesc.setFileName(_documentPath, pageOrSpread.getFileName());
        iLayoutElementDesc.setCellBackgroundColor(Color.TRANSPARENT);
        iLayoutElementDesc.setPanZoom(false);

        return iLayoutElementDesc;

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // Text content is forwarded only during collection; otherwise it goes to the superclass
        // alone.
        if (_collectXML && _layoutElementParser != null) {

            _layoutElementParser.characters(ch, start, length);

        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Utilities methods
    // /////////////////////////////////////////////////////////////////////////

    private void populateReadingMotions(String[] scenes) {
        // Turns an ordered scene list into reading motions. Consecutive scenes on the same spread
        // become zones of one motion; a change of spread links the previous motion to a motion on
        // the new spread. Example with s1 and s2 on spread A and s3 on spread B: motion A holds
        // zones s1 and s2, its next is B, and motion B holds s3 with previous A.
        _currentMotions = new HashMap<Spread, ReadingMotion>();

        String sceneID = scenes[0];
        // The first scene's spread seeds the chain, so in the first pass spread equals
        // currentSpread and the scene becomes a zone of that spread's motion.
        Spread spread = _scenes.get(sceneID);

        String RMType = ReadingMotion.TYPE_SMART_READING;
        if (_currentReaderType.contentEquals(ReadingMotion.TYPE_SMART_ZOOM)) {
            RMType = ReadingMotion.TYPE_SMART_ZOOM;
        }

        for (String scene : scenes) {
            sceneID = scene;
            Spread currentSpread = _scenes.get(sceneID);
            // m is always the open motion of the previous scene's spread, not of the current
            // scene.
            ReadingMotion m = getOrCreateReadingotionForSpread(sceneID, spread);

            m.setReadingMotionDescription(_currentRMDescription);

            // Same spread as the previous scene: the scene becomes a new zone of the current
            // motion.
            if (spread == currentSpread) {
                m.getReadingZones().add(newReadingZone(sceneID));
                m.setType(RMType);
            } else {
                ReadingMotion currentSpreadRM = getOrCreateReadingotionForSpread(sceneID, currentSpread);

                // Returning to a spread whose motion already links onward, as in A, B, A, would
                // create a cycle. That motion is committed to the spread, and a new one is opened
                // for the revisit.
                if (currentSpreadRM.getNextReadingMotion() != null) {
                    currentSpread.getReadingMotions().add(currentSpreadRM);
                    _currentMotions.remove(currentSpread);
                    currentSpreadRM = getOrCreateReadingotionForSpread(sceneID, currentSpread);
                }

                currentSpreadRM.getReadingZones().add(newReadingZone(sceneID));
                currentSpreadRM.setType(RMType);
                currentSpreadRM.setReadingMotionDescription(_currentRMDescription);
                m.setType(RMType);
                m.setNextReadingMotion(currentSpreadRM);
                currentSpreadRM.setPreviousReadingMotion(m);
                spread = currentSpread;
            }
        }

        // commit the left motion

        for (Map.Entry<Spread, ReadingMotion> entry : _currentMotions.entrySet()) {
            // Motions that are still open are committed only here, so each spread receives them
            // after any motions committed in the loop.
            entry.getKey().getReadingMotions().add(entry.getValue());
        }

        _currentMotions = null;

    }

    /**
     * The zone of a scene, carrying all shots registered for it. Every shot is scanned, so the
     * cost grows with the number of shots times the number of scenes.
     */
    private ReadingZone newReadingZone(String sceneID) {
        ReadingZone z = new ReadingZone();
        z.setSceneID(sceneID);
        z.setZone(_sceneRects.get(sceneID));
        // The scene type string from the shots is parsed as an int to select the zone type.
        z.setType(Constants.ReadingZoneType.getReadingZoneType(Constants.parseInt(_sceneTypes.get(sceneID))));
        for (String shotID : _shots.keySet()) {
            if (_shots.get(shotID).equals(sceneID)) {
                z.getShots().add(shotID);
                z.getShotRects().put(shotID, _shotRects.get(shotID));
            }
        }
        return z;
    }

    /**
     * Static, so it is shared by every instance of this class; the constructor resets it to 0.
     */
    private static int PAGE_INDEX = 0;

    /**
     * Fills a page or spread from its attributes. A sub-page takes its resource folder from the
     * enclosing spread, while a spread, or a page with no spread yet, uses its own ressource
     * attribute. That folder prefixes the preview path. The thumbnail path is rooted at the
     * document path.
     */
    private void populatePage(Attributes attributes, Page page) {
        page.setIndex(attributes.getValue("pageId"));

        String spreadResourceName = "";

        if (page != _currentSpread && _currentSpread != null) {
            spreadResourceName = _currentSpread.getResourceName();
        } else {
            spreadResourceName = attributes.getValue("ressource");
        }

        String partPath = "";

        String partFolder = ReaderEngineConstants.ZAVE_PART_FOLDER + File.separator;

        if (!StringUtils.isNullOrEmpty(spreadResourceName)) {
            partPath = spreadResourceName.startsWith(partFolder) ? spreadResourceName : partFolder + spreadResourceName;
        }

        String resourcesPath = _documentPath + File.separator + partPath + File.separator;

        page.setResourceName(attributes.getValue("ressource"));
        page.setResourcesPath(resourcesPath);

        // Registers the page under the spread's resource name, so sub-pages are grouped with their
        // spread's part.
        _aveDocument.addPart(spreadResourceName, page);

        String id = attributes.getValue("id");

        // The id attribute wins, and singlePageId is the fallback.
        if (id != null) {
            page.setId(attributes.getValue("id"));
        } else {
            page.setId(attributes.getValue("singlePageId"));
        }

        page.setName(attributes.getValue("name"));
        page.setFileName(attributes.getValue("fileName"));

        String previewPath = attributes.getValue("preview");
        if (!StringUtils.isNullOrEmpty(previewPath)) {
            page.setPreviewFilePath(resourcesPath + previewPath);
        }

        String thumbPath = attributes.getValue("thumbnail");
        if (!StringUtils.isNullOrEmpty(thumbPath)) {
            page.setThumbnailFilePath(_documentPath + File.separator + thumbPath);
        }

        String statTag = attributes.getValue("statsInfo");
        // statsInfo is preferred, and stat is read only when statsInfo is absent.
        if (statTag == null) {
            statTag = attributes.getValue("stat");
        }
        page.setStatTag(statTag);

        String widthStr = attributes.getValue("width");
        String heightStr = attributes.getValue("height");

        if (widthStr != null && heightStr != null) {
            Point screenSize = DeviceUtils.getDisplaySize(_context);
            float w = Constants.parseFloat(widthStr);
            float h = Constants.parseFloat(heightStr);
            float pageWidth = screenSize.x;
            page.setSize(new Constants.Size(w, h));
            // Scale relative to the screen width: a 1536-wide page on a 768-pixel-wide display
            // gives 2.0.
            page.setOriginalScale(w / pageWidth);
        }

        String indexInPdfStr = attributes.getValue("indexInPdf");
        if (indexInPdfStr != null) {
            page.setIndexInPDF(Constants.parseInt(indexInPdfStr));
        }

        page.setBackgroundColor(attributes.getValue("backgroundColor"));

        // For a spread this runs after its id was set above. Each sub-page registers the same
        // anchor again, which replaces the earlier entry under the same name.
        if (_currentSpread != null && _currentSpread.getId() != null) {
            Anchor spreadAnchor = new Anchor(_currentSpread.getId());
            spreadAnchor.setArticleIndex(_currentSpread.getArticleIndex());
            spreadAnchor.setPageIndexInArticle(0);
            registerAnchor(spreadAnchor);
        }
    }

    @Override
    public void registerAnchor(Anchor anchor) {
        // Anchors are keyed by name, so a later anchor with the same name replaces an earlier one.
        _aveDocument.getAnchors().put(anchor.getName(), anchor);
    }

    public void registreScenes(String id, Spread page) {
        _aveDocument.getScenes().put(id, page);
    }

    public void registerLayoutElement(String sceneID, String layoutElementID) {
        // Stored as layout element id to scene id, the reverse of the parameter order.
        _aveDocument.getLayoutElementsByScenes().put(layoutElementID, sceneID);
    }

    /**
     * Keeps at most one open motion per spread in _currentMotions and requires it to be non-null,
     * so it is only valid inside populateReadingMotions.
     */
    private ReadingMotion getOrCreateReadingotionForSpread(String sceneID, Spread spread) {
        ReadingMotion m = _currentMotions.get(spread);
        if (m == null) {
            m = new ReadingMotion();
            // A motion identifies its spread by the spread's index.
            m.setPageID(spread.getIndex());

            _currentMotions.put(spread, m);
        }
        return m;
    }
}
