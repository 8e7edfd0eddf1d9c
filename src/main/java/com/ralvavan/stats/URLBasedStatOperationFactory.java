/*
 * Builds URLBasedStatOperation instances for the URL backend, either from a new event with its
 * settings or from a stored event map; StatsController registers it under StatsType.URL.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

public class URLBasedStatOperationFactory extends StatOperationFactory
{

    @Override
    protected StatOperation createOperation(Context context, StatsType statsType, StatEvent statEvent, StatSettings settings)
    {
        return new URLBasedStatOperation(context, statEvent, statsType, settings);        
    }

    @Override
    protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> dicto)
    {
        return new URLBasedStatOperation(context, statsType, dicto);
    }

}
