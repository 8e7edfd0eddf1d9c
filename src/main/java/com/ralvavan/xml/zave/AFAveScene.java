/*
 * Models one scene: an image file, the rectangle it occupies and the page it belongs to, plus an
 * ordered list of shots. Shots are added in order and read back by index, first or last, by a live
 * enumeration, or by a copied Vector. indexOfShotWithPoint maps a touch point into the scene's 0–1
 * space, then picks the shot that contains it or the one with the nearest corner. The background
 * colour is kept as a float array and can be parsed from a hex string by the player renderer.
 */
package com.ralvavan.xml.zave;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.playeranime.AFAvePlayerRenderer;

import java.util.Enumeration;
import java.util.Vector;

public class AFAveScene {
	public String _sceneId;
    public String _fileName;
    public RectF _sceneRect;
    private float[] _backgroundColor = null;
    public Vector<AFAveSceneShot> shots;
    public String _pageId;
    /**
     * Defaults to AFAveCinematic.AFAVE_COMIC_READER until setReaderType changes it.
     */
    private int _readerType = AFAveCinematic.AFAVE_COMIC_READER;
    public boolean isTextScene = false;
    public String nextSceneId;
    private int fileWidth = 0;
    private int fileHeight = 0;
    private float absoluteWidth = 0;
	private float absoluteHeight = 0;
	public String textTransition = "";

	/**
	 * Creates an empty shot list, so the shot methods can be used right away.
	 */
	public AFAveScene(String sceneId)
	{
		_sceneId = sceneId;
		_pageId = null;
		shots = new Vector<AFAveSceneShot>();
	}

	/**
	 * Unlike the one-argument constructor, this leaves shots null. Every shot method and toString
	 * depend on shots being assigned before use.
	 */
	public AFAveScene(String sceneId, String fileName, String pageId, RectF tmpRect)
	{
		_sceneId = sceneId;
		_fileName = fileName;
		_pageId = pageId;
		_sceneRect = tmpRect;
	}

	public String getPageId() {
		return _pageId;
	}

	public void setPageId(String _pageId) {
		this._pageId = _pageId;
	}

	public String getSceneId() {
		return _sceneId;
	}

	public void setSceneId(String _sceneId) {
		this._sceneId = _sceneId;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String _fileName) {
		this._fileName = _fileName;
	}

	public RectF getSceneRect() {
		return _sceneRect;
	}

	public void setSceneRect(RectF _sceneRect) {
		this._sceneRect = _sceneRect;
	}

	public void addShot(AFAveSceneShot _shot) {
		if (_shot != null)
		{
			shots.add(_shot);
		}
	}

	/**
	 * Enumerates the live vector, so shots added during iteration are visible. By contrast,
	 * shots() copies the vector but not the shot objects.
	 */
	public Enumeration<AFAveSceneShot> shotEnumerator()
	{
		return shots.elements();
	}

	public int shotCount()
	{
		return shots.size();
	}

	public Vector<AFAveSceneShot> shots() {
		return new Vector<AFAveSceneShot>(shots);
	}

	public AFAveSceneShot firstShot()
	{
		return shots.size() > 0 ? shots.get(0) : null;
	}

	public AFAveSceneShot lastShot()
	{
		return shots.size() > 0 ? shots.get(shots.size()-1) : null;
	}

	/**
	 * Overwrites the caller's point with normalised coordinates. For example, a scene rect with
	 * left 100, top 0, width 200 and height 100 turns the point (200, 50) into (0.5, 0.5). The
	 * first shot whose rect contains the point wins. Otherwise the result is the shot with the
	 * corner closest to the point, and it is 0 when there are no shots.
	 */
	public int indexOfShotWithPoint(PointF point)
	{
	    int shot = 0;
	    // convert 'point' into 0.0 - 1.0 coordinates relative to the scene rect
	    RectF sceneRect = getSceneRect();
	    point.x = (point.x - sceneRect.left)*(1/sceneRect.width());
	    point.y = (point.y - sceneRect.top )*(1/sceneRect.height());

	    // Looking for the shot with hit point
	    Vector<AFAveSceneShot> shots = this.shots();
	    if (shots != null && shots.size() > 0)
	    {
	        // Starting at Float.MAX_VALUE ensures the first corner checked always becomes the
	        // current best.
	        float distance = Float.MAX_VALUE;
	        int count = shots.size(), ii = 0;
	        for (ii = 0; ii < count ; ii++)
	        {
	        	AFAveSceneShot tmpShot = shots.get(ii);
	            RectF shotRect = tmpShot.getShotRect();
	            if (shotRect.contains(point.x, point.y))
	            {
	                return ii;  // Note that there is no warranty that two shots don't contain the point, until first one win
	            }
	            else
	            {
	                // anyway we do compute the nearest shot
	            	PointF tmpPoint = new PointF(shotRect.left, shotRect.top);
	                // Squared distance is enough for comparing corners, so no square root is
	                // taken.
	                float dist = (tmpPoint.x - point.x) * (tmpPoint.x - point.x) + (tmpPoint.y - point.y) * (tmpPoint.y - point.y);
	                if (dist < distance)
	                {
	                    distance = dist;
	                    shot = ii;
	                }
	                tmpPoint = new PointF(shotRect.right, shotRect.top);
	                dist = (tmpPoint.x - point.x) * (tmpPoint.x - point.x) + (tmpPoint.y - point.y) * (tmpPoint.y - point.y);
	                if (dist < distance)
	                {
	                    distance = dist;
	                    shot = ii;
	                }
	                tmpPoint = new PointF(shotRect.left, shotRect.bottom);
	                dist = (tmpPoint.x - point.x) * (tmpPoint.x - point.x) + (tmpPoint.y - point.y) * (tmpPoint.y - point.y);
	                if (dist < distance)
	                {
	                    distance = dist;
	                    shot = ii;
	                }
	                tmpPoint = new PointF(shotRect.right, shotRect.bottom);
	                dist = (tmpPoint.x - point.x) * (tmpPoint.x - point.x) + (tmpPoint.y - point.y) * (tmpPoint.y - point.y);
	                if (dist < distance) {
	                    distance = dist;
	                    shot = ii;
	                }
	            }
	        }
	    }
	    // Logs at warning level on every call that reaches the end, whether or not a shot was
	    // found.
	    Log.w("indexOfShotWithPoint", "indexOfShotWithPoint, shot = "+shot);
	    return shot;
	}

	public float[] getBackgroundColor() {
		return this._backgroundColor;
	}

	public void setBackgroundColor(float[] backgroungColor) {
		 _backgroundColor = backgroungColor;
	}
	
	/**
	 * The hex string is converted by AFAvePlayerRenderer.hexaTofloatColor, and its result replaces
	 * any previous colour.
	 */
	public void setBackgroundColor(String backgroungColor) {
		 _backgroundColor = AFAvePlayerRenderer.hexaTofloatColor(backgroungColor);
	}
	@Override
	public String toString()
	{
		// Needs both _sceneRect and shots to be non-null.
		return "scene , File =" + getFileName() + " with " + shots.size() + " shots and rect: " + _sceneRect.toString() + "\n" + shots.toString();
	}

	public void setReaderType(int _readerType) {
		this._readerType = _readerType;
	}

	public int getReaderType() {
		return _readerType;
	}
	
	public void setAbsoluteWidth(float absoluteWidth) {
		this.absoluteWidth = absoluteWidth;
	}

	public float getAbsoluteWidth() {
		return absoluteWidth;
	}
	
	public void setAbsoluteHeight(float absoluteHeight) {
		this.absoluteHeight = absoluteHeight;
	}

	public float getAbsoluteHeight() {
		return absoluteHeight;
	}

	/**
	 * Throws when no shots exist, because index -1 is removed.
	 */
	public void replaceLastShot(AFAveSceneShot shot) {
		shots.remove(shots.size()-1);
		shots.add(shot);
	}

	/**
	 * Stops scanning at the first AFAveTextShot found.
	 */
	public boolean hasTextShot() {
		boolean result = false;
		int i = 0;
		while (!result && i < shots.size()) {
			if (shots.get(i) instanceof AFAveTextShot) {
				result = true;
			}
			i++;
		}
		return result;
	}

	public void setFileWidth(int fileWidth) {
		this.fileWidth = fileWidth;
	}

	public int getFileWidth() {
		return fileWidth;
	}

	public void setFileHeight(int fileHeight) {
		this.fileHeight = fileHeight;
	}

	public int getFileHeight() {
		return fileHeight;
	}

}
