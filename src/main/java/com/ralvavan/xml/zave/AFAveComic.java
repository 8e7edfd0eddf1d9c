/*
 * Holds one comic's metadata as plain string fields, plus three Hashtable-backed maps: free-form
 * info strings, page references keyed by page id, and cinematics keyed by device id. The
 * constructor is the only place the maps are created, and the setters can replace them wholesale.
 * The add and set helpers skip null or empty keys and values before touching a map, because
 * Hashtable rejects nulls. asDictionary exports the non-null fields into a fresh summary map, and
 * toString dumps all three maps.
 */
package com.ralvavan.xml.zave;

import java.util.Dictionary;
import java.util.Hashtable;

public class AFAveComic {
    /**
     * Filled through addCinematic and read through cinematicForDevice, both keyed by device id.
     * setCinematics swaps the whole map, so passing null makes cinematicsCount and toString throw.
     */
    public Dictionary<String, AFAveCinematic> cinematics;

    public Dictionary<String, AFAveCinematic> getCinematics() {
		return cinematics;
	}

	public void setCinematics(Dictionary<String, AFAveCinematic> cinematics) {
		this.cinematics = cinematics;
	}

	/**
	 * Read and written through infoForKey and setInfoForKey. getComicInfo hands out this same map
	 * object rather than a copy.
	 */
	public Dictionary<String, String> comicInfo;

    public String AFAveComicID;

    public String AFAveComicBookTitle;

    public String AFAveComicBookVolume;

    public String AFAveComicBookPublisher;

    public String AFAveComicBookPublishingYear;

    public String AFAveComicBookCollection;

    public String AFAveComicBookReadingDirection;

    public String AFAveComicBookOrientation;

    public String AFAveComicBookCover;

    public String AFAveComicBookChapter;

    public String aveVersion;

    public String AFAveComicBookIsSampleOnly;

    public String AFAveComicBookAuthors;

    public String AFAveComicBookISBN10;

    public String AFAveComicBookISBN13;

    public String comicID;

    public String comicXMLPath;

    /**
     * Keyed by the page's own getPageId value, so each page id maps to at most one reference.
     */
    public Dictionary<String, AFAvePageReference> _pagesRef;

    public Dictionary<String, AFAvePageReference> getPages() {
		return _pagesRef;
	}

	public void setPages(Dictionary<String, AFAvePageReference> pages) {
		this._pagesRef = pages;
	}

	/**
	 * Only the version is stored here. The info, page and cinematic maps start empty, so the count
	 * and lookup methods work before anything is added.
	 */
	public AFAveComic(String version)
    {
        aveVersion = version;
        comicInfo = new Hashtable<String, String>();
        _pagesRef = new Hashtable<String, AFAvePageReference>();
        cinematics = new Hashtable<String, AFAveCinematic>();
    }

    public String getComicId() {
        return this.comicID;
    }

    public void setComicId(String _comicID) {
        this.comicID = _comicID;
    }

	public String getAFAveComicID() {
		return AFAveComicID;
	}

	public void setAFAveComicID(String aFAveComicID) {
		AFAveComicID = aFAveComicID;
	}

	public String getAFAveComicBookTitle() {
		return AFAveComicBookTitle;
	}

	public void setAFAveComicBookTitle(String aFAveComicBookTitle) {
		AFAveComicBookTitle = aFAveComicBookTitle;
	}

	public String getAFAveComicBookVolume() {
		return AFAveComicBookVolume;
	}

	public void setAFAveComicBookVolume(String aFAveComicBookVolume) {
		AFAveComicBookVolume = aFAveComicBookVolume;
	}

    public String getAveVersion() {
        return this.aveVersion;
    }

    public void setAveVersion(String _aveVersion) {
        this.aveVersion = _aveVersion;
    }

    public String getComicXMLPath() {
        return this.comicXMLPath;
    }

    public void setComicXMLPath(String _comicXMLPath) {
        this.comicXMLPath = _comicXMLPath;
    }

    public Dictionary<?, ?> getComicInfo() {
        return this.comicInfo;
    }

    public void setComicInfo(Dictionary<String, String> _comicInfo) {
        this.comicInfo = _comicInfo;
    }

	public String getAFAveComicBookAuthors() {
		return AFAveComicBookAuthors;
	}

	public void setAFAveComicBookAuthors(String aFAveComicBookAuthors) {
		AFAveComicBookAuthors = aFAveComicBookAuthors;
	}

	public String getAFAveComicBookPublisher() {
		return AFAveComicBookPublisher;
	}

	public void setAFAveComicBookPublisher(String aFAveComicBookPublisher) {
		AFAveComicBookPublisher = aFAveComicBookPublisher;
	}

	public String getAFAveComicBookPublishingYear() {
		return AFAveComicBookPublishingYear;
	}

	public void setAFAveComicBookPublishingYear(String aFAveComicBookPublishingYear) {
		AFAveComicBookPublishingYear = aFAveComicBookPublishingYear;
	}

	public String getAFAveComicBookCollection() {
		return AFAveComicBookCollection;
	}

	public void setAFAveComicBookCollection(String aFAveComicBookCollection) {
		AFAveComicBookCollection = aFAveComicBookCollection;
	}

	public String getAFAveComicBookReadingDirection() {
		return AFAveComicBookReadingDirection;
	}

	public void setAFAveComicBookReadingDirection(
			String aFAveComicBookReadingDirection) {
		AFAveComicBookReadingDirection = aFAveComicBookReadingDirection;
	}

	public String getAFAveComicBookOrientation() {
		return AFAveComicBookOrientation;
	}

	public void setAFAveComicBookOrientation(String aFAveComicBookOrientation) {
		AFAveComicBookOrientation = aFAveComicBookOrientation;
	}

	public String getAFAveComicBookCover() {
		return AFAveComicBookCover;
	}

	public void setAFAveComicBookCover(String aFAveComicBookCover) {
		AFAveComicBookCover = aFAveComicBookCover;
	}

	public String getAFAveComicBookChapter() {
		return AFAveComicBookChapter;
	}

	public void setAFAveComicBookChapter(String aFAveComicBookChapter) {
		AFAveComicBookChapter = aFAveComicBookChapter;
	}

	/**
	 * Each key is added only when its field is non-null, since Hashtable.put throws on a null
	 * value. Volume, year, collection, ISBN and the other remaining fields are not exported.
	 * "Number of Pages" is the page map's size written as text; for example, 12 stored pages give
	 * "12".
	 */
	public Dictionary<String, String> asDictionary()
    {
        Dictionary<String, String> dict = new Hashtable<String, String>();
        if (comicID != null)
        {
			dict.put("Comic_ID", comicID);
		}
        if (AFAveComicBookCover != null)
        {
			dict.put("Cover", AFAveComicBookCover);
		}
        if (AFAveComicBookOrientation != null)
        {
			dict.put("Orientation", AFAveComicBookOrientation);
		}
        if (AFAveComicBookPublisher != null)
        {
			dict.put("Publisher", AFAveComicBookPublisher);
		}
        if (AFAveComicBookTitle != null)
        {
			dict.put("Title", AFAveComicBookTitle);
		}
        if (AFAveComicBookAuthors != null)
        {
			dict.put("Authors", AFAveComicBookAuthors);
		}
        if (_pagesRef != null)
        {
			dict.put("Number of Pages", "" + _pagesRef.size());
		}
        if (aveVersion != null)
        {
			dict.put("ave-version", aveVersion);
		}
        return dict;
    }

    /**
     * Throws NullPointerException if setPages was given null.
     */
    public int pageCount()
    {
        return _pagesRef.size();
    }

    public AFAvePageReference pageWithId(String pageId)
    {
        if (pageId == null)
        {
			return null;
		}
        return _pagesRef.get(pageId);
    }

    /**
     * A null page or a page without an id is dropped silently. A page whose id is already present
     * replaces the earlier entry.
     */
    public void addPage(AFAvePageReference page)
    {
        if (page == null || page.getPageId() == null)
        {
			return;
		}
        _pagesRef.put(page.getPageId(), page);
    }



    public int cinematicsCount()
    {
        return cinematics.size();
    }
    
    /**
     * A null cinematic, or a null or empty device id, is ignored. Adding a second cinematic for
     * the same device overwrites the first.
     */
    public void addCinematic(AFAveCinematic _cinematic, String _deviceID)
    {
        if (_cinematic == null || _deviceID == null || _deviceID.isEmpty()) {
        	return; 
        }
        else {
        	cinematics.put(_deviceID, _cinematic);
        }
    }
	/**
	 * 
	 * @return the cinematic associated to the given device ID
	 */
    public AFAveCinematic cinematicForDevice(String deviceID) {
    	if (deviceID == null || deviceID.isEmpty()) {
    		return null;
    	}
		else {
			return cinematics.get(deviceID);
		}
	}
    
    /**
     * Delegates to cinematicForDevice, so a null, empty or unknown device id yields false.
     */
    public Boolean hasCinematicForDevice(String deviceID) {
		if ( this.cinematicForDevice(deviceID) != null) {
		return true;
	    }
		return false;
    }
    
    /**
     * A null or empty key changes nothing. A null infoData removes the key instead of storing it,
     * because Hashtable cannot hold null values.
     */
    public void setInfoForKey(String infoData, String key)
    {
    	if (key == null || key.isEmpty()) {
    		// ERROR
    	}
        else if (infoData == null || key.equals("")) {
			comicInfo.remove(key);
		} else {
			comicInfo.put(key, infoData);
		}
    }

    /**
     * Returns null both for a null or empty key and for a key that has no entry.
     */
    public String infoForKey(String key)
    {
    	String obj = null;
        if (!(key == null) && !key.isEmpty()) {
			obj = comicInfo.get(key);
		}
        return obj;
    }

    /**
     * Builds a multi-line dump and needs all three maps to be non-null.
     */
    @Override
	public String toString()
    {
    	String tmp = "";
        tmp += "comicId: " + this.getComicId() + "\n";
        tmp += " path   : " + this.comicXMLPath + "\n";
        tmp += "version: " + this.aveVersion + "\n";
        tmp += "info   : \n" + this.comicInfo.toString() + "\n";
        tmp += "pages  : \n" + this._pagesRef.toString() + "\n";
        tmp += "cinematics  : \n" + this.cinematics.toString() +"\n";
        return tmp;
    }
}
