/*
 * STAND-IN for the old Google Analytics for Android tracker (com.google.android.apps.analytics),
 * which no public repository serves. Only the members the app calls exist. Page views and events
 * are queued as hits and dispatch() sends each one as an HTTP GET to
 * <base>/collect?ac=<account>&t=pageview|event&... where <base> is the system property
 * "stubs.analytics.url" (default http://127.0.0.1:8089).
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {

    public static final String BASE_URL_PROPERTY = "stubs.analytics.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089";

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

    private static void param(StringBuilder query, String key, String value) {
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        try {
            query.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * GETs the URL; true on a 2xx answer.
     */
    private static boolean send(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                while (in.read() != -1) {
                    // drain so the connection can be reused
                }
                in.close();
            }
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
