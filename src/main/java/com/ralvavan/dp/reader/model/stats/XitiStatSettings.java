/*
 * Adds the Xiti collect sub-domain, site id and sub-site id to the base page pattern and reports
 * the type XITI, which the AT subclass overrides. Equality and hash code extend the base versions
 * with these three fields.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Settings of the Xiti service: the collect sub-domain, site and sub-site.
 */
public class XitiStatSettings extends StatSettings {

    private static final long serialVersionUID = 1L;

    private String _subDomain;
    private String _siteId;
    private String _subSiteId;

    /**
     * Leaves the three ids and the page pattern null.
     */
    public XitiStatSettings() {
    }

    public XitiStatSettings(String subDomain, String siteId, String subSiteId, String pagePattern) {
        super(pagePattern);
        _subDomain = subDomain;
        _siteId = siteId;
        _subSiteId = subSiteId;
    }

    @Override
    public StatsType getType() {
        return StatsType.XITI;
    }

    public String getSubDomain() {
        return _subDomain;
    }

    public void setSubDomain(String subDomain) {
        _subDomain = subDomain;
    }

    public String getSiteId() {
        return _siteId;
    }

    public void setSiteId(String siteId) {
        _siteId = siteId;
    }

    public String getSubSiteId() {
        return _subSiteId;
    }

    public void setSubSiteId(String subSiteId) {
        _subSiteId = subSiteId;
    }

    @Override
    public boolean equals(Object o) {
        // Base equality compares getType, so an XITI setting never equals an ATXITI one even with
        // identical ids; the instanceof test guards the cast.
        if (!super.equals(o) || !(o instanceof XitiStatSettings)) {
            return false;
        }
        XitiStatSettings other = (XitiStatSettings) o;
        return same(_subDomain, other._subDomain) && same(_siteId, other._siteId) && same(_subSiteId, other._subSiteId);
    }

    @Override
    public int hashCode() {
        // Null fields add 0, matching same, which treats two nulls as equal.
        int h = super.hashCode();
        h = 31 * h + (_subDomain == null ? 0 : _subDomain.hashCode());
        h = 31 * h + (_siteId == null ? 0 : _siteId.hashCode());
        h = 31 * h + (_subSiteId == null ? 0 : _subSiteId.hashCode());
        return h;
    }
}
