package com.ralvavan.dp.template.zavereader.issue;

/**
 * Mutable state of one issue: its identity fields (id, hash, url, kind), download lifecycle flags,
 * and two progress values. Nothing here keeps the flags consistent with one another, so callers
 * must update them together.
 */
public class IssueZReader
{
    private String _id;

    private String _hash;

    private String _url;

    private String _kind;

    /**
     * The lifecycle flags are independent booleans and all start false. For example, started,
     * downloading and cancelling can be set at the same time.
     */
    private boolean _isDownloadStarted;

    private boolean _isDownloadCancelling;

    private boolean _isDownloading;

    private boolean _isDownloaded;

    private boolean _isReadable;

    /**
     * The two progress counters have no range check; values outside 0..100 are stored as given.
     */
    private int _firstPartDownloadProgress;

    private int _globalDownloadProgress;

    /**
     * Only the identity fields are set here; all flags start false and both progress values start
     * at 0.
     */
    public IssueZReader(String id, String hash, String url, String kind)
    {
        _id = id;
        _hash = hash;
        _url = url;
        _kind = kind;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id)
    {
        this._id = id;
    }

    /**
     * @return the hash
     */
    public String getHash()
    {
        return _hash;
    }

    /**
     * @param hash
     *            the hash to set
     */
    public void setHash(String hash)
    {
        this._hash = hash;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url)
    {
        this._url = url;
    }

    /**
     * @return the kind
     */
    public String getKind()
    {
        return _kind;
    }

    /**
     * @param kind
     *            the kind to set
     */
    public void setKind(String kind)
    {
        this._kind = kind;
    }

    /**
     * @return the isDownloadStarted
     */
    public boolean isDownloadStarted()
    {
        return _isDownloadStarted;
    }

    /**
     * @param isDownloadStarted
     *            the isDownloadStarted to set
     */
    public void setDownloadStarted(boolean isDownloadStarted)
    {
        this._isDownloadStarted = isDownloadStarted;
    }

    /**
     * @return the isDownloading
     */
    public boolean isDownloading()
    {
        return _isDownloading;
    }

    /**
     * @param isDownloading
     *            the isDownloading to set
     */
    public void setDownloading(boolean isDownloading)
    {
        this._isDownloading = isDownloading;
    }

    /**
     * @return the isDownloaded
     */
    public boolean isDownloaded()
    {
        return _isDownloaded;
    }

    /**
     * @param isDownloaded
     *            the isDownloaded to set
     */
    public void setDownloaded(boolean isDownloaded)
    {
        this._isDownloaded = isDownloaded;
    }

    /**
     * @return the isReadable
     */
    public boolean isReadable()
    {
        return _isReadable;
    }

    /**
     * @param isReadable
     *            the isReadable to set
     */
    public void setReadable(boolean isReadable)
    {
        this._isReadable = isReadable;
    }

    /**
     * @return the firstPartDownloadProgress
     */
    public int getFirstPartDownloadProgress()
    {
        return _firstPartDownloadProgress;
    }

    /**
     * @param firstPartDownloadProgress
     *            the firstPartDownloadProgress to set
     */
    public void setFirstPartDownloadProgress(int firstPartDownloadProgress)
    {
        this._firstPartDownloadProgress = firstPartDownloadProgress;
    }

    /**
     * @return the globalDownloadProgress
     */
    public int getGlobalDownloadProgress()
    {
        return _globalDownloadProgress;
    }

    /**
     * @param globalDownloadProgress
     *            the globalDownloadProgress to set
     */
    public void setGlobalDownloadProgress(int globalDownloadProgress)
    {
        this._globalDownloadProgress = globalDownloadProgress;
    }

    public boolean isDownloadCancelling()
    {
        return _isDownloadCancelling;
    }

    /**
     * Setting this flag cancels nothing by itself; it only records the request for whoever checks
     * it.
     */
    public void setDownloadCancelling(boolean isDownloadCancelling)
    {
        this._isDownloadCancelling = isDownloadCancelling;
    }

}
