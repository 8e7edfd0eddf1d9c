package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Registry mapping each StatsType to the factory that builds its operations.
 */
public abstract class StatOperationFactory {

    /**
     * Stays null until the first register call, so register must run before any create or
     * getFactory call.
     */
    protected static HashMap<StatsType, StatOperationFactory> _factories;

    /**
     * Static method which creates an operation through the factory registered
     * for the given type.
     *
     * @param type  The StatsType of the service
     * @param event The StatEvent to push
     * @param settings The StatSettings of the service
     * @return The StatOperation created, or null if no factory is registered for the type
     */
    public static final StatOperation create(Context context, StatsType type, StatEvent event, StatSettings settings) {
        StatOperation res = null;
        // An unregistered type gives null rather than an exception, so callers must check the
        // result.
        if (_factories.containsKey(type)) {
            StatOperationFactory factory = _factories.get(type);
            res = factory.createOperation(context, type, event, settings);
        }

        return res;
    }

    public static final StatOperation create(Context context, HashMap<String, Object> restoredData) {
        StatOperation res = null;
        // The map must hold a StatsType under "statsType", as restoredData() writes; another value
        // type fails the cast.
        StatsType type = (StatsType)restoredData.get("statsType");
        if (_factories.containsKey(type)) {
            StatOperationFactory factory = _factories.get(type);
            res = factory.createOperation(context, type, restoredData);
        }
        return res;
    }

    protected abstract StatOperation createOperation(Context context, StatsType type, HashMap<String, Object> restoredData);

    protected abstract StatOperation createOperation(Context context, StatsType type, StatEvent event, StatSettings settings);

    /**
     * A later registration for the same type replaces the earlier factory.
     */
    static final void register(StatsType type, StatOperationFactory factory) {
        if (_factories == null) {
            _factories = new HashMap<StatsType, StatOperationFactory>();
        }
        _factories.put(type, factory);
    }

    public StatOperationFactory getFactory(StatsType type) {
        StatOperationFactory res = null;
        if (_factories.containsKey(type)) {
            res = _factories.get(type);
        }

        return res;
    }
}
