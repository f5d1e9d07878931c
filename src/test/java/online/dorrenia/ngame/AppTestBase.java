package online.dorrenia.ngame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import online.dorrenia.ngame.db.Db;
import online.dorrenia.ngame.db.EventDao;
import online.dorrenia.ngame.db.Event;
import online.dorrenia.ngame.utils.DownloadUtils;
import online.dorrenia.ngame.utils.PrefsUtils;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests and the start example: the stand-in server with a game folder, the
 * app's address settings pointed at it, and waiting for the app's background work. Library
 * singletons (RxBus, the event database, the preferences) outlive one test, so each test closes
 * its screens and leaves no events or saved md5 behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SIGN_SALT = "YOUR_SIGN_SALT_";
    public static final String PACK_INFO = "/game/ngame/game_pack_info_taptap_pub.json";
    protected StubServer server;
    protected File root;
    protected String packMd5;
    private Dialog lastDialog;
    protected ActivityController<Activity> lastOpened;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void setMeta(String key, String value) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * Starts the stand-in server on a new folder with the pack info (md5, nativeVersion), the game
     * zip (with or without index.html; a null md5 is the zip's own) and a client APK, and points
     * both address settings at it.
     */
    protected StubServer serve(String md5, int nativeVersion, boolean zipWithIndex, String salt) throws Exception {
        if (server != null) {
            server.stop();
        }
        root = Files.createTempDirectory("res-server").toFile();
        server = new StubServer(root, salt).start();
        byte[] game = zip(zipWithIndex);
        packMd5 = md5 = md5 != null ? md5 : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(game)));
        write(new File(root, "game/ngame/" + md5 + ".zip"), game);
        write(new File(root, "client/ngame.apk"), "APK".getBytes(StandardCharsets.UTF_8));
        String info = "{\"nativeVersion\":" + nativeVersion + ",\"md5\":\"" + md5 + "\",\"url\":\""
                + server.url("/game/ngame/" + md5 + ".zip") + "\",\"apk\":\"" + server.url("/client/ngame.apk") + "\"}";
        write(new File(root, PACK_INFO), info.getBytes(StandardCharsets.UTF_8));
        setMeta("GAME_PACK_INFO_URL", server.url(PACK_INFO));
        setMeta("EVENT_SERVER_URL", server.url(StubServer.EVENT_PATH));
        return server;
    }

    protected static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] zip(boolean withIndex) throws Exception {
        File tmp = File.createTempFile("game", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
            zip.putNextEntry(new ZipEntry(withIndex ? "index.html" : "main.js"));
            zip.write("<html><body>downloaded game</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return Files.readAllBytes(tmp.toPath());
    }

    /** Opens the launcher activity of the manifest, as Android does. */
    protected ActivityController<Activity> launch() throws Exception {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Opens the activity that the intent names, as Android does with a started intent. */
    @SuppressWarnings("unchecked")
    protected ActivityController<Activity> open(Intent intent) throws Exception {
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        lastOpened = controller;
        return controller;
    }

    /** Lets the main looper run until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** Opens the game screen on the bundled game, as the loading screen does, and gives its bridge. */
    protected JsLayerInterface openGameScreen() throws Exception {
        Activity game = open(new Intent(app(), JsLayerActivity.class).putExtra("INTENT_KEY_URL", "file:///android_asset/game/index.html")).get();
        return (JsLayerInterface) shadowOf((WebView) game.findViewById(R.id.wv)).getJavascriptInterface("android");
    }

    /** Waits for the loading screen to open the game screen, and gives its intent. */
    protected Intent waitForGame() {
        Intent[] game = {null};
        waitFor("the game screen", () -> {
            game[0] = nextGame(game[0]);
            return game[0] != null;
        });
        return game[0];
    }

    /** The game screen's intent if it is the next started activity, else found. */
    protected Intent nextGame(Intent found) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(JsLayerActivity.class.getName()) ? next : found;
    }

    /** Waits for a dialog other than the last one this gave, and gives it. */
    protected android.app.AlertDialog nextDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != lastDialog);
        lastDialog = ShadowDialog.getLatestDialog();
        return (android.app.AlertDialog) lastDialog;
    }

    protected static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
    }

    /** Taps a button of a shown dialog, and lets what it starts run. */
    public static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected EventDao events() {
        return Db.get(app()).getEventDao();
    }

    /**
     * A phone as Android has it: shared storage mounted, and download ids from 1 on (Robolectric's
     * download manager gives 0 to its first download, an id that Android never hands out).
     */
    @Before
    public void likeAPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
    }

    @After
    public void closeAll() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                close(controller);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) {
            server.stop();
        }
        PrefsUtils.saveGameMd5("");
        DownloadUtils.downloadingTask.clear();
        List<Event> left;
        while (!(left = events().get10()).isEmpty()) {
            events().del(left);
        }
    }
}
