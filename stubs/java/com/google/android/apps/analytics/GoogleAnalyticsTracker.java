/*
 * STAND-IN for the old Google Analytics for Android tracker (com.google.android.apps.analytics),
 * which no public repository serves. Only the members the app calls exist. Page views and events
 * are queued as hits and dispatch() sends each one as an HTTP GET to
 * <base>/collect?ac=<account>&t=pageview|event&... where <base> is the system property
 * "stubs.analytics.url" (default http://127.0.0.1:8089).
 */
package com.google.android.apps.analytics;

import android.content.Context;

import static stubs.analytics.Hits.baseUrl;
import static stubs.analytics.Hits.param;
import static stubs.analytics.Hits.send;

import stubs.analytics.Hits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {

    public static final String BASE_URL_PROPERTY = Hits.BASE_URL_PROPERTY;
    public static final String DEFAULT_BASE_URL = Hits.DEFAULT_BASE_URL;

    private static GoogleAnalyticsTracker _instance;

    private String _accountId;
    private long _sessionStart;
    private final Map<Integer, String[]> _customVars = new TreeMap<Integer, String[]>();
    private final List<String> _pendingHits = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (_instance == null) {
            _instance = new GoogleAnalyticsTracker();
        }
        return _instance;
    }

    public synchronized void startNewSession(String accountId, Context context) {
        _accountId = accountId;
        _sessionStart = System.currentTimeMillis();
        _customVars.clear();
    }

    /**
     * Ends the session; hits not dispatched yet are dropped.
     */
    public synchronized void stopSession() {
        _accountId = null;
        _customVars.clear();
        _pendingHits.clear();
    }

    /**
     * Sets a custom variable sent with every later hit of the session.
     */
    public synchronized boolean setCustomVar(int index, String name, String value) {
        if (name == null || value == null) {
            return false;
        }
        _customVars.put(index, new String[] { name, value });
        return true;
    }

    public synchronized void trackPageView(String page) {
        StringBuilder hit = newHit("pageview");
        param(hit, "dp", page);
        _pendingHits.add(hit.toString());
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        StringBuilder hit = newHit("event");
        param(hit, "ec", category);
        param(hit, "ea", action);
        param(hit, "el", label);
        param(hit, "ev", Integer.toString(value));
        _pendingHits.add(hit.toString());
    }

    /**
     * Sends the queued hits in order. A hit that fails stays queued with those after it for the
     * next dispatch.
     *
     * @return true when every queued hit was sent
     */
    public synchronized boolean dispatch() {
        while (!_pendingHits.isEmpty()) {
            if (!send(baseUrl() + "/collect?" + _pendingHits.get(0))) {
                return false;
            }
            _pendingHits.remove(0);
        }
        return true;
    }

    private StringBuilder newHit(String type) {
        if (_accountId == null) {
            throw new IllegalStateException("startNewSession was not called");
        }
        StringBuilder hit = new StringBuilder();
        param(hit, "ac", _accountId);
        param(hit, "t", type);
        param(hit, "ss", Long.toString(_sessionStart));
        for (Map.Entry<Integer, String[]> var : _customVars.entrySet()) {
            param(hit, "cn" + var.getKey(), var.getValue()[0]);
            param(hit, "cv" + var.getKey(), var.getValue()[1]);
        }
        return hit;
    }
}
