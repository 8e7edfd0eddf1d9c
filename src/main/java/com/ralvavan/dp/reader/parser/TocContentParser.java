/*
 * Reads a table-of-contents XML file and turns its nested entry elements into a TocContent tree in
 * one SAX pass. parseDocument creates a fresh result, opens the file through InputStreamFactory
 * and feeds the SAX parser with this handler. startElement reads the toc title and attaches each
 * new entry either to the top level or to the innermost open entry. endElement pops that entry
 * again, so _openEntries mirrors the current XML nesting. Read or parse errors are only logged,
 * and whatever was built by then is returned.
 */
package com.ralvavan.dp.reader.parser;

import android.util.Log;

import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import org.apache.commons.io.IOUtils;

/**
 * Parses a table of contents: {@code <toc title><entry title target>…nested entries…</entry></toc>}
 * (target: page id, anchor name or file of the entry).
 */
public class TocContentParser extends DefaultHandler {

    private static final String LOG_TAG = "TocContentParser";

    /**
     * Folder of the document, stored on the result as its document path.
     */
    private String _documentFolder;

    /**
     * Path handed to InputStreamFactory to open the TOC XML.
     */
    private String _tocXmlPath;

    /**
     * Replaced on each parseDocument call; the SAX callbacks write into it while parsing.
     */
    private TocContent _tocContent;

    /** Entries being read, innermost last. */
    private List<TocContent.Entry> _openEntries = new ArrayList<TocContent.Entry>();

    public TocContentParser(String documentFolder, String tocXmlPath) {
        _documentFolder = documentFolder;
        _tocXmlPath = tocXmlPath;
    }

    /**
     * @return the table of contents (empty when the file can't be read)
     */
    public TocContent parseDocument() {
        _tocContent = new TocContent();
        _tocContent.setDocumentPath(_documentFolder);
        InputStream in = null;
        try {
            in = InputStreamFactory.getInstance().createInputStream(_tocXmlPath);
            // A null stream skips parsing, so the result holds only the document path and no title
            // or entries.
            if (in != null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser fill localName, which the element checks
                // below rely on.
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(in, this);
            }
        } catch (Exception e) {
            // Any failure, including one midway through the file, still returns the partly built
            // tree.
            Log.e(LOG_TAG, "Parse error in " + _tocXmlPath + " : " + e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return _tocContent;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Names are matched ignoring case, so "TOC" and "Entry" are accepted too.
        if (localName.equalsIgnoreCase("toc")) {
            _tocContent.setTitle(attributes.getValue("title"));
        } else if (localName.equalsIgnoreCase("entry")) {
            TocContent.Entry entry = new TocContent.Entry();
            entry.setTitle(attributes.getValue("title"));
            entry.setTarget(attributes.getValue("target"));
            // For toc > A > B, A is added to the top level because nothing is open, and B goes
            // into A's children because A is last on the stack.
            if (_openEntries.isEmpty()) {
                _tocContent.getEntries().add(entry);
            } else {
                _openEntries.get(_openEntries.size() - 1).getChildren().add(entry);
            }
            // Pushed after being attached, so elements nested inside it become its children.
            _openEntries.add(entry);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The emptiness check keeps an unmatched closing entry from removing from an empty list.
        if (localName.equalsIgnoreCase("entry") && !_openEntries.isEmpty()) {
            _openEntries.remove(_openEntries.size() - 1);
        }
    }
}
