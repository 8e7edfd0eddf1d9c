/*
 * Keeps one process-wide set of reader display and logging options. getInstance creates the object
 * on first use, and every later call returns that same object. readExtras fills every option at
 * once from a launch Bundle. The setters then change single options, and the getters let any part
 * of the reader read them. Since the object is shared, a value set anywhere is seen by all code
 * that asks for the instance afterwards.
 */
package com.ralvavan.dp.reader;

import android.os.Bundle;

public class ReaderExtraOptions
{
    /**
     * Created lazily by getInstance and never replaced, so options stay in place from one document
     * to the next unless they are overwritten.
     */
    private static ReaderExtraOptions _instance = null;
    
    private boolean _logEnable = false;
    
    /**
     * Stays null when no log file name was supplied.
     */
    private String _logFileName = null;
    
    /**
     * Off by default, both in the field and in readExtras.
     */
    private boolean _sublayoutScrollBarsEnable = false;
    
    private boolean _sublayoutScrollBarsAlwaysVisible = false;
    
    /**
     * Only the rich-text variant of the always-visible flag; sub-layouts use their own flag above.
     */
    private boolean _richTextScrollBarAlwaysVisible = false;
    
    /** Boolean flag for allowing or disabling pinch-to-zoom. */
    private boolean _allowsPinchToZoom = true;
    
    /** Boolean flag for displaying or not the loading errors. */
    private boolean _displayLoadingErrors = true;
    
	/** Boolean flag for enable the reflow technical. */
	private boolean _isReflowEnable = true;
	
    /** String path for the gui xml. */
    private String _guiXmlPath = null;
    
    /** Boolean flag for displaying or not the glass pan animation. */
    private boolean _displayGlassPan = true;
    
    /** Id of a drawable to use as a help bitmap. */
    private int _helpDrawable = -1;

    /** Loading layout file id */
    private int _loadingLayout = -1;
    
    /** Boolean flag indicate if the pdf is fitting in best layout. */
    private boolean _fitInBestLayout = true;
    
    public static ReaderExtraOptions getInstance()
    {
        // The first call builds the object with the field defaults. Later calls skip this and
        // return it with whatever values it holds by then.
        if (_instance == null) {
            _instance = new ReaderExtraOptions();
        }
        
        return _instance;
    }
    
    /**
     * Overwrites every option, so a key missing from the bundle resets that option to the default
     * given here rather than keeping its earlier value. The bundle must not be null.
     */
    public void readExtras(Bundle extra) {
        _logEnable = extra.getBoolean("ExtraOptionLogEnable", false);
        // Bundle.getString returns null for a missing key, so a bundle without this key clears any
        // earlier log file name.
        _logFileName = extra.getString("ExtraOptionLogFile");
        _sublayoutScrollBarsEnable = extra.getBoolean("ExtraOptionSubLayoutScrollBarEnable", false);
        _sublayoutScrollBarsAlwaysVisible = extra.getBoolean("ExtraOptionSubLayoutScrollBarAlwaysVisible", false);
        _richTextScrollBarAlwaysVisible = extra.getBoolean("ExtraOptionRichTextScrollBarAlwaysVisible", false);
        _allowsPinchToZoom = extra.getBoolean("ExtraOptionAlloxsPinchToZoom", true);
        _displayLoadingErrors = extra.getBoolean("ExtraOptionDisplayloadingErrors", true);
        // Passes false when the key is missing, although the field starts as true. A bundle
        // without this key therefore turns reflow off.
        setReflowEnable(extra.getBoolean("ExtraOptionReflowOuestFrance", false));
        _guiXmlPath = extra.getString("ExtraOptionGui");
        // Keeps -1 when no drawable id is given, meaning no help bitmap was chosen.
        _helpDrawable = extra.getInt("ExtraOptionHelp", -1);
        // Keeps -1 when no layout id is given, meaning no loading layout was chosen.
        _loadingLayout = extra.getInt("ExtraOptionLoading", -1);
        _displayGlassPan = extra.getBoolean("ExtraOptionDisplayGlassPan", true);
        _fitInBestLayout = extra.getBoolean("ExtraOptionFitInBestLayout", true);
    }
    
    public boolean isLogEnable()
    {
        return _logEnable;
    }
    
    public void setLogEnable(boolean enable)
    {
        _logEnable = enable;
    }
    
    public String getLogFileName()
    {
        return _logFileName;
    }
    
    public void setLogFileName(String fileName)
    {
        _logFileName = fileName;
    }
    
    public boolean isSublayoutScrollBarsEnable()
    {
        return _sublayoutScrollBarsEnable;
    }
    
    public void setSublayoutScrollBarsEnable(boolean sublayoutScrollBarsEnable)
    {
        _sublayoutScrollBarsEnable = sublayoutScrollBarsEnable;
    }
    
    public boolean isSublayoutScrollBarsAlwaysVisible()
    {
        return _sublayoutScrollBarsAlwaysVisible;
    }
    
    public void setSublayoutScrollBarsAlwaysVisible(boolean sublayoutScrollBarsAlwaysVisible)
    {
        _sublayoutScrollBarsAlwaysVisible = sublayoutScrollBarsAlwaysVisible;
    }
    
    public boolean isRichTextScrollBarAlwaysVisible()
    {
        return _richTextScrollBarAlwaysVisible;
    }
    
    public void setRichTextScrollBarAlwaysVisible(boolean richTextScrollBarAlwaysVisible)
    {
        _richTextScrollBarAlwaysVisible = richTextScrollBarAlwaysVisible;
    }
    
    public void setAllowsPinchToZoom(boolean allowsPinchToZoom)
    {
        _allowsPinchToZoom = allowsPinchToZoom;
    }
    
    public boolean isAllowedPinchToZoom()
    {
        return _allowsPinchToZoom;
    }
    
    public void setDisplayLoadingErrors(boolean displayLoadingErrors)
    {
    	_displayLoadingErrors = displayLoadingErrors;
    }
    
    public boolean displayLoadingErrors()
    {
    	return _displayLoadingErrors;
    }
    
	/**
	 * @return the isReflowEnable
	 */
	public boolean isReflowEnable() {
		return _isReflowEnable;
	}

	/**
	 * @param isReflowEnable the isReflowEnable to set
	 */
	public void setReflowEnable(boolean isReflowEnable) {
		_isReflowEnable = isReflowEnable;
	}
    
    public String getGuiXmlPath()
    {
        return _guiXmlPath;
    }
    
    public void setGuiXmlPath(String guiXmlPath)
    {
        _guiXmlPath = guiXmlPath;
    }
    
    public int getHelpDrawable()
    {
        return _helpDrawable;
    }
    
    public void setHelpDrawable(int resId)
    {
        _helpDrawable = resId;
    }
    
    public void setDisplayGlassPan(boolean displayGlassPan) {
        _displayGlassPan = displayGlassPan;
    }

    public boolean displayGlassPan() {
        return _displayGlassPan;
    }
    
    public int getLoadingLayout() {
        return _loadingLayout;
    }
    
    public void setLoadingLayout(int loadingLayout) {
        _loadingLayout = loadingLayout;
    }
    
    public boolean isFitInBestLayout() {
    	return _fitInBestLayout;
    }
	
    public void setFitInBestLayout(boolean fitInBestLayout) {
    	_fitInBestLayout = fitInBestLayout;
    }
}
