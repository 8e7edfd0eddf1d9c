/*
 * Builds a web view description from SAX events by switching among text-collecting states held in
 * _currentAction, all sharing one StringBuilder. A webView start tag fills geometry and flags. A
 * url element becomes a file source whose path is either an online address or a file joined to the
 * document folder, and a richText element is rebuilt as HTML from its span and br children. An
 * image inside alternateImage is handed to a nested LEImageParser until it reports done, then
 * stored as the alternate image.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse a LayoutElementWebView from fsml.
 */
public class LEWebViewParser extends LEParser<LEWebViewDescription> {
	private static final String ACTION_PARSE_URL = "urlAction";
	private static final String ACTION_PARSE_RICHTEXT = "richTextAction";
	private static final String ACTION_DEFAULT = "defaultAction";
	private static final String ACTION_PARSE_RICHTEXT_SPAN = "richTextActionInSpan";
	
	/**
	 * One of the ACTION_ constants or empty; it decides what characters() keeps and which end tag
	 * closes the current text.
	 */
	private String _currentAction = "";
	private boolean _parsingAlternateImage = false;
	private LEImageParser _imageParser = null;
	/**
	 * Reused for both url text and rich-text HTML; each clears it at its start tag, so only one
	 * can be collected at a time.
	 */
	private StringBuilder _stringBuilder;
	
	public LEWebViewParser(AVEDocument aveDocument) {
		super(aveDocument);
		_stringBuilder = new StringBuilder();
	}
	
	@Override
	public LEWebViewDescription getLayoutElementDescription() {
		// Created on first request with an id from the document; later calls return the same
		// instance.
		if (_layoutElementDescription == null)
		{
			_layoutElementDescription = new LEWebViewDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		// Reports false even while an alternate image is being delegated to _imageParser.
		return false;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Once an alternate image parser exists, every start tag goes to it and none is
		// interpreted here.
		if (_imageParser != null)
			_imageParser.startElement(uri, localName, qName, attributes);
		else if (localName.contentEquals("webView"))
		{
			// Relative and absolute rectangles are read from separate attribute sets and stored as
			// given.
			float relativex = Constants.parseFloat(attributes.getValue("relativeX"));
			float relativey = Constants.parseFloat(attributes.getValue("relativeY"));
			float relativew = Constants.parseFloat(attributes.getValue("relativeWidth"));
			float relativeh = Constants.parseFloat(attributes.getValue("relativeHeight"));
			
			_layoutElementDescription.setSrcRectRelative(new Constants.Rect(relativex, relativey, relativew, relativeh));
			
			float x = Constants.parseFloat(attributes.getValue("x"));
			float y = Constants.parseFloat(attributes.getValue("y"));
			float w = Constants.parseFloat(attributes.getValue("width"));
			float h = Constants.parseFloat(attributes.getValue("height"));
			
			_layoutElementDescription.setSrcRect(new Constants.Rect(x, y, w, h));
			
			_layoutElementDescription.setContentOnline(Constants.parseBoolean(attributes.getValue("online")));
			// canScroll and canScale pass true as a second argument to parseBoolean, unlike online
			// and backgroundTransparent.
			_layoutElementDescription.setCanScroll(Constants.parseBoolean(attributes.getValue("canScroll"), true));
			_layoutElementDescription.setCanScale(Constants.parseBoolean(attributes.getValue("canScale"), true));
			_layoutElementDescription.setBackgroundTransparent(Constants.parseBoolean(attributes.getValue("backgroundTransparent")));
			// The interaction flag is set only when the attribute is present, so the description
			// keeps its own value otherwise.
			if (attributes.getValue("interaction") != null)
				_layoutElementDescription.setUserInteractionEnable(Constants.parseBoolean(attributes.getValue("interaction")));
		}
		else if (localName.contentEquals("fileSource"))
		{
			// Only the first fileSource element is kept; later ones are ignored.
			if (_layoutElementDescription.getFileSource() == null)
				_layoutElementDescription.setFileSource(parserFileSource(attributes));
		}
		else if (localName.contentEquals("url"))
		{
			FileSource fileSource = _layoutElementDescription.getFileSource();
			if (fileSource == null)
				fileSource = new FileSource();
			// A Flux source leaves the url text uncollected: the action is not switched, so
			// characters() drops the text and endElement skips the url branch.
			if (fileSource.getType() != Constants.FileSourceType.Flux)
			{
        		_layoutElementDescription.setFileSource(fileSource);
				_currentAction = ACTION_PARSE_URL;
	            // Clearing here discards any leftover rich text before the url is collected.
	            _stringBuilder.setLength(0);
			}
		}
		else if (localName.contentEquals("richText")) 
		{
            _currentAction = ACTION_PARSE_RICHTEXT;
            _stringBuilder.setLength(0);
		}
		else if (localName.contentEquals("span") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
		{
			// Opens an HTML span that copies every attribute by local name, e.g. style="x" gives
			// <span style="x"  >; text is then collected until the matching end tag.
			_stringBuilder.append("<span");
			for (int i = 0; i < attributes.getLength(); i++)
				_stringBuilder.append(" " + attributes.getLocalName(i) + "=\"" + attributes.getValue(i) + "\" ");    	            	
			_stringBuilder.append(" >");	
            // In this state a nested span or br is not matched, since both require the plain
            // rich-text state.
            _currentAction = ACTION_PARSE_RICHTEXT_SPAN;
		}
		else if (localName.contentEquals("br") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
		{
			_stringBuilder.append("<br/>");
		}
		else if (localName.contentEquals("alternateImage"))
		{
			// The flag stays set, so any later image start tag, while no image parser is active,
			// starts an alternate image parser.
			_parsingAlternateImage = true;
		}
		else if (localName.contentEquals("image") && _parsingAlternateImage && _imageParser == null)
		{
			_imageParser = new LEImageParser(_aveDocument);
			// The nested parser is given _parentParser and then the same image start tag, so it
			// reads that element's attributes.
			_imageParser.setParentParser(_parentParser);
			_imageParser.startElement(uri, localName, qName, attributes);	
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// Finishes the url: online content keeps the raw text as both paths with type URL;
		// otherwise the text is resolved under the document folder with type File.
		if (localName.contentEquals("url") && _currentAction.contentEquals(ACTION_PARSE_URL))
		{
			FileSource fileSource = _layoutElementDescription.getFileSource();
			String relativePath = _stringBuilder.toString();
			String absoluteFilePath = _stringBuilder.toString();;
			boolean pathInsideDocument = true;
			
			if (_layoutElementDescription.isContentOnline())
			{
				fileSource.setType(Constants.FileSourceType.URL);
			}
			else
			{
				fileSource.setType(Constants.FileSourceType.File);
				String documentFolder = new StringBuilder(String.valueOf(_aveDocument.getDocumentPath())).append(File.separator).toString();
				absoluteFilePath = new StringBuilder(documentFolder).append(relativePath).toString();
				// For example, document path /doc and text ../x.html resolve to /x.html, which is
				// outside, so neither path is set and the file source keeps whatever paths it
				// already had.
				pathInsideDocument = isInsideFolder(documentFolder, absoluteFilePath);
			}
			
			if (pathInsideDocument)
			{
				fileSource.setRelativePath(relativePath);
				fileSource.setAbsoluteFilePath(absoluteFilePath);
			}
	       
			// Resetting to the default state stops characters() from appending further text.
			_currentAction = ACTION_DEFAULT;
		}
		else if (localName.contentEquals("span") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN))
		{
			_stringBuilder.append("</span>");
            // Back to the rich-text state, so the following span and br children are written
            // again.
            _currentAction = ACTION_PARSE_RICHTEXT;
		}
		else if (localName.contentEquals("richText")) 
		{
			// Stores the HTML collected so far; text outside spans was never appended, so only
			// span content and br tags appear.
			_layoutElementDescription.setHtmlContent(_stringBuilder.toString());
		}
		else if (_imageParser != null)
		{
			_imageParser.endElement(uri, localName, qName);
			if (_imageParser.isDone())
			{
				_layoutElementDescription.setAlternateImageDescription(_imageParser.getLayoutElementDescription());
				_imageParser = null;
			}
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first; any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) {
		try
		{
			String base = new File(folderPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending a separator keeps a sibling such as /doc2/a from matching the base /doc.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is kept only inside a url being collected or inside a rich-text span; other
		// character data is ignored.
		if (_currentAction.contentEquals(ACTION_PARSE_URL) || _currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN))
		{
    	    _stringBuilder.append(ch, start, length);
		}
	}
}
