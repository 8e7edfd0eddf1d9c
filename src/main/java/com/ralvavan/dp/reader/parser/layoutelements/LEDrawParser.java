/*
 * Builds an LEDrawDescription from SAX events for a draw layout element. The draw element's
 * attributes set the color channel, scrolling, erase-on-shake and default tool, while nested color
 * text, overlay elements and a brush element fill in the rest. Each nested piece is tracked by a
 * field that is non-null, or a flag that is true, only between its start and end tags. endElement
 * stores the finished piece on the description and resets that field. While a brush is open, start
 * events go to a BrushParser, which builds the Brush from its attributes and resolves its image
 * path against the document path.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LEDrawParser extends LEParser<LEDrawDescription>
{

	/**
	 * True between the draw start and end tags; color, overlay and brush tags are only recognised
	 * while it is set.
	 */
	private boolean _parsingDrawElement;
	/**
	 * Static, so every instance and BrushParser share it: each constructor overwrites it with its
	 * document's path, and BrushParser joins image paths onto the most recently stored value.
	 */
	private static String _docPath = "";
	
	public LEDrawParser(AVEDocument document)
	{
		super(document);
		_parsingDrawElement = false;
		_docPath = document.getDocumentPath();
	}
	
	/**
	 * Creates the description lazily on the first call and gives it a new unique ID from the
	 * document; later calls return the same object.
	 */
	public LEDrawDescription getLayoutElementDescription()
	{
		if(_layoutElementDescription == null)
		{
			_layoutElementDescription = new LEDrawDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		
		return _layoutElementDescription;
	}
	
	/**
	 * A draw element never hands events to a child layout element parser; its brush is handled by
	 * the internal sub-parser.
	 */
	@Override
	public boolean isParsingChildLayoutElement()
	{
		return false;
	}

	/**
	 * Collects the color element's text; non-null only while a color element is open.
	 */
	private StringBuilder _defaultColor = null;
	/**
	 * Overlay being built; non-null from the overlay start tag to its end tag, and only then are
	 * fileSource tags taken as its image.
	 */
	private LEDrawDescription.Overlay _curOverlay = null;
	/**
	 * Non-null only between the brush start and end tags; while set, every start tag is forwarded
	 * to it.
	 */
	private BrushParser _brushParser = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		// if working in a sub-element, send the startElement on it
		if(_brushParser != null)
		{
			_brushParser.startElement(uri, localName, qName, attributes);
		}
        else if(localName.contentEquals("draw"))
        {
            assert(!_parsingDrawElement);
            _parsingDrawElement = true;
            
            _layoutElementDescription.setColorChannel(
                Constants.parseInt(
                    attributes.getValue("colorChannel"), 
                    0));
            
            _layoutElementDescription.setScrollable(
                Constants.parseBoolean(
                    attributes.getValue("canScroll"), 
                    false));
            
            _layoutElementDescription.setEraseWhenShaked(
                Constants.parseBoolean(
                    attributes.getValue("eraseWhenShaked"), 
                    false));
            
            _layoutElementDescription.setTool(
                Constants.parseInt(
                    attributes.getValue("defaultTool"), 
                    0));
        }
        else if(_parsingDrawElement && localName.contentEquals("color"))
        {
        	assert(_defaultColor == null);
        	_defaultColor = new StringBuilder();
        }
        else if(_parsingDrawElement && localName.contentEquals("overlay"))
        {
        	assert(_curOverlay == null);
        	
        	float alphaTolerance = Constants.parseFloat(
                    attributes.getValue("alphaTolerance"),
                    50.0f);
        
        	// Maps a percentage onto a 0-256 scale: the default 50 gives (50/100)*256 = 128 and 25
        	// gives 64, with the cast dropping any fraction.
        	int parsedAlphaTolerance = (int)((alphaTolerance / 100.0f) * 256);
        	
        	// Overlay is an inner class, so it is created bound to this description.
        	_curOverlay = _layoutElementDescription.new Overlay(
        			attributes.getValue("id"), parsedAlphaTolerance
        	);
        }
        else if(_curOverlay != null && localName.contentEquals("fileSource"))
        {
        	_curOverlay.setImage(parserFileSource(attributes));
        }
        else if(_parsingDrawElement && localName.contentEquals("brush"))
        {
        	// The brush tag's own attributes are read by the BrushParser constructor; only the
        	// start tags that follow are forwarded to it.
        	_brushParser = new BrushParser(_layoutElementDescription, attributes);
        }
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// Checked first so a brush end tag closes the sub-parser; other end tags inside the brush
		// are not forwarded to it.
		if(_brushParser != null && localName.contentEquals("brush"))
		{
			_layoutElementDescription.setBrush(_brushParser.getResult());
			_brushParser = null;
		}
		else if(_parsingDrawElement && localName.contentEquals("draw"))
		{
			_parsingDrawElement = false;
		}
		else if(_defaultColor != null && localName.contentEquals("color"))
		{
			_layoutElementDescription.setDefaultColor(_defaultColor.toString());
			_defaultColor = null;
		}
		else if(_curOverlay != null && localName.contentEquals("overlay"))
		{
			_layoutElementDescription.addOverlay(_curOverlay);
			_curOverlay = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		// SAX may split text across several calls, so the color text is appended here and only
		// turned into a string at the color end tag.
		if (_defaultColor != null) _defaultColor.append(ch, start, length);
	}
	
	public static class BrushParser extends DefaultHandler
	{
		/**
		 * If this parser/subparser is complete, will contain all metadata stored in corresponding XML nodes.
		 */
		private LEDrawDescription.Brush _result;
		
		/**
		 * Brush is an inner class of the description; missing attributes fall back to defaults
		 * such as size 25, opacity 1.0 and pixel step 5.
		 */
		public BrushParser(LEDrawDescription brushOwner, Attributes xmlDescription)
		{
			_result = brushOwner.new Brush();
			
			// Read simple attribute
			_result.setSize(Constants.parseInt(
					xmlDescription.getValue("brushSize"),
					25)
			);
			
			_result.setSizeScatter(Constants.parseFloat(
					xmlDescription.getValue("brushSizeScatter"),
					0.0f)
			);
			
			_result.setOpacity(Constants.parseFloat(
					xmlDescription.getValue("brushOpacity"),
					1.0f)
			);
			
			_result.setOpacityScatter(Constants.parseFloat(
					xmlDescription.getValue("brushOpacityScatter"),
					0.0f)
			);

			_result.setAngle(Constants.parseInt(
					xmlDescription.getValue("brushAngle"),
					0)
			);
			
			_result.setAngleScatter(Constants.parseFloat(
					xmlDescription.getValue("brushAngleScatter"),
					0.0f)
			);
			
			_result.setAngleTracked(Constants.parseBoolean(
					xmlDescription.getValue("brushAngleTracking"),
					false)
			);
			
			_result.setStep(Constants.parseInt(
					xmlDescription.getValue("brushPixelStep"),
					5)
			);
			
			_result.setScatteringRadius(Constants.parseInt(
					xmlDescription.getValue("brushScatteringRadius"), 
					0)
			);
			
			_result.setAssisted(Constants.parseBoolean(
					xmlDescription.getValue("drawAssistance"), 
					false)
			);
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			if(localName.contentEquals("fileSource"))
			{
				FileSource fs = new FileSource();
				fs.setRelativePath(attributes.getValue("path"));
				// Joins the shared document path and the relative path, e.g. a document path of
				// /docs/book and path brush.png give /docs/book/brush.png where the separator is
				// /.
				fs.setAbsoluteFilePath(_docPath+File.separator+attributes.getValue("path"));
				_result.setImage(fs);
			}
		}
		
		/**
		 * Don't call until the sub-parser is complete.
		 * @return	The complete {@link LEDrawDescription.Brush} object describing the underlying XML node.
		 */
		public LEDrawDescription.Brush getResult()
		{
			// The assert runs only when assertions are enabled; otherwise a brush without a
			// fileSource is returned with no image.
			assert(_result.getImage() != null);
			
			return _result;
		}
	}
}
