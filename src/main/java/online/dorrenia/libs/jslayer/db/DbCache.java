package online.dorrenia.libs.jslayer.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key and its value, kept in the local database.
 */
@DatabaseTable(tableName = "cache")
public class DbCache {
    @DatabaseField(id = true)
    private String key;
    @DatabaseField
    private String value;

    DbCache() {
        // for ORMLite
    }

    public DbCache(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
