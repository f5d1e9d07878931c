/*
 * Queues analytics events in a local database and uploads them in batches to a server URL read
 * from manifest meta-data. onEvent stores records, and report reads a batch, sends it with a
 * blocking HTTP GET and deletes it only when the server answers with code "200". init starts a
 * 60-second timer on the io scheduler that forces a report on each tick, and stopTimer disposes it
 * so init can start it again.
 */
package online.dorrenia.ngame.utils;

import android.content.Context;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import online.dorrenia.libs.jslayer.AppInfoUtils;
import online.dorrenia.libs.network.HttpUtil;
import online.dorrenia.ngame.MainApplication;
import online.dorrenia.ngame.db.Db;
import online.dorrenia.ngame.db.Event;
import online.dorrenia.ngame.db.EventDao;

import org.json.JSONObject;

public class Reportor {
    private static Disposable subscribe;

    public static void init(){
        // This guard keeps at most one live timer; repeated init calls while it runs do nothing.
        if(subscribe == null || subscribe.isDisposed()){
            subscribe = Observable.interval(60, TimeUnit.SECONDS, Schedulers.io())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            report(true);
                        }
                    });
        }
    }

    /**
     * An unforced report waits until the batch holds at least this many events.
     */
    private static final int MAX_REPORT_COUNT = 10;
    /**
     * syncGet blocks the calling thread, so this runs off the main thread; the timer already calls
     * it on the io scheduler.
     */
    public static void report(boolean force){
        EventDao dao = Db.get(MainApplication.getAppCtx()).getEventDao();
        List<Event> list = dao.get10();
        if (list != null && list.size() != 0){
            // Example: with 4 queued events, report(false) sends nothing, while the timer's
            // report(true) sends all 4.
            if (force || list.size() >= MAX_REPORT_COUNT){
                long ts = System.currentTimeMillis();
                String res = new HttpUtil.Builder(ManifestMetaData.getString(MainApplication.getAppCtx(), "EVENT_SERVER_URL"))
                        .addParams("list", new Gson().toJson(list))
                        .addParams("ts", ts+"")
                        .addParams("imei", AppInfoUtils.getImei(MainApplication.getAppCtx()))
                        .addParams("channel", "taptap")
                        .addParams("sign", MD5Utils.getStringMD5("YOUR_SIGN_SALT_" + ts))
                        .build()
                        .syncGet();
                try {
                    JSONObject object = new JSONObject(res);
                    String code = JsonUtils.getString(object, "code");
                    // On any other code, or when the response is not valid JSON, the events stay
                    // in the database and are sent again on a later report.
                    if ("200".equals(code)){
                        dao.del(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onEvent(Context ctx, String event, String content){
        EventDao dao = Db.get(ctx).getEventDao();
        UUID uuid = UUID.randomUUID();
        // CommonUtils.getAccuTs() is divided by 1000 and narrowed to int, so the record stores
        // whole seconds.
        int ts = (int)(CommonUtils.getAccuTs()/1000);
        Event record= new Event(uuid.toString(), 1, ts, event, content,
                "1.2.1.1");
        dao.save(record);
    }

    public static void onEvent(Context ctx, String event){
        onEvent(ctx, event, "");
    }

    public static void stopTimer(){
        if (subscribe != null && !subscribe.isDisposed()) {
            subscribe.dispose();
            // Clearing the field lets the null check in init start a new timer.
            subscribe = null;
        }
    }
}
