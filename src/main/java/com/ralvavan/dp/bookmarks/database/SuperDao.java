/*
 * Creates an ORMLite DAO for the given class through DaoManager and wraps it in
 * RuntimeExceptionDao, so callers handle no SQLException.
 */
package com.ralvavan.dp.bookmarks.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO whose calls throw RuntimeException instead of SQLException.
 */
public class SuperDao<T, ID> extends RuntimeExceptionDao<T, ID> {

    public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
        // A static helper is used because the super call must come first, and no try/catch can
        // surround it.
        super(SuperDao.<T, ID>buildDao(connectionSource, clazz));
    }

    @SuppressWarnings("unchecked")
    private static <T, ID> Dao<T, ID> buildDao(ConnectionSource connectionSource, Class<T> clazz) {
        try {
            return (Dao<T, ID>) DaoManager.createDao(connectionSource, clazz);
        } catch (SQLException e) {
            // A failed creation is rethrown unchecked, naming the entity class.
            throw new RuntimeException("Can't create the DAO of " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Returns the row with this id, or null.
     */
    public T getItemWithId(ID id) {
        return queryForId(id);
    }
}
