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
 * AVEGalleryDescriptionParser analyses the gallery.xml file containing the global gallery informations.
 *
	 * 	This document has next structure:
		 	<layout folder="Fullscreen" version="1">
				<background color="rgba(255,255,255,1)" image="background.png" />
				<slider width="75" imageLeft="left.png" imageRight="right.png" imageCursor="cursor.png" />
				<sortButton textColor="#999999" image="button.png" />
				<fullscreenBackground color="rgba(0,0,0,0.8)" />
				<fullscreenButton image="button_fullscreen.png" />
				<fullscreenCaption color="rgba(0,0,0,1)" css="style.css" />
				<groups height="44">
					<group text="html text" color="rgba(255,255,255,1)" image="group.png" separator="separator.png" textColor="#404040" clearGroupButton="true" />
				</groups>
				<detailButton image="button_infos.png" />
				<galleryButton image="button_back.png" />
			</layout>
		This class will extract all the parameters and will give them to
		an <code>AVEGalleryDescription</code> object.
	
 * @see <code>AVEGalleryDescription</code>
 */
public class AVEGalleryDescriptionParser extends DefaultHandler
{
	private AVEGalleryParser _parentParser;
		
	private int _elementsInc = 0;
	private boolean _rootElementParsed = false;
	
    private AVEGalleryDescription _galleryDescription;
    private AVEGalleryGroupParser _groupParser;
	private String _folderPath;
	
	/**
	 * folderPath is the base for every image and CSS path built below. It is also stored on the
	 * initial description, which is where group parsers take their folder from.
	 */
	public AVEGalleryDescriptionParser(String folderPath)
	{
		super();
		_galleryDescription = new AVEGalleryDescription();
		_folderPath = folderPath;
		_galleryDescription.setFolder(_folderPath);
	}
	
	public AVEGalleryParser getRootDocumentParser()
	{
		return _parentParser;
	}
	
	public String getFolderPath()
	{
		return _folderPath;
	}

	public AVEGalleryDescription getGalleryDescription()
	{
		return _galleryDescription;
	}

	/**
	 * A replacement description keeps its own folder. Paths built here still use _folderPath,
	 * while group parsers created later read getFolder() from the replacement.
	 */
	public void setGalleryDescription(AVEGalleryDescription galleryDescription)
	{
		_galleryDescription = galleryDescription;
	}
	
	public AVEGalleryParser getParentParser()
	{
		return _parentParser;
	}

	public void setParentParser(AVEGalleryParser parentParser)
	{
		_parentParser = parentParser;
	}
	
	protected void addGroupToDescription(AVEGalleryGroup group)
	{
		_galleryDescription.addAveGroup(group);
	}

	/**
	 * Receives only the children of layout, because the parent creates this parser on the opening
	 * layout tag without forwarding it. _elementsInc is therefore 0 between top-level children,
	 * and the closing layout tag takes it to -1.
	 */
	public void startElement(String namespaceURI, String localName, String tagName, Attributes attributes) throws SAXException
	{
		super.startElement(namespaceURI, localName, tagName, attributes);
		// Opening a new top-level child clears the done flag until that child closes again.
		if(_elementsInc == 0)
			_rootElementParsed = false;

		_elementsInc++;
		/**
		 * If it's a "background" tag:
		 * <background color="rgba(255,255,255,1)" image="background.png" />
		 **/
		if(localName.contentEquals("background"))
		{
			// Colors are optional, and an absent one leaves the description's value untouched.
			// Color.parseColor throws IllegalArgumentException on a string it cannot read, which
			// ends the whole SAX parse.
			String color = attributes.getValue("color");
			if(color != null)
				_galleryDescription.setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(color)));
			
			// A missing image attribute is concatenated as the text "null", for example
			// "doc/Fullscreen/null", so the path is never null. Folder "doc/Fullscreen" and image
			// "background.png" give "doc/Fullscreen/background.png".
			_galleryDescription.setBackgroundImage(_folderPath + File.separator + attributes.getValue("image"));
		}
		/**
		 * If it's a "slider" tag:
		 * <slider width="75" imageLeft="left.png" imageRight="right.png" imageCursor="cursor.png" />
		 **/
		else if(localName.contentEquals("slider"))
		{
			_galleryDescription.setSliderWidth(Constants.parseInt(attributes.getValue("width")));
			_galleryDescription.setSliderImageLeft(_folderPath + File.separator + attributes.getValue("imageLeft"));
			_galleryDescription.setSliderImageRight(_folderPath + File.separator + attributes.getValue("imageRight"));
			_galleryDescription.setSliderImageCursor(_folderPath + File.separator + attributes.getValue("imageCursor"));
		}
		/**
		 * If it's a "sortButton" tag:
		 * <sortButton textColor="#999999" image="button.png" />
		 **/
		else if(localName.contentEquals("sortButton"))
		{
			String color = attributes.getValue("textColor");
			if(color != null)
				_galleryDescription.setTextColorSortButton(Color.parseColor(Constants.RGBAtoARGB(color)));
			_galleryDescription.setImageSortButton(_folderPath + File.separator + attributes.getValue("image"));
		}
		/**
		 * If it's a "fullscreenBackground" tag:
		 * <fullscreenBackground color="rgba(0,0,0,0.8)" />
		 **/
		else if(localName.contentEquals("fullscreenBackground"))
		{
			String color = attributes.getValue("color");
			if(color != null)
				_galleryDescription.setFullScreenBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(color)));
		}
		/**
		 * If it's a "fullscreenButton" tag:
		 * <fullscreenButton image="button_fullscreen.png" />
		 **/
		else if(localName.contentEquals("fullscreenButton"))
		{
			_galleryDescription.setFullScreenButtonImage(_folderPath + File.separator + attributes.getValue("image"));
		}
		/**
		 * If it's a "detailButton" tag:
		 * <detailButton image="button_infos.png" />
		 **/
		else if(localName.contentEquals("detailButton"))
		{
			_galleryDescription.setImageDetailButton(_folderPath + File.separator + attributes.getValue("image"));
		}
		/**
		 * If it's a "galleryButton" tag:
		 * <galleryButton image="button_back.png" />
		 **/
		else if(localName.contentEquals("galleryButton"))
		{
			_galleryDescription.setImageGalleryButton(_folderPath + File.separator + attributes.getValue("image"));
		}
		/**
		 * If it's a "quitButton" tag:
		 * <quitButton image="button_quit.png" />
		 **/
		else if(localName.contentEquals("quitButton"))
		{
			_galleryDescription.setImageQuitButton(_folderPath + File.separator + attributes.getValue("image"));
		}
		/**
		 * If it's a "fullscreenCaption" tag:
		 * <fullscreenCaption color="rgba(0,0,0,1)" css="style.css" />
		 **/
		else if(localName.contentEquals("fullscreenCaption"))
		{
			String color = attributes.getValue("color");
			if(color != null)
				_galleryDescription.setFullScreenCaptionColor(Color.parseColor(Constants.RGBAtoARGB(color)));
			_galleryDescription.setFullscreenCaptionCSS(_folderPath + File.separator + attributes.getValue("css"));
		}
		/**
		 * If it's a "groups" tag:
		 * <groups height="44">
		 **/
		else if(localName.contentEquals("groups"))
			_galleryDescription.setGroupsHeight(Constants.parseInt(attributes.getValue("height")));
		/**
		 * If it's a "group" tag: Delegates the parsing to a group parser.
		 * <group text="html text" color="rgba(255,255,255,1)" image="group.png" separator="separator.png" textColor="#404040" clearGroupButton="true" />
		 **/
		else if(localName.contentEquals("group"))
		{
			// A fresh group parser is made for each group tag. Only this opening tag is forwarded
			// to it, so elements nested inside a group are not read.
			_groupParser = new AVEGalleryGroupParser(_galleryDescription);
			_groupParser.startElement(namespaceURI, localName, tagName, attributes);
		}
	}
	
	/**
	 * The counter drops before anything else, so isDone turns true as soon as a top-level child
	 * closes. The parent checks isDone right after forwarding the closing layout tag.
	 */
	public void endElement(String namespaceURI, String localName, String tagName) throws SAXException
	{
		_elementsInc--;
		if(_elementsInc == 0)
			_rootElementParsed = true;
			
		super.endElement(namespaceURI, localName, tagName);
		/**
		 * If the parsed tag is a "group", we add this group to the AVEGalleryDescription object,
		 * then we drop the group parser.
		 **/
		if(localName.contentEquals("group"))
		{
			// _groupParser was set by the matching opening group tag, which arrives first in
			// well-formed XML.
			_galleryDescription.addAveGroup(_groupParser.getGalleryGroup());
			_groupParser = null;
		}	
	}
	
	/**
	 * Text content is ignored, and all values come from attributes.
	 */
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
