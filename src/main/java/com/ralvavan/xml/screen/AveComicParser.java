/*
 * Builds an AveComic from a comic folder's description file: parse(String) finds and opens the
 * file, and parse(InputStream) runs a SAX reader with a fresh handler. As elements open, the
 * handler keeps the current page and scene in fields and counts nesting depth to tell the root
 * apart. A scene is attached to its page when it closes, and a page to the comic when it closes. A
 * page without a file, an unreadable number, a missing size where one is needed, or a comic with
 * no page all end in a SAXException.
 */
package com.ralvavan.xml.screen;

import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a screen comic from the comicInfo.proj (or else comicInfo.xml) of a comic folder:
 *
 * <pre>
 * &lt;comic id="..." title="..."&gt;
 *   &lt;devices&gt;&lt;device type="Screen"/&gt;&lt;/devices&gt;          (read by ReaderFactory, ignored here)
 *   &lt;page id="p1" file="pages/p1.jpg" width="1200" height="1800"&gt;
 *     &lt;scene id="s1" x="0" y="0" width="1200" height="600"&gt;  (page pixels)
 *       &lt;shot id="s1a" x="0" y="0" width="0.5" height="1"/&gt;  (fractions of the scene)
 *     &lt;/scene&gt;
 *   &lt;/page&gt;
 * &lt;/comic&gt;
 * </pre>
 *
 * Missing ids are numbered; a scene without bounds covers its page; a page without scenes gets one
 * such scene; a shot without bounds covers its scene.
 */
public class AveComicParser extends DefaultHandler {

    /**
     * Tried in this order, so comicInfo.proj wins when both exist.
     */
    public static final String[] COMIC_INFO_FILES = { "comicInfo.proj", "comicInfo.xml" };

    private AveComic _comic;
    private AvePage _page;
    private AveScene _scene;
    /**
     * Depth before the current element opens; it is 0 only for the root.
     */
    private int _depth;

    /**
     * The description file of the comic folder, or null when it has none.
     */
    public static File findComicInfo(String comicFolder) {
        for (String name : COMIC_INFO_FILES) {
            File file = new File(comicFolder, name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The stream is closed in finally even when parsing throws.
     */
    public static AveComic parse(String comicFolder) throws IOException, SAXException {
        File file = findComicInfo(comicFolder);
        if (file == null) {
            throw new FileNotFoundException("No comicInfo.proj or comicInfo.xml in " + comicFolder);
        }
        InputStream in = new FileInputStream(file);
        try {
            return parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * ParserConfigurationException is wrapped, so callers only see IOException or SAXException; a
     * document whose root holds no page element is rejected after parsing.
     */
    public static AveComic parse(InputStream in) throws IOException, SAXException {
        AveComicParser handler = new AveComicParser();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(in));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        if (handler._comic == null || handler._comic.getPageCount() == 0) {
            throw new SAXException("The comic has no page");
        }
        return handler._comic;
    }

    @Override
    public void startDocument() {
        _comic = new AveComic();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // With namespace awareness localName is filled; qName is the fallback when it is empty.
        String name = localName.length() > 0 ? localName : qName;
        // Post-increment: tests the depth before this element, then counts it.
        if (_depth++ == 0) {
            // the root element, whatever its name
            _comic.setComicID(attributes.getValue("id"));
            _comic.setTitle(attributes.getValue("title"));
        } else if (name.equals("page")) {
            _page = new AvePage();
            // Missing ids are numbered from the pages already added, e.g. a third page without an
            // id becomes page3.
            _page.setPageID(value(attributes, "id", "page" + (_comic.getPageCount() + 1)));
            _page.setFileName(attributes.getValue("file"));
            if (_page.getFileName() == null) {
                throw new SAXException("page " + _page.getPageID() + " has no file");
            }
            // Sizes default to 0, allowed unless the page needs a whole-page scene; the cast drops
            // fractions, so 1200.7 becomes 1200.
            _page.setWidth((int) number(attributes, "width", 0));
            _page.setHeight((int) number(attributes, "height", 0));
        } else if (name.equals("scene") && _page != null) {
            _scene = new AveScene();
            _scene.setSceneID(value(attributes, "id", _page.getPageID() + "-scene" + (_page.getScenes().size() + 1)));
            // Bounds are read only when both width and height are given; x and y default to 0, so
            // width=1200 height=600 alone gives 0,0,1200,600.
            if (attributes.getValue("width") != null && attributes.getValue("height") != null) {
                float x = number(attributes, "x", 0);
                float y = number(attributes, "y", 0);
                _scene.setSceneBounds(new RectF(x, y, x + number(attributes, "width", 0), y + number(attributes, "height", 0)));
            } else {
                _scene.setSceneBounds(wholePage(_page));
            }
        } else if (name.equals("shot") && _scene != null) {
            AveShot shot = new AveShot();
            shot.setShotID(value(attributes, "id", _scene.getSceneID() + "-shot" + (_scene.getShots().size() + 1)));
            float x = number(attributes, "x", 0);
            float y = number(attributes, "y", 0);
            // Width and height default to 1 and x, y to 0, so a bare shot element gets 0,0,1,1,
            // the whole scene.
            shot.setShotBounds(new RectF(x, y, x + number(attributes, "width", 1), y + number(attributes, "height", 1)));
            _scene.addShot(shot);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = localName.length() > 0 ? localName : qName;
        _depth--;
        // A scene joins its page only on close, by then holding all its shots.
        if (name.equals("scene") && _scene != null) {
            _page.addScene(_scene);
            _scene = null;
        } else if (name.equals("page") && _page != null) {
            // A page that closes with no scene gets one covering it, which needs the page's width
            // and height.
            if (_page.getScenes().isEmpty()) {
                AveScene scene = new AveScene();
                scene.setSceneID(_page.getPageID() + "-scene1");
                scene.setSceneBounds(wholePage(_page));
                _page.addScene(scene);
            }
            _comic.addPage(_page);
            _page = null;
        }
    }

    /**
     * Throws instead of returning an empty rect when either size is zero or negative.
     */
    private static RectF wholePage(AvePage page) throws SAXException {
        if (page.getWidth() <= 0 || page.getHeight() <= 0) {
            throw new SAXException("page " + page.getPageID() + " needs width and height for a scene covering it");
        }
        return new RectF(0, 0, page.getWidth(), page.getHeight());
    }

    private static String value(Attributes attributes, String name, String defaultValue) {
        String value = attributes.getValue(name);
        // An empty attribute counts as missing.
        return (value == null || value.length() == 0) ? defaultValue : value;
    }

    /**
     * Blank values give the default and spaces around a number are trimmed.
     */
    private static float number(Attributes attributes, String name, float defaultValue) throws SAXException {
        String value = attributes.getValue(name);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            throw new SAXException("bad number " + name + "=\"" + value + "\"");
        }
    }
}
