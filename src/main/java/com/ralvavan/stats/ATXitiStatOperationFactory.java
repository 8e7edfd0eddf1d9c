/*
 * Supplies AT Internet operations for both creation paths of StatOperationFactory: one rebuilds an
 * operation from a saved info map, the other builds one from a new event and its settings.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Operation factory for AT Internet
 */
public class ATXitiStatOperationFactory extends StatOperationFactory {

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperationFactory#createOperation(android.content.Context, com.ralvavan.dp.reader.model.stats.StatsType, java.util.HashMap)
	 */
	@Override
	protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> info) {
		// Restores from saved info, with no event or settings passed.
		return new ATXitiStatOperation(context, statsType, info);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperationFactory#createOperation(android.content.Context, com.ralvavan.dp.reader.model.stats.StatsType,
	 * com.ralvavan.stats.StatEvent, com.ralvavan.dp.reader.model.stats.StatSettings)
	 */
	@Override
	protected StatOperation createOperation(Context context, StatsType statsType, StatEvent statEvent, StatSettings statSettings) {
		// Passes the event before the stats type, matching the operation's constructor order.
		return new ATXitiStatOperation(context, statEvent, statsType, statSettings);
	}

}
