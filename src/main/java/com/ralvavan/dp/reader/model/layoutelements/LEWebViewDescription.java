package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Description of a web view element: content from a file, inline HTML or an online URL, with
 * display options and an optional fallback image.
 */
public class LEWebViewDescription extends LayoutElementDescription
{
    private static final long serialVersionUID = 1L;
    
	/**
	 * The file source and HTML content are two separate ways to give content; nothing here
	 * enforces that only one is set.
	 */
	private FileSource _fileSource = null;
	private String _htmlContent;
	private LEImageDescription _alternateImageDescription = null;
	/**
	 * Scrolling, scaling and a transparent background are all on by default.
	 */
	private boolean _canScroll = true;
	private boolean _canScale = true;
	private boolean _backgroundTransparent = true;
	/**
	 * Starts false, so content is treated as local unless set otherwise.
	 */
	private boolean _contentOnline;
	private Constants.Rect _srcRect;
	private Constants.Rect _srcRectRelative;

	/**
	 * Retrieve the source rect.
	 * 
	 * @return the src rect
	 */
	public Constants.Rect getSrcRect()
	{
		return _srcRect;
	}

	/**
	 * Store the src rect
	 * 
	 * @param srcRect the src rect
	 */
	public void setSrcRect(Constants.Rect srcRect)
	{
		_srcRect = srcRect;
	}

	/**
	 * Store the src rectangle relative
	 * 
	 * @param rect the src rectangle relative
	 */
	public void setSrcRectRelative(Constants.Rect rect)
	{
		_srcRectRelative = rect;
	}

	/**
	 * Retrieve the relative source rectangle.
	 * 
	 * @return the relative source rectangle.
	 */
	public Constants.Rect setSrcRectRelative()
	{
		return _srcRectRelative;
	}

	/**
	 * Retrieves the file source object to access the features of the resource.
	 * 
	 * @return the file source object.
	 */
	public FileSource getFileSource()
	{
		return _fileSource;
	}

	/**
	 * Setup the file source
	 * 
	 * @param fileSource
	 *            the file source
	 */
	public void setFileSource(final FileSource fileSource)
	{
		_fileSource = fileSource;
	}

	/**
	 * Changes the html content
	 * 
	 * @param htmlContent
	 *            the html content
	 */
	public void setHtmlContent(final String htmlContent)
	{
		_htmlContent = htmlContent;
	}

	/**
	 * Retrieves the html content
	 * 
	 * @return the html content
	 */
	public String getHtmlContent()
	{
		return _htmlContent;
	}

	/**
	 * Retrieves if the html content is pointed by a internet url.
	 * 
	 * @return <code>true</code> if the content is online, <code>false</code> otherwise.
	 */
	public boolean isContentOnline()
	{
		return _contentOnline;
	}

	/**
	 * Setup if the html content is obtained by path which points to an internet url.
	 * 
	 * @param contentOnline
	 *            the online property
	 */
	public void setContentOnline(boolean contentOnline)
	{
		_contentOnline = contentOnline;
	}

	/**
	 * Retrieves if the content can be scrolled
	 * 
	 * @return <code>true</code> if the content can be scrolled, <code>false</code> otherwise
	 */
	public boolean canScroll()
	{
		return _canScroll;
	}

	/**
	 * Setup if the content can be scrolled.
	 * 
	 * @param canScroll
	 *            <code>true</code> if the content can be scrolled, <code>false</code> otherwise
	 */
	public void setCanScroll(boolean canScroll)
	{
		_canScroll = canScroll;
	}

	/**
	 * Retrieves if the content can be scaled
	 * 
	 * @return <code>true</code> if the content can be scaled, <code>false</code> otherwise
	 */
	public boolean canScale()
	{
		return _canScale;
	}

	/**
	 * Setup if the content can be scaled.
	 * 
	 * @param canScale
	 *            <code>true</code> if the content can be scaled, <code>false</code> otherwise
	 */
	public void setCanScale(boolean canScale)
	{
		_canScale = canScale;
	}

	/**
	 * Retrieves if the background is transparent
	 * 
	 * @return <code>true</code> if the background is transparent, <code>false</code> otherwise
	 */
	public boolean isBackgroundTransparent()
	{
		return _backgroundTransparent;
	}

	/**
	 * Setup if the background is transparent
	 * 
	 * @param backgroundTransparent
	 *            <code>true</code> if the content can be transparent, <code>false</code> otherwise
	 */
	public void setBackgroundTransparent(boolean backgroundTransparent)
	{
		_backgroundTransparent = backgroundTransparent;
	}

	/**
	 * Changes the alternate image description.
	 * 
	 * @param alternateImageDescription
	 *            the alternate image description pointed by the webview.
	 */
	public void setAlternateImageDescription(LEImageDescription alternateImageDescription)
	{
		_alternateImageDescription = alternateImageDescription;
	}

	/**
	 * Retrieves the alternate image description.
	 * 
	 * @return the alternate image description.
	 */
	public LEImageDescription getAlternateImageDescription()
	{
		return _alternateImageDescription;
	}

	/**
	 * Retrieves if the alternative image is enabled.
	 * 
	 * @return <code>true</code> if the alternative image is enabled, <code>false</code> otherwise.
	 */
	public boolean isAlternativeImageEnabled()
	{
		return _alternateImageDescription != null;
	}

}
