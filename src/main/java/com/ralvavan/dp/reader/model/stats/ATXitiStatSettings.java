/*
 * Extends the Xiti settings with three click tag names, for the download, read and launch events,
 * and reports its type as ATXITI. Equality and hash code add the three tags to the Xiti checks, so
 * changing any tag makes these settings unequal to the previous ones.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Settings of the AT Internet (Xiti) SDK, with the click tags of the download, read and launch
 * events.
 */
public class ATXitiStatSettings extends XitiStatSettings {

    private static final long serialVersionUID = 1L;

    /**
     * Download and read tags start with fixed names, while the launch tag starts null.
     */
    private String _downloadTag = "download";
    private String _readTag = "read";
    /** Page name of the launch event; when empty the application id is used. */
    private String _launchTag;

    public ATXitiStatSettings(String subDomain, String siteId, String subSiteId, String pagePattern) {
        super(subDomain, siteId, subSiteId, pagePattern);
    }

    @Override
    public StatsType getType() {
        return StatsType.ATXITI;
    }

    public String getDowloadTag() {
        return _downloadTag;
    }

    public void setDownloadTag(String downloadTag) {
        _downloadTag = downloadTag;
    }

    public String getReadTag() {
        return _readTag;
    }

    public void setReadTag(String readTag) {
        _readTag = readTag;
    }

    public String getLaunchTag() {
        return _launchTag;
    }

    public void setLaunchTag(String launchTag) {
        _launchTag = launchTag;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals already compares type, issue id, page pattern and the Xiti fields; the
        // instanceof test still guards the cast below.
        if (!super.equals(o) || !(o instanceof ATXitiStatSettings)) {
            return false;
        }
        ATXitiStatSettings other = (ATXitiStatSettings) o;
        return same(_downloadTag, other._downloadTag) && same(_readTag, other._readTag) && same(_launchTag, other._launchTag);
    }

    @Override
    public int hashCode() {
        // Starts from the Xiti hash and folds in each tag with the factor 31, a null tag adding 0.
        int h = super.hashCode();
        h = 31 * h + (_downloadTag == null ? 0 : _downloadTag.hashCode());
        h = 31 * h + (_readTag == null ? 0 : _readTag.hashCode());
        h = 31 * h + (_launchTag == null ? 0 : _launchTag.hashCode());
        return h;
    }
}
