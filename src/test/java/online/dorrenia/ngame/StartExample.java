package online.dorrenia.ngame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import online.dorrenia.ngame.utils.DownloadUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, an example and not a test: Robolectric starts the app from its
 * manifest against the stand-in server, the permissions are granted as a user taps Allow, and it
 * prints what a user sees, with a screenshot of each screen under target/screens/.
 * -Dscenario=download (a new game package, the default), bundled (the md5 of the bundled game),
 * client (a client update) or offline (no server).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {
    private int shots;

    @Test
    public void start() throws Exception {
        String scenario = System.getProperty("scenario", "download");
        serve("bundled".equals(scenario) ? DownloadUtils.MD5 : "0123456789abcdef0123456789abcdef",
                "client".equals(scenario) ? 1212 : 1211, true, SIGN_SALT);
        if ("offline".equals(scenario)) {
            server.stop();
        }
        System.out.println("== scenario " + scenario + ", server " + server.url(PACK_INFO));
        ActivityController<Activity> loading = launch();
        Activity activity = loading.get();
        TextView status = activity.findViewById(R.id.status);
        TextView progress = activity.findViewById(R.id.progress_text);
        System.out.println("loading screen open, animation running: "
                + ((android.graphics.drawable.AnimationDrawable) ((android.widget.ImageView) activity.findViewById(R.id.anim)).getDrawable()).isRunning());
        screenshot(activity.getWindow().getDecorView(), "loading");

        Intent ask = shadowOf(app()).getNextStartedActivity();
        System.out.println("Android asks for " + String.join(", ", ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS")) + ": user taps Allow");
        Activity asking = open(ask).get();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        asking.onRequestPermissionsResult(1, ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS"), new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        String[] seen = {"", ""};
        Intent[] next = {null};
        waitFor("the next screen or a dialog", () -> {
            String now = status.getText() + "|" + progress.getText();
            if (!now.equals(seen[0] + "|" + seen[1])) {
                System.out.println("status: " + status.getText() + "   progress: " + progress.getText());
                seen[0] = status.getText().toString();
                seen[1] = progress.getText().toString();
            }
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(JsLayerActivity.class.getName())) {
                next[0] = started;
            }
            return next[0] != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        if (next[0] != null) {
            openGame(next[0], loading);
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        printDialog(dialog);
        if (!"client".equals(scenario)) {
            return;
        }
        System.out.println("user taps 更新");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog showing: " + (ShadowDialog.getLatestDialog() != dialog) + " (LoadingDialog)");
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "client-downloading");
        long id = DownloadUtils.downloadingTask.keySet().iterator().next();
        DownloadManager.Request request = shadowOf((DownloadManager) app().getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(id);
        Uri from = shadowOf(request).getUri();
        File to = new File(shadowOf(request).getDestination().getPath());
        // Android's download service fetches the APK and announces it.
        try (InputStream in = new URL(from.toString()).openStream()) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("download service fetched " + from + " to " + to + " (" + to.length() + " bytes)");
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app()).getNextStartedActivity();
        System.out.println("next screen: installer " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
        System.out.println("loading screen closed: " + activity.isFinishing());
    }

    private void openGame(Intent intent, ActivityController<Activity> loading) throws Exception {
        System.out.println("loading screen closed: " + loading.get().isFinishing());
        Activity game = open(intent).get();
        WebView webView = game.findViewById(R.id.wv);
        System.out.println("next screen: " + game.getClass().getSimpleName() + " " + shadowOf(webView).getLastLoadedUrl());
        screenshot(game.getWindow().getDecorView(), "game");
    }

    private void printDialog(Dialog dialog) throws Exception {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        View custom = shadow.getView();
        TextView text = custom == null ? null : custom.findViewById(R.id.text);
        System.out.println("dialog: " + shadow.getTitle() + " / " + (text != null ? text.getText() : shadow.getMessage())
                + "   buttons: " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + ", " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        screenshot(dialog.getWindow().getDecorView(), "dialog");
    }

    private void screenshot(View view, String name) throws Exception {
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + (++shots) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
