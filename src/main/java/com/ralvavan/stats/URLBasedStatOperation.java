package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * Stat operation whose request URL is taken from the event's statsInfo.
 */
public class URLBasedStatOperation extends WebStatOperation
{

    public URLBasedStatOperation(Context context, StatsType statsType, HashMap<String, Object> dicto)
    {
        super(context, statsType, dicto);
    }

    public URLBasedStatOperation(Context context, StatEvent statEvent, StatsType statsType, StatSettings settings)
    {
        super(context, statEvent, statsType, settings);
    }

    /**
     * Returns null when the event has no statsInfo and there is no restored data; what happens
     * next is up to WebStatOperation.
     */
    @Override
    protected String createUrlRequest()
    {
        String url = null;
        if (restoredEvent != null)
            // When we restore a view, we take the url param in the HashMap
            url = (String) restoredEvent.get("url");
        else
        {
            // The url is directly in the statsInfo parameter. For this type (URL), only CurrentEvent.getStatsInfo is needed

            if (currentEvent != null && currentEvent.getStatsInfo() != null && currentEvent.getStatsInfo().length() > 0)
            {
                // The stream may contain the &amp; sequence, while it should not
                String cleanURL = currentEvent.getStatsInfo().replaceAll("&amp;", "&");
                url = cleanURL;
            }// end if
        }
        return url;
    }

    @Override
    protected HashMap<String, Object> restoredData()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.putAll(super.restoredData());
        // Saves the URL so that createUrlRequest can rebuild the request from the map after a
        // restore; a restored operation keeps the URL it was restored with.
        if (restoredEvent != null)
            dict.put("url", restoredEvent.get("url"));
        else if (!StringUtils.isNullOrEmpty(currentEvent.getStatsInfo()))
        {
            dict.put("url", currentEvent.getStatsInfo());
        } // end if
        return dict;
    }

    @Override
    protected void processResponse(HTTPRequest connection)
    {
        ConnectionHelper.getInstance(_context).parseResponse(connection);
    }

    /**
     * Failed URL stats are always queued for another try.
     */
    @Override
    public boolean restoreIfNoService()
    {
        return true;

    }

}
