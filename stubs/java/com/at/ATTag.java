/*
 * STAND-IN for the AT Internet tag library (com.at), which no public repository serves. Only the
 * members the app calls exist. init() binds the site; ATParams.xt_sendTag() queues a hit and
 * sendNow() sends the queued hits, each as an HTTP GET to
 * <base>/hit.xiti?sd=<subDomain>&s=<siteId>&s2=<subSiteId>&... where <base> is the system
 * property "stubs.analytics.url" (default http://127.0.0.1:8089).
 */
package com.at;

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

public class ATTag {

    public static final String BASE_URL_PROPERTY = "stubs.analytics.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089";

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
