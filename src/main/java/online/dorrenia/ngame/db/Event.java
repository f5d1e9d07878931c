package online.dorrenia.ngame.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One recorded event waiting to be reported; the field names are also the JSON keys sent.
 */
@DatabaseTable(tableName = "event")
public class Event {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private int type;
    /** Seconds since the epoch. */
    @DatabaseField
    private int ts;
    @DatabaseField
    private String event;
    @DatabaseField
    private String content;
    @DatabaseField
    private String version;

    Event() {
        // for ORMLite
    }

    public Event(String id, int type, int ts, String event, String content, String version) {
        this.id = id;
        this.type = type;
        this.ts = ts;
        this.event = event;
        this.content = content;
        this.version = version;
    }
}
