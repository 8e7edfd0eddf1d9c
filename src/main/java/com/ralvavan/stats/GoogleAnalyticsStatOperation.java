/*
 * Sends one event to Google Analytics through the tracker singleton. initialize keeps the current
 * settings in a static field shared by all instances; when they change it stops any previous
 * session and starts a new one with the new account id. process then sets the user id as a custom
 * variable, tracks a page view for READ and SUBLAYOUT or an event for other types with stats info,
 * and always ends with dispatch.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;

/**
 * Google analytics stats operation
 */
public class GoogleAnalyticsStatOperation extends StatOperation {

	/**
	 * Static so one tracker session spans all operations until the settings change.
	 */
	private static GoogleStatSettings googleSettings = null;

	public GoogleAnalyticsStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings statSettings) {
		super(context, event, statsType, statSettings);
	}

	public GoogleAnalyticsStatOperation(Context context, StatsType statsType, HashMap<String, Object> info) {
		super(context, statsType, info);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperation#process(java.lang.String)
	 */
	@Override
	protected Boolean process(String extraParams) throws Exception {

		// Sets googleSettings, which the event branch below reads for the chapter.
		initialize(_context, currentSettings);

		// Add UserID as User custom variable
		if (!StringUtils.isNullOrEmpty(currentEvent.getUserId())) {
			GoogleAnalyticsTracker.getInstance().setCustomVar(0, "user", currentEvent.getUserId());
		}

		if (currentEvent.getType() == StatEventType.READ || currentEvent.getType() == StatEventType.SUBLAYOUT) {
			String pageName = currentEvent.getPageName(currentSettings.getPagePattern());
			// A null page name sends no page view, though dispatch still runs.
			if (pageName != null) {
				// send page to ga
				GoogleAnalyticsTracker.getInstance().trackPageView(pageName);
			}
		} else {
			if (!StringUtils.isNullOrEmpty(currentEvent.getStatsInfo())) {
				// send event to GA
				int value = 0;
				// The event value defaults to 0; a "dur" entry must hold a Long or the cast fails.
				if (currentEvent.getExtraInfos() != null && currentEvent.getExtraInfos().containsKey("dur")) {
					value = ((Long)currentEvent.getExtraInfos().get("dur")).intValue();
				}
				String chapter = googleSettings.getIssueId();
				// The settings' issue id wins; the event's issue id is used only when that is null
				// or empty.
				if (StringUtils.isNullOrEmpty(chapter)) {
					chapter = currentEvent.getIssueId();
				}
				GoogleAnalyticsTracker.getInstance().trackEvent(chapter, currentEvent.getType().toString(), currentEvent.getStatsInfo(), value);
			}
		}
		// send view or event
		GoogleAnalyticsTracker.getInstance().dispatch();

		return true;
	}
	
	/**
	 * Initialize instance
	 * 
	 * @param context
	 * @param statSettings
	 */
	private void initialize(Context context, StatSettings statSettings) {
		if ((googleSettings == null) || !(googleSettings.equals(statSettings))) {
			// On the first call there is no session yet to stop.
			if (googleSettings != null) {
				// close previous session
				GoogleAnalyticsTracker.getInstance().stopSession();
			}
			// set new settings
			googleSettings = (GoogleStatSettings) statSettings;
			GoogleAnalyticsTracker.getInstance().startNewSession(googleSettings.getAccountID(), context);
		}
	}
}
