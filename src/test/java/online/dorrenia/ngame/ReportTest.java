/*
 * Tests event reporting from the game screen's JS bridge to the stub event server. `stat` and
 * `onEvent` calls store rows that `events().get10()` reads back, and `Reportor` sends them to the
 * server, which keeps only reports signed with the served salt. The first test fills the table to
 * ten rows and expects the tenth `stat` to send and delete the batch. The second forces reports
 * that fail and must keep their rows, then sends through the timer and through the game screen
 * closing. The third feeds malformed bridge calls.
 */
package online.dorrenia.ngame;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import online.dorrenia.ngame.utils.DownloadUtils;
import online.dorrenia.ngame.utils.Reportor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportTest extends AppTestBase {

    /**
     * Sends a stat with key "3" and waits until the table holds exactly `stored` rows, so callers
     * pass the running count, e.g. 1, then 2, up to 9.
     */
    private void stat(JsLayerInterface bridge, String eventId, int stored) {
        bridge.stat("{\"eventId\":\"" + eventId + "\",\"key\":\"3\"}");
        waitFor(stored + " events stored", () -> events().get10().size() == stored);
    }

    @Test
    public void tenStoredEventsAreReportedAndDeleted() throws Exception {
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        JsLayerInterface bridge = openGameScreen();
        stat(bridge, "level_up", 1);
        String stored = new Gson().toJson(events().get10());
        assertTrue(stored, stored.contains("\"type\":1") && stored.contains("\"event\":\"level_up\"")
                && stored.contains("\"content\":\"3\"") && stored.contains("\"version\":\"1.2.1.1\""));
        for (int i = 2; i <= 9; i++) {
            stat(bridge, "level_up", i);
        }
        // Nine stored rows are not enough to send a batch.
        assertTrue(server.getEvents().isEmpty());
        bridge.stat("{\"eventId\":\"level_up\",\"key\":\"10\"}");
        // Both conditions are needed: the server has the ten rows, and the table no longer holds
        // them.
        waitFor("the batch reported", () -> server.getEvents().size() >= 10 && events().get10().isEmpty());
        Set<Object> ids = new HashSet<>();
        for (Map<String, Object> event : server.getEvents()) {
            ids.add(event.get("id"));
        }
        // Ten distinct ids show that ten separate rows reached the server.
        assertEquals(10, ids.size());
    }

    @Test
    public void forcedReportsSendFewerAndKeepRowsUntilCode200() throws Exception {
        // With a wrong salt the stub server answers {"code":403}, so no report counts as
        // delivered.
        serve(DownloadUtils.MD5, 1211, true, "WRONG_SALT_");
        JsLayerInterface bridge = openGameScreen();
        stat(bridge, "level_up", 1);
        stat(bridge, "shop", 2);
        // A forced report goes out with only two rows, fewer than ten, and the rows stay because
        // the answer is not code 200.
        Reportor.report(true);
        assertEquals(2, events().get10().size());
        // Nothing listens on port 1, so this report fails to connect and the rows must still stay.
        setMeta("EVENT_SERVER_URL", "http://127.0.0.1:1" + stubserver.StubServer.EVENT_PATH);
        Reportor.report(true);
        assertEquals(2, events().get10().size());

        // the 60 s timer that the loading screen starts
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        // The test clock replaces the io scheduler only while `init()` builds its timer, and
        // `reset()` in finally restores the handlers for later tests.
        TestScheduler clock = new TestScheduler();
        // Stops the running timer first, so only the one built on the test clock is left.
        Reportor.stopTimer();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        try {
            Reportor.init();
        } finally {
            RxJavaPlugins.reset();
        }
        // Sixty virtual seconds fire the timer once; with the right salt served again, the two
        // rows are accepted and deleted.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        Reportor.stopTimer();
        assertEquals(2, server.getEvents().size());
        assertTrue(events().get10().isEmpty());

        // the game screen closing
        stat(bridge, "quit", 1);
        // Closing the game screen sends the single "quit" row, which brings the server's total
        // from 2 to 3.
        close(lastOpened);
        waitFor("report on close", () -> server.getEvents().size() == 3);
    }

    @Test
    public void bridgeAnalyticsCalls() throws Exception {
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        JsLayerInterface bridge = openGameScreen();
        // Calls with a nested JSON "map" string, without "key", without "eventId", and a stat
        // without "eventId".
        bridge.onEvent("{\"eventId\":\"open_shop\",\"key\":\"gold\"}");
        bridge.onEvent("{\"eventId\":\"buy\",\"map\":\"{\\\"item\\\":\\\"sword\\\",\\\"count\\\":\\\"2\\\"}\"}");
        bridge.onEvent("{\"eventId\":\"open_bag\"}");
        bridge.onEvent("{\"key\":\"gold\"}");
        bridge.stat("{\"key\":\"3\"}");
        // Waiting for exactly one row shows that none of the calls above added a row.
        stat(bridge, "level_up", 1);
        assertTrue(new Gson().toJson(events().get10()).contains("\"event\":\"level_up\""));
    }
}
