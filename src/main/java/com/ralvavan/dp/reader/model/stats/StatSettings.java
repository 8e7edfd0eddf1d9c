package com.ralvavan.dp.reader.model.stats;

import java.io.Serializable;

/**
 * Settings of one analytics service. Two settings are equal when they have the same type and
 * values, which tells the operations whether their SDK must be initialised again.
 */
public class StatSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _issueId;
    private String _pagePattern;

    public StatSettings() {
    }

    public StatSettings(String pagePattern) {
        _pagePattern = pagePattern;
    }

    /**
     * @return the service, RALVAVAN for the base settings
     */
    public StatsType getType() {
        return StatsType.RALVAVAN;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    /**
     * @return the pattern the page names are built from
     */
    public String getPagePattern() {
        return _pagePattern;
    }

    public void setPagePattern(String pagePattern) {
        _pagePattern = pagePattern;
    }

    /**
     * Null-tolerant comparison: two nulls are the same, and null never equals a value.
     */
    protected static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatSettings)) {
            return false;
        }
        StatSettings other = (StatSettings) o;
        return getType() == other.getType() && same(_issueId, other._issueId) && same(_pagePattern, other._pagePattern);
    }

    @Override
    public int hashCode() {
        // Enum hashCode is an identity hash, so this value can change from one run to the next and
        // must not be stored.
        int h = getType() == null ? 0 : getType().hashCode();
        h = 31 * h + (_issueId == null ? 0 : _issueId.hashCode());
        h = 31 * h + (_pagePattern == null ? 0 : _pagePattern.hashCode());
        return h;
    }
}
