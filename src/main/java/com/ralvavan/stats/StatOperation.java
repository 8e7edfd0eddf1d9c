/*
 * Base for statistics tasks, built either from a fresh event or from a saved map. The event
 * constructor fills the user id into the event's stats info before storing the type and settings.
 * The other constructor keeps the saved map as it is. restoredData writes the type under the key
 * that StatOperationFactory.create reads.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;

public abstract class StatOperation extends Task<String, SimpleProgress, Boolean> {

    protected Context _context;
    protected HashMap<String, Object> restoredEvent;
    protected StatEvent currentEvent;
    protected StatSettings currentSettings;
    protected StatsType currentStatsType;

    public StatOperation(Context context, StatsType type,  HashMap<String, Object> restoredEvent) {
        super();
        this.currentStatsType = type;
        this.restoredEvent = restoredEvent;
        this._context = context;

    }

    public StatOperation(Context context, StatEvent event, StatsType type, StatSettings settings) {
        super();
        this.currentEvent = event;
        // Instance field initializers run before this body, so ANONYMOUS_USER_IDENTIFIER is
        // already set here. A null event throws a NullPointerException.
        initStatInfo(currentEvent);
        this.currentStatsType = type;
        this.currentSettings = settings;
        this._context = context;

    }

    private void initStatInfo(StatEvent event) {
        String userId;

        if (StringUtils.isNullOrEmpty(event.getUserId())) {
            userId = ANONYMOUS_USER_IDENTIFIER;
        } else {
            userId = event.getUserId();
        }

        if (!StringUtils.isNullOrEmpty(event.getStatsInfo())) {
            // Replaces every "%u" in the stats info. For example, "u=%u" with an empty user id
            // becomes "u=anonymous". Null or empty stats info is left unchanged.
            event.setStatsInfo(event.getStatsInfo().replace("%u", userId));
        }

    }

    protected  HashMap<String, Object> restoredData() {
        HashMap<String, Object> restoredData = new HashMap<String, Object>();
        // StatOperationFactory.create looks up the factory by this "statsType" key, so the key
        // must stay in step with it.
        restoredData.put("statsType", currentStatsType);
        return restoredData;
    }

    public boolean restoreIfNoService() {
        return false;
    }

    protected final String ANONYMOUS_USER_IDENTIFIER = "anonymous";
}
