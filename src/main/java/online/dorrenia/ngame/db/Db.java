/*
 * Lazily creates one shared Db that holds an EventDao built on the application context. get
 * creates it on first use, and release clears it so the next get builds a fresh one.
 */
package online.dorrenia.ngame.db;

import android.content.Context;

public class Db {
    EventDao eventDao;

    private static Db dbm;

    public static Db get(Context ctx) {
        if (dbm == null) {
            dbm = new Db(ctx.getApplicationContext());
        }

        return dbm;
    }

    private Db(Context ctx) {
        eventDao = new EventDao(ctx);

    }

    public EventDao getEventDao() {
        return eventDao;
    }


    private void closeDb() {

    }

    public static void release() {
        if(dbm != null){
            dbm.closeDb();
            dbm = null;
        }
    }
}
