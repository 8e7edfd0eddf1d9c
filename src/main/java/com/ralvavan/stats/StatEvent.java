package com.ralvavan.stats;

import com.ralvavan.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * One analytics event, as StatsController builds it and the stat operations send it.
 */
public class StatEvent {

    private String _userId;
    private String _appId;
    private String _issueId;
    private String _issueName;
    private String _pageId;
    private String _title;
    private String _statsInfo;
    private String _price;
    private String _taxe;
    private String _currency;
    private String _cartId;
    private String _orderId;
    private Date _date;
    private StatEventType _type;
    /**
     * Stored as given, not copied; its entries are merged last into toDictionnary() and replace
     * built keys of the same name.
     */
    private HashMap<String, Object> _extraInfos;

    public StatEvent() {
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public String getAppId() {
        return _appId;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public String getIssueName() {
        return _issueName;
    }

    public void setIssueName(String issueName) {
        _issueName = issueName;
    }

    public String getPageId() {
        return _pageId;
    }

    public void setPageId(String pageId) {
        _pageId = pageId;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Sets the value used by the %t token and the "title" key.
     */
    public void setTtitle(String title) {
        _title = title;
    }

    public String getStatsInfo() {
        return _statsInfo;
    }

    public void setStatsInfo(String statsInfo) {
        _statsInfo = statsInfo;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
    }

    public String getTaxe() {
        return _taxe;
    }

    public void setTaxe(String taxe) {
        _taxe = taxe;
    }

    public String getCurrency() {
        return _currency;
    }

    public void setCurrency(String currency) {
        _currency = currency;
    }

    public String getCartId() {
        return _cartId;
    }

    public void setCartId(String cartId) {
        _cartId = cartId;
    }

    public String getOrderId() {
        return _orderId;
    }

    public void setOrderId(String orderId) {
        _orderId = orderId;
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public StatEventType getType() {
        return _type;
    }

    public void setType(StatEventType type) {
        _type = type;
    }

    public HashMap<String, Object> getExtraInfos() {
        return _extraInfos;
    }

    public void setExtraInfos(HashMap<String, Object> extraInfos) {
        _extraInfos = extraInfos;
    }

    /**
     * Page name for the page-tagging services. The pattern may hold %i (issue id), %n (issue
     * name), %p (page id), %t (page title), %s (stats info) and %u (user id); a missing value
     * gives an empty string. Without a pattern the name is the page id, followed by "::" and the
     * stats info for a sub-layout. Null when there is neither a pattern nor a page id.
     */
    public String getPageName(String pagePattern) {
        // Without a pattern: page "cover" with stats info "menu" on a SUBLAYOUT event gives
        // "cover::menu".
        if (StringUtils.isNullOrEmpty(pagePattern)) {
            if (_pageId == null) {
                return null;
            }
            if (_type == StatEventType.SUBLAYOUT && !StringUtils.isNullOrEmpty(_statsInfo)) {
                return _pageId + "::" + _statsInfo;
            }
            return _pageId;
        }
        // For example "%i/%p" with issue id "12" and no page id gives "12/".
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < pagePattern.length(); i++) {
            char c = pagePattern.charAt(i);
            // A trailing '%' has no letter after it and is kept as is.
            if (c == '%' && i + 1 < pagePattern.length()) {
                String value = valueOfToken(pagePattern.charAt(i + 1));
                // "%%" gives one '%'; an unknown letter, as in "%x", keeps both characters: the
                // '%' here and the letter on the next pass.
                if (value != null || pagePattern.charAt(i + 1) == '%') {
                    res.append(value == null ? "%" : value);
                    // Skips the token letter already consumed.
                    i++;
                    continue;
                }
            }
            res.append(c);
        }
        return res.toString();
    }

    /**
     * Value of a pattern token ("" for an unset value), or null when the letter is no token.
     */
    private String valueOfToken(char token) {
        String value;
        switch (token) {
            case 'i':
                value = _issueId;
                break;
            case 'n':
                value = _issueName;
                break;
            case 'p':
                value = _pageId;
                break;
            case 't':
                value = _title;
                break;
            case 's':
                value = _statsInfo;
                break;
            case 'u':
                value = _userId;
                break;
            default:
                return null;
        }
        // Unset values become "", so a token never prints "null".
        return value == null ? "" : value;
    }

    /**
     * The event as a flat map for the JSON payload: only the set values, the type as its DP name,
     * the date in seconds since 1970, and the extra infos merged in.
     */
    public HashMap<String, Object> toDictionnary() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        putIfSet(dict, "userId", _userId);
        putIfSet(dict, "appId", _appId);
        putIfSet(dict, "issueId", _issueId);
        putIfSet(dict, "issueName", _issueName);
        putIfSet(dict, "pageId", _pageId);
        putIfSet(dict, "title", _title);
        putIfSet(dict, "statsInfo", _statsInfo);
        putIfSet(dict, "price", _price);
        putIfSet(dict, "taxe", _taxe);
        putIfSet(dict, "currency", _currency);
        putIfSet(dict, "cartId", _cartId);
        putIfSet(dict, "orderId", _orderId);
        if (_type != null) {
            // The type is sent through toDPString(), not as the enum.
            dict.put("type", _type.toDPString());
        }
        if (_date != null) {
            // Seconds since 1970 as a long, with the milliseconds dropped: 1500 ms gives 1.
            dict.put("date", _date.getTime() / 1000);
        }
        if (_extraInfos != null) {
            // Merged after the built keys, so an extra info named "type" or "date" replaces them.
            dict.putAll(_extraInfos);
        }
        return dict;
    }

    private static void putIfSet(HashMap<String, Object> dict, String key, Object value) {
        // Null values leave the key out instead of mapping it to null.
        if (value != null) {
            dict.put(key, value);
        }
    }
}
