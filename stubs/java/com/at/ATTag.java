/*
 * STAND-IN for the AT Internet tag library (com.at), which no public repository serves. Only the
 * members the app calls exist. init() binds the site; ATParams.xt_sendTag() queues a hit and
 * sendNow() sends the queued hits, each as an HTTP GET to
 * <base>/hit.xiti?sd=<subDomain>&s=<siteId>&s2=<subSiteId>&... where <base> is the system
 * property "stubs.analytics.url" (default http://127.0.0.1:8089).
 */
package com.at;

import android.content.Context;

import static stubs.analytics.Hits.baseUrl;
import static stubs.analytics.Hits.param;
import static stubs.analytics.Hits.send;

import stubs.analytics.Hits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ATTag {

    public static final String BASE_URL_PROPERTY = Hits.BASE_URL_PROPERTY;
    public static final String DEFAULT_BASE_URL = Hits.DEFAULT_BASE_URL;

    private static ATTag _instance;

    private final String _subDomain;
    private final String _siteId;
    private final String _subSiteId;
    private final List<String> _pendingHits = new ArrayList<String>();

    private ATTag(String subDomain, String siteId, String subSiteId) {
        _subDomain = subDomain;
        _siteId = siteId;
        _subSiteId = subSiteId;
    }

    /**
     * Binds the tagger to a site; hits queued for an earlier site are kept.
     */
    public static synchronized ATTag init(Context context, String subDomain, String siteId, String subSiteId) {
        ATTag tag = new ATTag(subDomain, siteId, subSiteId);
        if (_instance != null) {
            tag._pendingHits.addAll(_instance._pendingHits);
        }
        _instance = tag;
        return tag;
    }

    static synchronized ATTag getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("ATTag.init was not called");
        }
        return _instance;
    }

    /**
     * Queues a hit built from the parameters; an "s2" parameter replaces the sub-site id.
     */
    synchronized void addHit(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        param(query, "sd", _subDomain);
        param(query, "s", _siteId);
        if (!params.containsKey("s2")) {
            param(query, "s2", _subSiteId);
        }
        for (Map.Entry<String, String> p : params.entrySet()) {
            param(query, p.getKey(), p.getValue());
        }
        _pendingHits.add(baseUrl() + "/hit.xiti?" + query);
    }

    /**
     * Sends the queued hits in order; the first that fails stays queued, with those after it, for
     * the next call. Does nothing before init.
     */
    public static void sendNow() {
        ATTag tag;
        synchronized (ATTag.class) {
            tag = _instance;
        }
        if (tag == null) {
            return;
        }
        synchronized (tag) {
            while (!tag._pendingHits.isEmpty()) {
                if (!send(tag._pendingHits.get(0))) {
                    return;
                }
                tag._pendingHits.remove(0);
            }
        }
    }
}
