/*
 * Plugs Xiti operations into the generic stats factory. One overload builds an operation from a
 * new event and its settings, and the other rebuilds one from a saved map, matching the two
 * XitiStatOperation constructors.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

public class XitiStatOperationFactory extends StatOperationFactory {


    @Override
    protected StatOperation createOperation(Context context, StatsType statsType, StatEvent event, StatSettings currentSettings) {
        return new XitiStatOperation(context, event, statsType, currentSettings);
    }

    @Override
    protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> restoredData) {
        return new XitiStatOperation(context, statsType, restoredData);
    }

}
