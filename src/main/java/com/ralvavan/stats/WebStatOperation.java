/*
 * Sends one statistic as an HTTP GET. process asks the subclass for a URL, connects only when that
 * URL is non-empty, passes the request to the subclass hook, and reports the request's own
 * success. Subclasses supply the URL builder and the response hook.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

public abstract class WebStatOperation extends StatOperation {

    public WebStatOperation(Context context, StatEvent newStatEvent,
                            StatsType statsType, StatSettings currentSettings) {
        super(context, newStatEvent, statsType, currentSettings);
    }

    public WebStatOperation(Context context, StatsType statsType,
                            HashMap<String, Object> restoredEvent) {
        super(context, statsType, restoredEvent);
    }

    @Override
    protected Boolean process(String extraParams) throws Exception {

        String url = createUrlRequest();
        HTTPRequest request = null;

        // A null or empty URL skips the network call, so request stays null and process returns
        // false.
        if (!StringUtils.isNullOrEmpty(url)) {
            request = new HTTPRequest(url, AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
            request.connect();
            // This runs after every connect, whether or not the request succeeded, and before
            // success is checked.
            processResponse(request);
        }

        // The result depends only on the request status, never on what processResponse did.
        if (request != null && request.isSuccess()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Do what you want with the request result.
     */
    protected abstract void processResponse(HTTPRequest request);

    /**
     * Create the url with all data desried in currentEvent.
     */
    protected abstract String createUrlRequest();

}
