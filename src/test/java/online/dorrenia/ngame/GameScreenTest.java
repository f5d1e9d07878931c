package online.dorrenia.ngame;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import online.dorrenia.ngame.utils.DownloadUtils;
import online.dorrenia.ngame.utils.ResManager;
import online.dorrenia.ngame.utils.SoundManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameScreenTest extends AppTestBase {
    private ActivityController<Activity> game;
    private JsLayerInterface bridge;
    private ShadowWebView page;

    @Before
    public void granted() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The loading screen finds the bundled game and opens the game screen. */
    private void openGame() throws Exception {
        // serve also stops a server left by an earlier openGame in the same test, so a second call
        // starts fresh.
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        launch();
        // Robolectric only records the activity the loading screen starts, so the test builds it
        // from that intent.
        game = open(waitForGame());
        WebView webView = game.get().findViewById(R.id.wv);
        page = shadowOf(webView);
        bridge = (JsLayerInterface) page.getJavascriptInterface("android");
    }

    @Test
    public void gameScreenLoadsTheGameAndTellsThePageOfItsLife() throws Exception {
        openGame();
        JsLayerActivity activity = (JsLayerActivity) game.get();
        assertEquals("file:///android_asset/game/index.html", page.getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ResManager.getUiOption(), activity.getWindow().getDecorView().getSystemUiVisibility());
        // Setup ran onResume, so the page's last call is the resume notice, with its empty
        // argument quoted.
        assertEquals("android_cb_on_resume(\"\")", page.getLastEvaluatedJavascript());
        game.pause();
        assertEquals("android_cb_on_pause(\"\")", page.getLastEvaluatedJavascript());
        // Pausing clears keep-screen-on, which was set while resumed.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        activity.onBackPressed();
        assertEquals("android_cb_back_press(\"\")", page.getLastEvaluatedJavascript());
        // Back only notifies the page; the activity does not finish.
        assertTrue(!activity.isFinishing());
        // A result carrying a method name calls that page function with "true" for RESULT_OK and
        // "false" otherwise.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(JsLayerInterface.KEY_METHOD_NAME, "onPay"));
        assertEquals("onPay(\"true\")", page.getLastEvaluatedJavascript());
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra(JsLayerInterface.KEY_METHOD_NAME, "onPay"));
        assertEquals("onPay(\"false\")", page.getLastEvaluatedJavascript());
        // A result without data must not throw; nothing is asserted about the page.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        game.stop().destroy();
        assertEquals("android_cb_on_destroy(\"\")", page.getLastEvaluatedJavascript());
        // Destroy both notifies the page and destroys the WebView.
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void pageControlsTheApp() throws Exception {
        openGame();
        bridge.reload();
        assertEquals(1, page.getReloadInvocations());
        bridge.exitApp();
        assertTrue(game.get().isFinishing());

        // A second start runs the whole path again, on a new server and loading screen.
        openGame();
        bridge.forceUpdate();
        assertTrue(game.get().isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        Activity loading = open(next).get();
        assertEquals("服务器连接中...", ((TextView) loading.findViewById(R.id.status)).getText().toString());
        // The reopened loading screen must reach the game screen once more.
        waitForGame();
    }

    @Test
    public void musicAndSoundsPreferDownloadedFiles() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports a 1000 ms length and no preparation delay, so players reach their
        // states at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The downloaded click sound exists before the game opens, while the downloaded music
        // appears only later, so both orders are covered.
        String downloadedSound = ResManager.getExtDir() + "resource/game/ngame/sound/click.wav";
        write(new File(downloadedSound), new byte[16]);
        openGame();

        bridge.playMusic("bgm.wav");
        ShadowMediaPlayer music = players.get(0);
        DataSource bundled = music.getDataSource();
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        bridge.pauseMusic();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
        bridge.playMusic("bgm.wav");
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        bridge.stopMusic();
        assertEquals(ShadowMediaPlayer.State.IDLE, music.getState());

        String downloadedMusic = ResManager.getExtDir() + "resource/game/ngame/music/bgm.wav";
        write(new File(downloadedMusic), new byte[16]);
        bridge.playMusic("bgm.wav");
        // Once a downloaded copy exists, the same player is pointed at it instead of the bundled
        // file.
        assertEquals(DataSource.toDataSource(downloadedMusic), music.getDataSource());
        assertNotEquals(bundled, music.getDataSource());
        assertSame(music, players.get(players.size() - 1));

        bridge.playSound("click.wav");
        // The SoundPool is read by reflection to see which path was played.
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(SoundManager.getInstance(app()))).wasPathPlayed(downloadedSound));
        // Unknown names must not throw, for sounds or for music.
        bridge.playSound("unknown.wav");
        bridge.playMusic("unknown.wav");

        // The library's SoundManager is a separate singleton; destroying it and then adding a
        // sound must not throw.
        online.dorrenia.libs.jslayer.SoundManager.getInstance(app()).onDestroy();
        online.dorrenia.libs.jslayer.SoundManager.getInstance(app()).addSound(app(), 1, R.drawable.loading_1);
    }
}
