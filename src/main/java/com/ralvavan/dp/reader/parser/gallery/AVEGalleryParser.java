/*
 * Reads a gallery XML file into an AVEGallery through SAX, routing events to sub-parsers chosen by
 * three flags instead of a tag stack. parseDocument opens the file and runs the parser;
 * startDocument creates the gallery, and startElement starts a description, sort or image
 * sub-parser when a layout, sort or image tag opens at top level. While a flag is on, that
 * sub-parser receives the following events, and endElement stores its result in the gallery once
 * the matching closing tag arrives and the sub-parser reports done. A missing file yields null.
 */
package com.ralvavan.dp.reader.parser.gallery;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.parser.layoutelements.LEImageParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AVEGalleryParser analyses an XML document of a gallery.
 *
 * It doesn't use a tags list; to know which sub-parser the current tag belongs to,
 * it uses the following flags :
 *  
 * <code> _imageIsParse which is on inside an image tag</code>
 * <code> _descriptionIsParse which is on inside a layout tag</code>
 * <code> _sortParse which is on inside a sort tag</code>
 * 
 */
public class AVEGalleryParser extends DefaultHandler
{
	private AVEDocument _document;
	
	private Page _currentPage;
	
    /**
     * <image> tag parser 
     */
	private LEImageParser _layoutElementImageParser;
	private AVEGalleryDescriptionParser _descriptionParser;
    private AVEGallerySortParser _sortParser;
	
	/**
	 *  The Gallery we are parsing
	 */
	protected AVEGallery _aveGallery;
	
	/**
	 * Document path where we get Layout Elements
	 */
	protected String _documentPath;
	
	/**
	 * Document to parse path
	 */
	private String _documentXMLPath;
	
	/**
	 * Keep trace if we are parsing an image or not
	 */
	private boolean _imageIsParse = false;
	/**
	 * Keep trace if we are parsing a layout tag or not
	 */
	private boolean _descriptionIsParse = false;
	/**
	 * Keep trace if we are parsing a sort tag or not
	 */
	private boolean _sortParse = false;
	
	public AVEGalleryParser(AVEDocument document, String documentPath, String documentXMLPath)
	{
		super();
		
		_document = document;
		// Fixed 768x1024 page exposed through getCurrentPage to sub-parsers that take this object
		// as their parent.
		_currentPage = new Page();
        Constants.Size defaultPageSize = new Constants.Size(768.0, 1024.0);
        _currentPage.setSize(defaultPageSize);
        _documentPath = documentPath;
        _documentXMLPath = documentXMLPath;
	}
	
	public AVEGallery parseDocument()
	{
		try
		{
			// A missing file is caught below, logged, and turns into a null result.
			InputStream in = new FileInputStream(_documentXMLPath);
			return parseDocument(in);
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Log.e("AVEDocumentParser", "FileNotFoundException : " + _documentXMLPath);
		}
		return null;
	}
	
	private AVEGallery parseDocument(InputStream is)
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localName, which every tag comparison in this
		// class uses.
		spf.setNamespaceAware(true);
		try
		{
			SAXParser sp = spf.newSAXParser();
			sp.parse(is, this);
		} 
		catch (Exception e)
		{
			Log.e("AVEDocumentParser", "Parse error : " + e.toString());
			e.printStackTrace();
		}
		
		// Also reached after a parse error, so the gallery may be partly filled, or null if
		// startDocument never ran.
		return _aveGallery;
	}
	
	
	@Override
	public void startDocument() throws SAXException
	{	
		super.startDocument();
		
		// A fresh gallery for each parsed document.
		_aveGallery = new AVEGallery(_documentXMLPath);
	}
	
    @Override
	public void startElement(String namespaceURI, String localName, String tagName, Attributes attributes) throws SAXException
	{
		super.startElement(namespaceURI, localName, tagName, attributes);
		
		// Kept apart from the else-chain below so an active image parser receives every start tag,
		// including ones a description or sort parser also sees.
		if (_imageIsParse)
		{
			_layoutElementImageParser.startElement(namespaceURI, localName, tagName, attributes);
		}
		
		if(_descriptionIsParse)
		{
			_descriptionParser.startElement(namespaceURI, localName, tagName, attributes);
		}
		else if(_sortParse)
		{
			_sortParser.startElement(namespaceURI, localName, tagName, attributes);
		}
		else
		{	
			// The layout start tag itself is not forwarded, so the description parser counts only
			// its children.
			if(localName.contentEquals("layout"))
			{
				if(!_descriptionIsParse)
				{
					_descriptionIsParse = true;
					// The folder attribute is appended to the document path, e.g. "/doc" and
					// folder "Fullscreen" give "/doc/Fullscreen" on Unix.
					_descriptionParser = new AVEGalleryDescriptionParser(_documentPath + File.separator + attributes.getValue("folder"));
					_descriptionParser.setParentParser(this);
				}
			}	
			else if(localName.contentEquals("sort"))
			{
				if(!_sortParse)
				{
					_sortParse = true;
					_sortParser = new AVEGallerySortParser();
					// Unlike layout, the sort start tag is forwarded so the sort parser sees its
					// own root element.
					_sortParser.startElement(namespaceURI, localName, tagName, attributes);
				}
			}
			else if(localName.contentEquals("image"))
			{
				if (!_imageIsParse)
				{
					_imageIsParse = true;
					
					_layoutElementImageParser = new LEImageParser(_document);
					_layoutElementImageParser.setParentParser(this);
					_layoutElementImageParser.startElement(namespaceURI, localName, tagName, attributes);
				}
			}
		}		
	}

	/**
     * ({@inheritDoc} )
	 */
    @Override
	public void endElement(String namespaceURI, String localName, String tagName) throws SAXException
	{
		super.endElement(namespaceURI, localName, tagName);

		// Each active sub-parser gets the end tag before the closing checks below, so its isDone
		// reflects this tag.
		if (_imageIsParse)
			_layoutElementImageParser.endElement(namespaceURI, localName, tagName);
		
		if (_descriptionIsParse)
			_descriptionParser.endElement(namespaceURI, localName, tagName);
		
		if (_sortParse)
			_sortParser.endElement(namespaceURI, localName, tagName);
		
		if(localName.contentEquals("layout"))
		{	
			// isDone turns true when a child closes and returns the description parser's depth to
			// zero; a layout with no children never sets it, so no description is stored.
			if (_descriptionParser != null && _descriptionParser.isDone())
			{
				_aveGallery.setGalleryDescription(_descriptionParser.getGalleryDescription());
				_descriptionParser = null;
				_descriptionIsParse = false;
			}
		}			
		else if(localName.contentEquals("sort"))
		{
			if (_sortParser != null && _sortParser.isDone())
			{
				// The sort parser reference stays set; the next sort tag replaces it.
				_sortParse = false;
				_aveGallery.addSort(_sortParser.getGallerySort());
			}
		}
		else if(localName.contentEquals("image"))
		{
			if (_layoutElementImageParser != null && _layoutElementImageParser.isDone())
			{
				// The finished image description is copied into the gallery before the sub-parser
				// is dropped.
				_aveGallery.addImageDescription(_layoutElementImageParser.getLayoutElementDescription());
				_layoutElementImageParser = null;
				_imageIsParse = false;
			}
		}
	}
	
    @Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		
		// Only the image parser receives text content; description and sort parsers never see it.
		if (_imageIsParse)
			_layoutElementImageParser.characters(ch, start, length);
	}

    /**
     * Galleries have no articles, so both index getters return 0.
     */
    public int getCurrentArticleIndex() {
        return 0;
    }

    public int getCurrentPageInArticleIndex() {
        return 0;
    }

    public Page getCurrentPage()
	{
		return _currentPage;
	}
}
