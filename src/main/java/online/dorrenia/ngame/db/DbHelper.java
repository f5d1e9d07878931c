/*
 * OrmLite open helper for the game's SQLite database. onCreate builds the Event table the first
 * time the database is opened. getHelper hands out one process-wide instance built on the
 * application context. getRuntimeExceptionDao caches each DAO by the entity's simple class name,
 * so repeated lookups such as EventDao's reuse the same object.
 */
package online.dorrenia.ngame.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "taptap_pub_ngame.db";
    /**
     * onUpgrade runs only when an existing database has a lower version than this number.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Keyed by Class.getSimpleName() rather than by the Class object, so the key carries no
     * package.
     */
    private Map<String, RuntimeExceptionDao> daos = new HashMap<>();
    private static DbHelper instance = null;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Event.class);

        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown so a failed table creation makes opening the database fail, instead of
            // leaving a database without the Event table.
            throw new RuntimeException(e);
        }
    }

    /**
     * With version 1 this is never reached; once the version is raised, it leaves existing tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public static DbHelper getHelper(Context context) {
        synchronized (DbHelper.class) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold an Activity alive.
            context = context.getApplicationContext();
            if (null == instance) {
                synchronized (DbHelper.class) {
                    if (null == instance) {
                        instance = new DbHelper(context);
                    }
                }
            }
            return instance;
        }
    }

    @Override
    public synchronized RuntimeExceptionDao getRuntimeExceptionDao(@SuppressWarnings("rawtypes") Class clazz) {
        RuntimeExceptionDao runtimeExceptionDao = null;
        String className = clazz.getSimpleName();
        if (daos.containsKey(className)) {
            runtimeExceptionDao = daos.get(className);
        }
        // Also covers a key that maps to null: it asks the superclass for the DAO and caches the
        // result.
        if (runtimeExceptionDao == null) {
            runtimeExceptionDao = super.getRuntimeExceptionDao(clazz);
            daos.put(className, runtimeExceptionDao);
        }
        return runtimeExceptionDao;
    }

}
