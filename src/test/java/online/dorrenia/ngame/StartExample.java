/*
 * Walks one app start the way a user sees it, chosen by the scenario property. It follows the
 * loading screen through the system permission request, then prints the status and progress text
 * on each change until a game screen or a dialog shows up. A game screen ends the run. A dialog is
 * printed, and only the client scenario goes on to tap 更新, fetch the APK over HTTP itself and wait
 * for the installer. Each screenshot is numbered by one shared counter so the files sort in the
 * order they were taken.
 */
package online.dorrenia.ngame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import online.dorrenia.ngame.utils.DownloadUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, an example and not a test: Robolectric starts the app from its
 * manifest against the stand-in server, the permissions are granted as a user taps Allow, and it
 * prints what a user sees, with a screenshot of each screen under target/screens/.
 * -Dscenario=download (default), bundled, client or offline.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {
    /**
     * Counts the screenshots taken so far and prefixes each file name with its number, e.g.
     * 1-loading, 2-game.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        String scenario = System.getProperty("scenario", "download");
        // "bundled" serves the bundled MD5, so no pack is downloaded; "client" serves 1212, which
        // brings the client-update dialog; the other scenarios serve a null MD5, so a pack is
        // downloaded.
        serve("bundled".equals(scenario) ? DownloadUtils.MD5 : null,
                "client".equals(scenario) ? 1212 : 1211, true, SIGN_SALT);
        if ("offline".equals(scenario)) {
            // Port 1 has no listener, so the pack info request fails and the start ends in an
            // error dialog.
            setMeta("GAME_PACK_INFO_URL", "http://127.0.0.1:1/none.json");
        }
        System.out.println("== scenario " + scenario);
        Activity loading = launch().get();
        TextView status = loading.findViewById(R.id.status);
        TextView progress = loading.findViewById(R.id.progress_text);
        System.out.println("loading screen, animation running: "
                + ((AnimationDrawable) ((ImageView) loading.findViewById(R.id.anim)).getDrawable()).isRunning());
        screenshot(loading.getWindow().getDecorView(), "loading");

        Intent ask = shadowOf(app()).getNextStartedActivity();
        // The loading screen starts the permission activity with the permissions to ask for in
        // this extra.
        String[] permissions = ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        System.out.println("Android asks for " + String.join(", ", permissions) + ": the user taps Allow");
        Activity asking = open(ask).get();
        // Grants the permissions in the shadow before delivering the result, so checks made in the
        // callback already see them granted.
        shadowOf(app()).grantPermissions(permissions);
        asking.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the main-thread work that the result posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // One-element arrays, because the lambda can capture only effectively final locals; they
        // carry the last printed line and the found game intent out of the lambda.
        String[] seen = {""};
        Intent[] game = {null};
        waitFor("the next screen or a dialog", () -> {
            String now = "status: " + status.getText() + "   progress: " + progress.getText();
            // Prints only changed text, so repeated polls don't print the same line again.
            if (!now.equals(seen[0])) {
                System.out.println(seen[0] = now);
            }
            game[0] = nextGame(game[0]);
            // Stops at whichever comes first, a started game screen or any dialog.
            return game[0] != null || ShadowDialog.getLatestDialog() != null;
        });
        if (game[0] != null) {
            System.out.println("loading screen closed: " + loading.isFinishing());
            Activity screen = open(game[0]).get();
            System.out.println("next screen: JsLayerActivity " + shadowOf((WebView) screen.findViewById(R.id.wv)).getLastLoadedUrl());
            screenshot(screen.getWindow().getDecorView(), "game");
            return;
        }
        AlertDialog dialog = nextDialog();
        View custom = shadowOf(dialog).getView();
        // Dialogs without a custom view print only their title.
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + (custom == null ? "" : " / " + ((TextView) custom.findViewById(R.id.text)).getText())
                + "   buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ", " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        screenshot(dialog.getWindow().getDecorView(), "dialog");
        // Only the client scenario's dialog has a next step; the error dialogs end the run here.
        if (!"client".equals(scenario)) {
            return;
        }
        System.out.println("the user taps 更新");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        System.out.println("showing " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "client-downloading");
        // Takes the first key of `downloadingTask` as the id of the download that 更新 queued.
        long id = DownloadUtils.downloadingTask.keySet().iterator().next();
        DownloadManager.Request request = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        File apk = new File(shadowOf(request).getDestination().getPath());
        // Android's download service fetches the APK and announces it
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // Copies the file to the request's destination so the download looks finished on disk.
            Files.copy(in, apk.toPath());
        }
        System.out.println("downloaded " + shadowOf(request).getUri() + " to " + apk);
        // The status is set before the broadcast, so the handler of the completion finds a
        // successful download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Peeks without taking, so the next line can still take the installer intent.
        waitFor("the installer", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app()).getNextStartedActivity();
        System.out.println("next screen: installer " + installer.getData() + " " + installer.getType());
        System.out.println("loading screen closed: " + loading.isFinishing());
    }

    private void screenshot(View view, String name) throws Exception {
        // Each side is at least 1, because `createBitmap` rejects a width or height of 0, as in a
        // view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + (++shots) + "-" + name + ".png");
        // Creates target/screens the first time; the result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
