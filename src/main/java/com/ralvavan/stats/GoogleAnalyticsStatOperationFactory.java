package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Operation factory for google analytics
 * 
 */
public class GoogleAnalyticsStatOperationFactory extends StatOperationFactory {

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperationFactory#createOperation(android.content.Context, com.ralvavan.dp.reader.model.stats.StatsType, java.util.HashMap)
	 */
	@Override
	protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> info) {
		// Rebuilds a Google Analytics operation from saved info.
		return new GoogleAnalyticsStatOperation(context, statsType, info);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperationFactory#createOperation(android.content.Context, com.ralvavan.dp.reader.model.stats.StatsType, com.ralvavan.stats.StatEvent, com.ralvavan.dp.reader.model.stats.StatSettings)
	 */
	@Override
	protected StatOperation createOperation(Context context, StatsType statsType, StatEvent statEvent, StatSettings statSettings) {
		// Builds a Google Analytics operation for a new event.
		return new GoogleAnalyticsStatOperation(context, statEvent, statsType, statSettings);
	}
}
