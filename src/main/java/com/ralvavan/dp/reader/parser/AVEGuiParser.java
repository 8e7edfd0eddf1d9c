/*
 * Reads a gui XML file, from the app assets or through InputStreamFactory, into menu bar and
 * browse bar descriptions on an existing AVEDocument. The SAX handlers keep nested state: a
 * menuBar holds items, and an action inside an item is handed to an AveActionParser that gets
 * every event until it is done. The menu bar reaches the document only at its end tag, while a
 * browse bar is applied at once to the layout descriptions already in the document, so the layouts
 * must be loaded before this parser runs. Errors are logged and never thrown.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.parser.layoutelements.AveActionParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import org.apache.commons.io.IOUtils;

/**
 * Parses gui.xml (PDF documents), magazine.xml (magazines) or the asset named by the
 * ExtraOptionGui option: the document's menu bar and browse bars (format in formats.md).
 */
public class AVEGuiParser extends DefaultHandler {

    private static final String LOG_TAG = "AVEGuiParser";

    private Context _context;

    private AVEDocument _aveDocument;

    private String _guiPath;

    /**
     * Chooses between the assets and InputStreamFactory for opening, and whether image paths get
     * the document folder prefixed.
     */
    private boolean _isAsset;

    /**
     * Non-null between menuBar tags; items outside a menu bar are ignored.
     */
    private MenuBarDescription _menuBar;

    /**
     * Non-null between item tags; an action outside an item is ignored.
     */
    private MenuBarItemDescription _currentItem;

    /**
     * While set, it receives every start, end and characters event, nested tags included, until it
     * reports isDone.
     */
    private AveActionParser _actionParser;

    public AVEGuiParser(Context context, AVEDocument aveDocument, String guiPath, boolean isAsset) {
        _context = context;
        _aveDocument = aveDocument;
        _guiPath = guiPath;
        _isAsset = isAsset;
    }

    public void parseDocument() {
        InputStream in = null;
        try {
            if (_isAsset) {
                in = _context.getAssets().open(_guiPath);
            } else {
                in = InputStreamFactory.getInstance().createInputStream(_guiPath);
            }
            if (in == null) {
                Log.e(LOG_TAG, "Can't open " + _guiPath);
                return;
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Needed so that localName is filled in, since every tag check compares localName.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Parse error in " + _guiPath + " : " + e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
        super.startElement(uri, localName, qName, a);

        // The action parser takes events first, so tags inside an action never reach the branches
        // below.
        if (_actionParser != null) {
            _actionParser.startElement(uri, localName, qName, a);
        } else if (localName.equalsIgnoreCase("menuBar")) {
            _menuBar = new MenuBarDescription();
            _menuBar.setBarType(Constants.parseInt(a.getValue("type"), MenuBarDescription.BAR_TYPE_DEFAULT));
            if (a.getValue("height") != null) {
                _menuBar.setHeight(Constants.parseInt(a.getValue("height")));
            }
            if (a.getValue("position") != null) {
                _menuBar.setPosition(Constants.parseInt(a.getValue("position")));
            }
            if (a.getValue("color") != null) {
                // An unreadable color keeps the bar's current color.
                _menuBar.setColor(LEParser.parseColor(a.getValue("color"), _menuBar.getColor()));
            }
            if (a.getValue("translucent") != null) {
                _menuBar.setTranslucent(Constants.parseBoolean(a.getValue("translucent")));
            }
            _menuBar.setBackgroundImageFilePath(filePath(a.getValue("backgroundImage")));
        } else if (localName.equalsIgnoreCase("item") && _menuBar != null) {
            // The type picks the item kind, and an item without a title gets that kind's default
            // title from the context.
            _currentItem = new MenuBarItemDescription(Constants.parseInt(a.getValue("type")));
            String title = a.getValue("title");
            _currentItem.setTitle(title != null ? title : _currentItem.getDefaultTitle(_context));
            if (a.getValue("textColor") != null) {
                _currentItem.setTextColor(LEParser.parseColor(a.getValue("textColor"), _currentItem.getTextColor()));
            }
            _currentItem.setImageFilePath(filePath(a.getValue("image")));
            _currentItem.setBackgroundFilePath(filePath(a.getValue("background")));
        } else if (localName.equalsIgnoreCase("action") && _currentItem != null) {
            // The action parser is fed the action start tag itself so that it can read its
            // attributes.
            _actionParser = new AveActionParser(_aveDocument);
            _actionParser.startElement(uri, localName, qName, a);
        } else if (localName.equalsIgnoreCase("browseBar")) {
            parseBrowseBar(a);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (_actionParser != null) {
            _actionParser.endElement(uri, localName, qName);
            if (_actionParser.isDone()) {
                AveActionDescription action = _actionParser.getAveAction();
                _actionParser = null;
                // Attached as soon as the action ends; a second action in the same item replaces
                // the first.
                _currentItem.setAveAction(action);
            }
        } else if (localName.equalsIgnoreCase("item") && _currentItem != null) {
            // Added at the end tag so that the item is complete, including its action, when the
            // bar gets it.
            _menuBar.addItem(_currentItem);
            _currentItem = null;
        } else if (localName.equalsIgnoreCase("menuBar") && _menuBar != null) {
            _aveDocument.setMenuBar(_menuBar);
            _menuBar = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (_actionParser != null) {
            _actionParser.characters(ch, start, length);
        }
    }

    /**
     * A {@code <browseBar type="spreadBar|stackBar" layout="id">} sets the bar of that layout, or
     * of every layout when none is named.
     */
    private void parseBrowseBar(Attributes a) {
        BrowseBarDescription bar;
        // Any type other than stackBar, including a missing one, gives a spread bar.
        if ("stackBar".equalsIgnoreCase(a.getValue("type"))) {
            StackBarDescription stackBar = new StackBarDescription();
            // Each attribute falls back to the value the new bar already holds, so absent
            // attributes keep its defaults.
            stackBar.setArticleGap(Constants.parseInt(a.getValue("articleGap"), stackBar.getArticleGap()));
            stackBar.setArticleWidth(Constants.parseInt(a.getValue("articleWidth"), stackBar.getArticleWidth()));
            stackBar.setArticleHeight(Constants.parseInt(a.getValue("articleHeight"), stackBar.getArticleHeight()));
            stackBar.setBarPosition(Constants.parseInt(a.getValue("barPosition"), stackBar.getBarPosition()));
            stackBar.setPageGap(Constants.parseInt(a.getValue("pageGap"), stackBar.getPageGap()));
            stackBar.setScrollDeceleration(Constants.parseInt(a.getValue("scrollDeceleration"), stackBar.getScrollDeceleration()));
            bar = stackBar;
        } else {
            SpreadBarDescription spreadBar = new SpreadBarDescription();
            spreadBar.setColor(LEParser.parseColor(a.getValue("color"), spreadBar.getColor()));
            spreadBar.setTranslucent(Constants.parseBoolean(a.getValue("translucent"), spreadBar.isTranslucent()));
            spreadBar.setPaintMode(Constants.parseInt(a.getValue("paintMode"), spreadBar.getPaintMode()));
            spreadBar.setUseArrows(Constants.parseBoolean(a.getValue("arrows"), spreadBar.useArrows()));
            spreadBar.setCanUseFullScreen(Constants.parseBoolean(a.getValue("fullScreen"), spreadBar.canUseFullScreen()));
            spreadBar.setUsePopup(Constants.parseBoolean(a.getValue("popup"), spreadBar.usePopup()));
            spreadBar.setPopUpSize(Constants.parseInt(a.getValue("popupSize"), spreadBar.getPopUpSize()));
            bar = spreadBar;
        }
        bar.setHeight(Constants.parseInt(a.getValue("height"), bar.getHeight()));
        bar.setPosition(Constants.parseInt(a.getValue("position"), bar.getPosition()));
        bar.setAlwaysVisible(Constants.parseBoolean(a.getValue("alwaysVisible"), bar.isAlwaysVisible()));

        String layoutId = a.getValue("layout");
        if (layoutId != null) {
            // An unknown layout id drops the bar without a log.
            LayoutDescription layout = _aveDocument.getLayoutDesc().get(layoutId);
            if (layout != null) {
                layout.setBrowseBar(bar);
            }
        } else {
            // The same bar object is shared by every layout present at this moment; layouts added
            // later get none.
            for (LayoutDescription layout : _aveDocument.getLayoutDesc().values()) {
                layout.setBrowseBar(bar);
            }
        }
    }

    /**
     * Image paths are relative to the document folder (to the assets for an asset gui).
     */
    private String filePath(String value) {
        // Example: "img/a.png" becomes the document path, a separator and "img/a.png", or stays
        // "img/a.png" for an asset gui; null or "" gives null.
        if (value == null || value.length() == 0) {
            return null;
        }
        return _isAsset ? value : _aveDocument.getDocumentPath() + File.separator + value;
    }
}
