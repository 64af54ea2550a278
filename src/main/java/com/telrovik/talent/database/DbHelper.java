/*
 * Wraps ORMLite DAO calls for any mapped type. Each public method fetches the shared OpenHelper
 * through getDao, runs one DAO operation, and releases the helper in its finally block. SQL
 * failures are logged and not thrown, and getAll then returns null. OpenHelper creates the Record
 * table when the database file is first created.
 */
package com.telrovik.talent.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telrovik.talent.RecordApplication;
import com.telrovik.talent.model.Record;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Stores rows through the app's one OpenHelper. Each call takes the helper and gives it back, so
 * the database is closed once no call is running.
 */
public class DbHelper<T> {

    public void createOrUpdate(T item) {
        try {
            // The DAO is looked up from the item's runtime class; createOrUpdate inserts or
            // updates according to the item's id field.
            getDao((Class<T>) item.getClass()).createOrUpdate(item);
        } catch (SQLException e) {
            Log.e("DbHelper", "createOrUpdate", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public void remove(T item) {
        try {
            getDao((Class<T>) item.getClass()).delete(item);
        } catch (SQLException e) {
            Log.e("DbHelper", "remove", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Every row of the table, ordered by the column from the largest value down.
     */
    public ArrayList<T> getAll(Class<T> clazz, String orderColumn) {
        try {
            // The query result is copied into a new ArrayList, and false in orderBy means
            // descending order.
            return new ArrayList<T>(getDao(clazz).queryBuilder().orderBy(orderColumn, false).query());
        } catch (SQLException e) {
            Log.e("DbHelper", "getAll", e);
            // On failure callers get null, not an empty list, so they must check for it.
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Each call acquires the helper once, and the matching release is in the finally block of the
     * public method that called it.
     */
    private Dao<T, ?> getDao(Class<T> clazz) throws SQLException {
        return OpenHelperManager.getHelper(RecordApplication.getContext(), OpenHelper.class).getDao(clazz);
    }

    public static class OpenHelper extends OrmLiteSqliteOpenHelper {

        public OpenHelper(Context context) {
            // Database file name and schema version 1; onUpgrade runs only when this number is
            // raised.
            super(context, "record.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, Record.class);
            } catch (SQLException e) {
                // Wrapped because the override cannot throw SQLException, so a failed table
                // creation propagates out of database creation.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }
}
