/*
 * Tests how the loading screen gets the game. It may download, check, unpack and keep a new game
 * package, or use the bundled one when the served MD5 matches it. Each failure shows an error
 * dialog whose retry and exit buttons are checked. A newer client version leads to an update
 * dialog, a queued APK download and the installer. `Shown` listens on the bus for the status and
 * progress the loading screen is told to show. The helpers tap 更新, complete a queued download with
 * a given status, and check the installer intent.
 */
package online.dorrenia.ngame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import online.dorrenia.ngame.utils.DownloadUtils;
import online.dorrenia.ngame.utils.PrefsUtils;
import online.dorrenia.ngame.utils.ResManager;
import online.dorrenia.ngame.views.LoadingDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestBase {
    /**
     * Matches neither the bundled package nor the served zip, so serving it forces a download
     * whose check fails.
     */
    private static final String MD5 = "0123456789abcdef0123456789abcdef";

    /** What the loading screen is told to show. */
    public static class Shown {
        /**
         * Copy-on-write, because the bus handlers add items while the test reads and clears the
         * list.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @Subscribe(tags = {@Tag(BusEvent.DOWNLOAD_STATUS)}, thread = EventThread.TRAMPOLINE)
        public void status(String status) {
            seen.add(status);
        }

        @Subscribe(tags = {@Tag(BusEvent.DOWNLOAD_PROGRESS)}, thread = EventThread.TRAMPOLINE)
        public void progress(Integer progress) {
            seen.add(progress);
        }
    }

    @Before
    public void granted() {
        // Each test starts with storage granted, so a launch goes straight to the update check.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void newGamePackageIsDownloadedUnpackedAndKept() throws Exception {
        serve(null, 1211, true, SIGN_SALT);
        Shown shown = new Shown();
        // Registered before launch to catch the first status, and unregistered in finally so later
        // tests don't feed it.
        RxBus.get().register(shown);
        try {
            Activity loading = launch().get();
            String ext = ResManager.getExtDir();
            assertEquals("file://" + ext + "index.html", waitForGame().getStringExtra("INTENT_KEY_URL"));
            assertTrue(loading.isFinishing());
            // Order is not checked, only that each status and the progress value 100 were posted.
            assertTrue(shown.seen.toString(), shown.seen.containsAll(Arrays.asList("服务器连接中...", "更新游戏内核中...", 100, "解压内核中...")));
            assertTrue(new File(ext + "index.html").isFile());
            // Deleting the zip happens after the game is opened, hence the wait.
            waitFor("the zip deleted", () -> !new File(ext + packMd5 + ".zip").exists());
            // The kept MD5 lets the next launch skip the download.
            assertEquals(packMd5, PrefsUtils.getGameMd5());

            shown.seen.clear();
            launch();
            assertEquals("file://" + ext + "index.html", waitForGame().getStringExtra("INTENT_KEY_URL"));
            // The second launch with the same served MD5 never shows the download status.
            assertFalse(shown.seen.contains("更新游戏内核中..."));
        } finally {
            RxBus.get().unregister(shown);
        }
    }

    @Test
    public void bundledGameWhenMd5IsTheBundledOne() throws Exception {
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        launch();
        assertEquals("file:///android_asset/game/index.html", waitForGame().getStringExtra("INTENT_KEY_URL"));
    }

    @Test
    public void errorsShowTheirMessageRetryAndExit() throws Exception {
        // With false the served package fails to unpack.
        serve(null, 1211, false, SIGN_SALT);
        assertError("解压内核失败，请检查系统是否有足够的空间");

        serve(MD5, 1211, true, SIGN_SALT); // not the zip's md5
        assertError("下载更新游戏内核失败，请检查系统是否有足够的空间");
        // Non-JSON pack info gives the parse error.
        write(new File(root, PACK_INFO), "<html>".getBytes(StandardCharsets.UTF_8));
        assertError("服务器配置解析失败");

        setMeta("GAME_PACK_INFO_URL", "http://127.0.0.1:1/none.json");
        AlertDialog unreachable = assertError("无法链接服务器");
        // The negative button exits, closing the loading screen.
        click(unreachable, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(lastOpened.get().isFinishing());

        serve(null, 1211, true, SIGN_SALT);
        File zip = new File(root, "game/ngame/" + packMd5 + ".zip");
        File away = new File(root, "away.zip");
        // Moving the zip away makes the server answer 404, whose message differs from the MD5
        // mismatch.
        assertTrue(zip.renameTo(away));
        AlertDialog failed = assertError("下载更新游戏内核失败，请检查是否有文件权限或足够的空间");
        assertTrue(away.renameTo(zip));
        // Once the zip is back, the positive button retries and the game opens.
        click(failed, AlertDialog.BUTTON_POSITIVE);
        waitForGame();
    }

    /**
     * Launches, then checks the error dialog's title and the message in its custom view's `text`
     * field.
     */
    private AlertDialog assertError(String message) throws Exception {
        launch();
        AlertDialog dialog = nextDialog();
        assertEquals("游戏初始化失败", shadowOf(dialog).getTitle().toString());
        assertEquals(message, ((TextView) shadowOf(dialog).getView().findViewById(R.id.text)).getText().toString());
        return dialog;
    }

    @Test
    public void clientUpdateDownloadsAndInstalls() throws Exception {
        serve(MD5, 1212, true, SIGN_SALT);
        ActivityController<Activity> cancelled = launch();
        AlertDialog ask = nextDialog();
        assertEquals("需要更新客户端", shadowOf(ask).getTitle().toString());
        // Declining the client update closes the loading screen.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.get().isFinishing());

        Activity loading = launch().get();
        DownloadManager.Request request = update();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // The APK is requested from /client/ngame.apk on the served server.
        assertEquals(server.url("/client/ngame.apk"), shadowOf(request).getUri().toString());
        // Android's download service saves the APK and announces it
        File apk = new File(shadowOf(request).getDestination().getPath());
        // Puts bytes at the destination, as the download service would.
        write(apk, "APK".getBytes(StandardCharsets.UTF_8));
        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        assertInstaller(apk);
        waitFor("loading screen closed", loading::isFinishing);

        Activity again = launch().get();
        // A later launch's 更新 goes straight to the installer for the APK already downloaded.
        click(nextDialog(), AlertDialog.BUTTON_POSITIVE);
        assertInstaller(apk);
        assertTrue(again.isFinishing());

        // a client at a new address is downloaded, not the APK left by the last update; a failed
        // download only closes the loading screen
        serve(MD5, 1212, true, SIGN_SALT);
        Activity newer = launch().get();
        // A failed download starts no installer and only closes the loading screen.
        finish(update(), DownloadManager.STATUS_FAILED);
        waitFor("loading screen closed", newer::isFinishing);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Taps 更新 of the update dialog, and gives the download that it queues. */
    private DownloadManager.Request update() {
        click(nextDialog(), AlertDialog.BUTTON_POSITIVE);
        // Takes the first key of `downloadingTask` as the id of the download just queued.
        long id = DownloadUtils.downloadingTask.keySet().iterator().next();
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    private void finish(DownloadManager.Request request, int status) {
        // The status is set before the broadcast, so the completion handler reads it.
        shadowOf(request).setStatus(status);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
    }

    private void assertInstaller(File apk) {
        waitFor("installer", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is handed over through the app's file provider under downloads/, by file name.
        assertEquals("content://online.dorrenia.ngame.fileprovider/downloads/" + apk.getName(), installer.getData().toString());
    }
}
