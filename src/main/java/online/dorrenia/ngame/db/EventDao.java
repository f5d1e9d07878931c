/*
 * Wraps the Event table's runtime DAO. save writes an event off the calling thread and then calls
 * Reportor.report(false). get10 reads up to ten stored events, and del removes a given batch of
 * them.
 */
package online.dorrenia.ngame.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

import online.dorrenia.libs.rx.RxAsync;
import online.dorrenia.libs.rx.RxAsyncBackgroudCallback;
import online.dorrenia.ngame.utils.Reportor;

public class EventDao {

    private DbHelper helper;
    private RuntimeExceptionDao<Event, String> runtimeDao = null;


    public EventDao(Context ctx) {
        helper = DbHelper.getHelper(ctx);
        runtimeDao = helper.getRuntimeExceptionDao(Event.class);
    }

    public void save(final Event event) {
        RxAsync.runBackground(new RxAsyncBackgroudCallback() {
            @Override
            public void doInBackgroud() {
                // createOrUpdate inserts a new row or overwrites the row with the same id.
                runtimeDao.createOrUpdate(event);
                Reportor.report(false);
            }
        });
    }

    public List<Event> get10() {
        try {
            // No ordering is set, so which ten rows come back is left to the database.
            return runtimeDao.queryBuilder().limit(10L).query();
        } catch (SQLException e) {
            e.printStackTrace();
            // On a query failure callers get null, not an empty list.
            return null;
        }
    }

    public void del(List<Event> events) {
        runtimeDao.delete(events);
    }
}
