/*
 * Writes key and value rows to the cache table through ORMLite's runtime-exception DAO, so SQL
 * errors surface unchecked; only classes in this package can build it.
 */
package online.dorrenia.libs.jslayer.db;

import com.j256.ormlite.dao.RuntimeExceptionDao;

public class CacheDao {
    private RuntimeExceptionDao<DbCache, String> runtimeDao;

    CacheDao(DbManager.Helper helper) {
        runtimeDao = helper.getRuntimeExceptionDao(DbCache.class);
    }

    /**
     * Inserts the key, or replaces its value.
     */
    public void save(DbCache cache) {
        runtimeDao.createOrUpdate(cache);
    }
}
