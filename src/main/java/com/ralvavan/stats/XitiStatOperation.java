/*
 * Builds Xiti tracking URLs for stat events and keeps the built URL so a saved operation can be
 * replayed later. A new event goes through initialize and then XitiTagger, which gives either a
 * page tag or an action tag. A restored event reuses the URL that restoredData saved under
 * "xitiUrl". The settings sit in a static field shared by all instances, so the tagger is set up
 * again only when they change.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.dp.reader.model.stats.XitiStatSettings;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.web.HTTPRequest;
import com.backelite.stats.xiti.XitiTagger;

import java.util.HashMap;

public class XitiStatOperation extends WebStatOperation {

    /**
     * Holds the URL from the last createUrlRequest call so that restoredData can save it.
     */
    private String xitiUrl;
    //keep xitiSettings static in order to not retrieve it each time we create an operation.
    private static XitiStatSettings xitiSettings;

    /**
     * The tagger is set up again only when the settings differ from the cached ones by equals.
     * Null settings replace the cache without touching the tagger.
     */
    private void initialize(Context context, StatSettings newSettings) {
        if (xitiSettings == null || !xitiSettings.equals(newSettings)) {
            xitiSettings = (XitiStatSettings) newSettings;

            if (xitiSettings != null) {
                XitiTagger.getInstance().initialize(context, xitiSettings.getSubDomain(), xitiSettings.getSiteId(), xitiSettings.getSubSiteId(), false);
            }
        }
    }

    public XitiStatOperation(Context context, StatsType statsType, HashMap<String, Object> restoredEvent) {
        super(context, statsType, restoredEvent);
    }

    public XitiStatOperation(Context context, StatEvent newStatEvent,
                             StatsType statsType, StatSettings newSettings) {
        super(context, newStatEvent, statsType, newSettings);
    }

    @Override
    protected String createUrlRequest() {

        String url = "";
        // On a restored operation the saved URL is reused as is. If the key is missing, url stays
        // empty and process sends nothing.
        if (restoredEvent != null) {
            if (restoredEvent.containsKey("xitiUrl")) {
                url = (String) restoredEvent.get("xitiUrl");
            }
        } else {
            initialize(_context, currentSettings);

            // READ and SUBLAYOUT events become page tags named through the settings' page pattern.
            // Other types are tagged only when they carry stats info; otherwise url stays empty.
            if (currentEvent.getType() == StatEventType.READ
                    || (currentEvent.getType() == StatEventType.SUBLAYOUT)) {

                String pageName = currentEvent.getPageName(currentSettings.getPagePattern());
                url = XitiTagger.getInstance().tagPage(pageName);
            } else if (!StringUtils.isNullOrEmpty(currentEvent.getStatsInfo())) {

                // An issue id in the settings takes precedence over the event's. For example,
                // issue "42" with stats info "share" gives "42;<type>;share".
                String issueId = xitiSettings.getIssueId();
                if (StringUtils.isNullOrEmpty(issueId)) {
                    issueId = currentEvent.getIssueId();
                }
                // issueId;eventType;statsInfo
                String actionName = String.format("%s;%s;%s", issueId, currentEvent.getType().toString(), currentEvent.getStatsInfo());
                url = XitiTagger.getInstance().tagAction(XitiTagger.ActionType.ACTION, actionName);
            }
        }

        // The URL is saved even when it is empty, so a replay of an untagged event also sends
        // nothing.
        xitiUrl = url;
        return url;
    }

    @Override
    protected HashMap<String, Object> restoredData() {
        HashMap<String, Object> restoreData = super.restoredData();
        restoreData.put("xitiUrl", xitiUrl);
        return restoreData;
    }

    /**
     * The response is ignored, and success comes only from the request status in process.
     */
    @Override
    protected void processResponse(HTTPRequest request) {
    }

    @Override
    public boolean restoreIfNoService() {
        return true;
    }
}
