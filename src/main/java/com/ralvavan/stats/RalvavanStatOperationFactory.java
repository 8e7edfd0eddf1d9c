package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Creates operations for the Ralvavan stats service.
 */
public class RalvavanStatOperationFactory extends StatOperationFactory {

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperationFactory#createOperation(android.content.Context, com.ralvavan.dp.reader.model.stats.StatsType,
	 * java.util.HashMap)
	 */
	@Override
	protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> info) {
		// Rebuilds an Ralvavan operation from saved info.
		return new RalvavanStatOperation(context, statsType, info);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperationFactory#createOperation(android.content.Context, com.ralvavan.dp.reader.model.stats.StatsType,
	 * com.ralvavan.stats.StatEvent, com.ralvavan.dp.reader.model.stats.StatSettings)
	 */
	@Override
	protected StatOperation createOperation(Context context, StatsType statsType, StatEvent statEvent, StatSettings statSettings) {
		// Builds an Ralvavan operation for a new event.
		return new RalvavanStatOperation(context, statEvent, statsType, statSettings);
	}

}
