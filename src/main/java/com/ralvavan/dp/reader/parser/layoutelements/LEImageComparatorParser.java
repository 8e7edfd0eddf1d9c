/*
 * Builds an LEImageComparatorDescription from SAX events. The imageComparator tag sets display
 * options and label texts, and the comparatorBefore and comparatorAfter tags mark which side the
 * following images belong to. An image inside either side starts a nested LEImageParser, which
 * then receives every start, end and character event until it reports done at an image end tag.
 * The finished image description is then added to the before or after list and the nested parser
 * is dropped, so only one image is parsed at a time.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @brief   Parses image comparator layout element xml data.
 */
public class LEImageComparatorParser extends LEParser<LEImageComparatorDescription>
{
    /**
     * Set by the comparatorBefore and comparatorAfter start tags and cleared by their end tags;
     * they decide which list an image joins.
     */
    private boolean _parseComparatorBefore;
    private boolean _parseComparatorAfter;
    
    public LEImageComparatorParser(AVEDocument document)
    {
        super(document);
    }

    @Override
    public LEImageComparatorDescription getLayoutElementDescription()
    {
        // Created lazily on the first call with a new unique ID from the document; later calls
        // return the same object.
        if(_layoutElementDescription == null)
        {
        	_layoutElementDescription = new LEImageComparatorDescription();
        	_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        
        return _layoutElementDescription;
    }
    
    @Override
    public boolean isParsingChildLayoutElement()
    {
        // True only while a nested image parser is receiving events.
        return _parseLayoutElementImage;
    }
    
    private boolean _parseLayoutElementImage = false;
    private LEImageParser _layoutElementImageParser = null;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        
        if(_parseLayoutElementImage)
        {
            _layoutElementImageParser.startElement(uri, localName, qName, attributes);
        }
        else if(localName.contentEquals("imageComparator"))
        {
            _layoutElementDescription.setFullScreen(Constants.parseBoolean(
                    attributes.getValue("fullScreen"), 
                    false));
            
            _layoutElementDescription.setLabelShown(Constants.parseBoolean(
                    attributes.getValue("showLabels"), 
                    false));
            
            _layoutElementDescription.setBeforeText(attributes.getValue("beforeText"));
            _layoutElementDescription.setAfterText(attributes.getValue("afterText"));
        }
        else if(localName.contentEquals("comparatorBefore"))
        {
            _parseComparatorBefore = true;
        }
        else if(localName.contentEquals("comparatorAfter"))
        {
            _parseComparatorAfter = true;
        }
        else if(localName.contentEquals("image") && !_parseLayoutElementImage && 
                (_parseComparatorBefore || _parseComparatorAfter))
        {
            _parseLayoutElementImage = true;
        
            _layoutElementImageParser = new LEImageParser(_aveDocument);
            _layoutElementImageParser.setParentParser(this);
            // The nested parser is created on the image start tag itself, so that tag has to be
            // forwarded to it by hand.
            _layoutElementImageParser.startElement(uri, localName, qName, attributes);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        
        if(_parseLayoutElementImage)
        {
            // Forwarded before the done check so the nested parser sees its own closing tag; an
            // inner image end tag that does not finish it leaves the state unchanged.
            _layoutElementImageParser.endElement(uri, localName, qName);
        }
        
        if(localName.contentEquals("image") && _layoutElementImageParser != null && _layoutElementImageParser.isDone())
        {
            // Got the image
            if(_parseComparatorBefore)
            {
                _layoutElementDescription.addBeforeImage(_layoutElementImageParser.getLayoutElementDescription());
            }
            else if(_parseComparatorAfter)
            {
                _layoutElementDescription.addAfterImage(_layoutElementImageParser.getLayoutElementDescription());
            }
            
            // cleanup
            _layoutElementImageParser    = null;
            _parseLayoutElementImage       = false;
        }
        
        else if(localName.contentEquals("comparatorBefore"))
        {
            _parseComparatorBefore = false;
        }
        else if(localName.contentEquals("comparatorAfter"))
        {
            _parseComparatorAfter = false;
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        
        if(_parseLayoutElementImage)
        {
            // Text is passed on only while an image is being parsed; elsewhere only the base class
            // sees it.
            _layoutElementImageParser.characters(ch, start, length);
        }
    }
}
