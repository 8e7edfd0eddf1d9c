/*
 * STAND-IN for the Backelite Xiti tagger (com.backelite.stats.xiti), which no public repository
 * serves. Only the members the app calls exist. tagPage / tagAction only build and return the hit
 * URL, <base>/hit.xiti?sd=<subDomain>&s=<siteId>&s2=<subSiteId>&p=<name>[&clic=<type>]; the app
 * GETs it itself. <base> is the system property "stubs.analytics.url" (default
 * http://127.0.0.1:8089).
 */
package com.backelite.stats.xiti;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import stubs.analytics.Hits;

public class XitiTagger {

    /** Kind of an action hit, sent as the "clic" parameter. */
    public enum ActionType {
        ACTION("A"), NAVIGATION("N"), DOWNLOAD("T"), EXIT("S");

        private final String _code;

        ActionType(String code) {
            _code = code;
        }

        public String getCode() {
            return _code;
        }
    }

    private static XitiTagger _instance;

    private String _subDomain;
    private String _siteId;
    private String _subSiteId;
    private boolean _debug;

    private XitiTagger() {
    }

    public static synchronized XitiTagger getInstance() {
        if (_instance == null) {
            _instance = new XitiTagger();
        }
        return _instance;
    }

    /**
     * @param debug logs each hit URL built
     */
    public synchronized void initialize(Context context, String subDomain, String siteId, String subSiteId, boolean debug) {
        _subDomain = subDomain;
        _siteId = siteId;
        _subSiteId = subSiteId;
        _debug = debug;
    }

    /**
     * @return the page-view hit URL, or null before initialize or without a page name
     */
    public synchronized String tagPage(String pageName) {
        return buildHit(pageName, null);
    }

    /**
     * @return the action hit URL, or null before initialize or without an action name
     */
    public synchronized String tagAction(ActionType type, String actionName) {
        return buildHit(actionName, type);
    }

    private String buildHit(String name, ActionType type) {
        if (_siteId == null || name == null) {
            return null;
        }
        StringBuilder url = new StringBuilder(Hits.baseUrl()).append("/hit.xiti?");
        url.append("sd=").append(encode(_subDomain));
        url.append("&s=").append(encode(_siteId));
        url.append("&s2=").append(encode(_subSiteId));
        url.append("&p=").append(encode(name));
        if (type != null) {
            url.append("&clic=").append(type.getCode());
        }
        if (_debug) {
            Log.d("XitiTagger", url.toString());
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
