package com.ralvavan.dp.reader.parser.gallery;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryGroup;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AVEGalleryGroupParser analyses the different groups of the gallery.
 *
	 * Some tags from the gallery.xml file may have a child named "group" representing a group of the gallery.
	 * We have to fill an AVEGalleryGroup object with the information of this group.
 * 
 * @see <code>AVEGalleryDescription</code>, <code>AVEGalleryGroup</code>
 */
public class AVEGalleryGroupParser extends DefaultHandler
{

	private AVEGalleryDescriptionParser _parentParser;
	
	private int _elementsInc = 0;
	private boolean _rootElementParsed = false;
	
	private AVEGalleryDescription _galleryDescription;
	private AVEGalleryGroup _currentGroup;
	
	/**
	 * galleryDescription supplies the folder for image and separator paths. The group created here
	 * is replaced when the group tag arrives.
	 */
	public AVEGalleryGroupParser(AVEGalleryDescription galleryDescription)
	{
		super();
		_galleryDescription = galleryDescription;
		_currentGroup = new AVEGalleryGroup();
	}
	
	public AVEGalleryDescriptionParser getRootDocumentParser()
	{
		return _parentParser;
	}
	
	public AVEGalleryGroup getGalleryGroup()
	{
		return _currentGroup;
	}

	public void setGalleryGroup(AVEGalleryGroup group)
	{
		_currentGroup = group;
	}

	public AVEGalleryDescriptionParser getParentParser()
	{
		return _parentParser;
	}

	public void setParentParser(AVEGalleryDescriptionParser parentParser)
	{
		_parentParser = parentParser;
	}

	/**
	 * The description parser passes in only the opening group tag, so each instance fills exactly
	 * one group.
	 */
	public void startElement(String namespaceURI, String localName, String tagName, Attributes attributes) throws SAXException
	{
		super.startElement(namespaceURI, localName, tagName, attributes);
		
		if(_elementsInc == 0)
			_rootElementParsed = false;
		
		_elementsInc++;
		
		/**
		 * If it's a "group" tag, we set the color, the background image,
		 * separator image and text color.
		 **/
		if(localName.contentEquals("group"))
		{
			// A new object is made on every group tag, so a second group through the same parser
			// replaces the first rather than merging with it.
			_currentGroup = new AVEGalleryGroup();
			
			// Absent colors leave the group's defaults. An unreadable color makes Color.parseColor
			// throw, which stops the entire parse.
			String color = attributes.getValue("color");
			if(color != null)
				_currentGroup.setColor(Color.parseColor(Constants.RGBAtoARGB(color)));
			
			// A missing image or separator attribute gives a path ending in "null", never a null
			// value.
			_currentGroup.setImage(_galleryDescription.getFolder() + File.separator + attributes.getValue("image"));
			
			_currentGroup.setSeparator(_galleryDescription.getFolder() + File.separator + attributes.getValue("separator"));
			
			String textColor = attributes.getValue("textColor");
			if(textColor != null)
				_currentGroup.setTextColor(Color.parseColor(Constants.RGBAtoARGB(textColor)));
		}
	}
	
	public void endElement(String namespaceURI, String localName, String tagName) throws SAXException
	{
		_elementsInc--;
		if(_elementsInc == 0)
			_rootElementParsed = true;
			
		super.endElement(namespaceURI, localName, tagName);
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{	
		super.characters(ch, start, length);
	}

    /**
     * checks if the root element has been parsed fully.
     *
     * @return is done
     */
    public boolean isDone()
    {
        return _rootElementParsed;
    }
}
