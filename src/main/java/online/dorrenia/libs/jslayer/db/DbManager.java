/*
 * Holds one process-wide CacheDao on the jslayer database: get builds the manager once, under the
 * class lock, and every later call returns that same instance and DAO.
 */
package online.dorrenia.libs.jslayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DbManager {
    private static DbManager dbm;
    private CacheDao cacheDao;

    public static synchronized DbManager get(Context ctx) {
        if (dbm == null) {
            // Keeps the application context, so the lifelong singleton holds no reference to the
            // activity that first asked for it.
            dbm = new DbManager(ctx.getApplicationContext());
        }
        return dbm;
    }

    private DbManager(Context ctx) {
        cacheDao = new CacheDao(new Helper(ctx));
    }

    public CacheDao getCacheDao() {
        return cacheDao;
    }

    /**
     * The app's private database of the jslayer tables.
     */
    static class Helper extends OrmLiteSqliteOpenHelper {
        Helper(Context context) {
            super(context, "jslayer.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, DbCache.class);
            } catch (SQLException e) {
                // onCreate cannot throw the checked SQLException, so it is rethrown unchecked and
                // a failed table creation stops the open.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }
}
