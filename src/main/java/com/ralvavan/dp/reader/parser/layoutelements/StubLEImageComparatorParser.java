/*
 * Builds an image collection description from an imageComparator element, setting fixed display
 * options rather than reading attributes. Each image element is parsed by a fresh LEImageParser
 * that receives all SAX events until the image end tag. At that point its description is appended
 * to the collection and the child parser is dropped.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse a LayoutElementImageComparator from fsml.
 */
public class StubLEImageComparatorParser extends LEParser<LEImageCollectionDescription> {
	
	private LEImageParser		_layoutElementImageParser;

	public StubLEImageComparatorParser(AVEDocument aveDocument)
	{
		super(aveDocument);
	}

	/**
	 * @return LEImageCollectionDescription
	 */
	@SuppressWarnings("unchecked")
	@Override
	public LEImageCollectionDescription getLayoutElementDescription() {
		if(_layoutElementDescription == null)
		{
			_layoutElementDescription = new LEImageCollectionDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		// True while an image is being delegated to the child parser.
		return _layoutElementImageParser != null;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// While a child parser is active, every start tag goes to it, including the tag names
		// handled below.
		if(_layoutElementImageParser != null)
		{
			_layoutElementImageParser.startElement(uri, localName, qName, attributes);
		}
		else if(localName.contentEquals("imageComparator"))
		{
			// FullScreen
			_layoutElementDescription.setFullScreen(false);
			// PageControl
			_layoutElementDescription.setShowPageControl(false);
			_layoutElementDescription.setShowPageControlFullScreen(false);
			// Caption
			_layoutElementDescription.setShowCaption(false);
			_layoutElementDescription.setShowCaptionFullScreen(false);
			// CanScroll
			_layoutElementDescription.setCanScroll(true);
			_layoutElementDescription.setCanScrollFullScreen(false);
			// StartIndex
			_layoutElementDescription.setStartIndex(0);
			// CellBacgroundColor
			_layoutElementDescription.setCellBackgroundColor(0);
			// BacgroundColor
			_layoutElementDescription.setBackgroundColor(0);
		}
		else if(localName.contentEquals("image"))
		{
			_layoutElementImageParser = new LEImageParser(_aveDocument);
			// The child reports to this parser as its parent, then sees the image start tag itself
			// so it can read its attributes.
			_layoutElementImageParser.setParentParser(this);
			_layoutElementImageParser.startElement(uri, localName, qName, attributes);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// The child sees the end tag first, so its description is complete before it is added
		// below.
		if(_layoutElementImageParser != null)
			_layoutElementImageParser.endElement(uri, localName, qName);

	    if (localName.equals("image"))
	    {
            // Add the image description to the collection.
            _layoutElementDescription.addLayoutElementImageDescription(_layoutElementImageParser.getLayoutElementDescription());
            _layoutElementImageParser = null;
	    }
	}
}
