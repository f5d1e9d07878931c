/*
 * Tests the start of the loading screen around the storage permission. With the permission already
 * granted, the loading screen starts its animation and update check at once and records that check
 * as an event. Without it, a chain of dialogs is walked: the app's rationale, the system request,
 * denial while a rationale is still offered, and denial for good. Denial for good leads through
 * the settings dialog to the app's details page in system settings. The helpers open the system
 * permission screen that was started and deliver a denial to it.
 */
package online.dorrenia.ngame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import online.dorrenia.ngame.db.DbHelper;
import online.dorrenia.ngame.utils.DownloadUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String NAMES = "Storage"; // AndPermission's name of the storage group

    @Test
    public void grantedStartChecksForUpdate() throws Exception {
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        // Granting before launch means no permission is asked and the start goes straight to the
        // update check.
        shadowOf(app()).grantPermissions(STORAGE);
        Activity loading = launch().get();
        assertTrue(((AnimationDrawable) ((ImageView) loading.findViewById(R.id.anim)).getDrawable()).isRunning());
        assertEquals("服务器连接中...", ((TextView) loading.findViewById(R.id.status)).getText().toString());
        // The update check stores a "hot_update_check" row.
        waitFor("hot_update_check recorded", () -> new Gson().toJson(events().get10()).contains("\"event\":\"hot_update_check\""));
        assertTrue(DbHelper.getHelper(app()).getReadableDatabase().getPath().endsWith("/databases/taptap_pub_ngame.db"));
    }

    @Test
    public void permissionRationaleDenialAndSettings() throws Exception {
        serve(DownloadUtils.MD5, 1211, true, SIGN_SALT);
        // While a rationale is wanted, the app shows its own dialog before the system asks.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        launch();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("权限申请", shadowOf(rationale).getTitle().toString());
        // The message ends with a newline and the permission group's name.
        assertTrue(shadowOf(rationale).getMessage().toString().endsWith("\n" + NAMES));
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        Activity asking = askedBySystem();
        // denied while Android still offers a rationale: asked again
        deny(asking);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(rationale, again);
        // Even the negative button of the repeated rationale leads to yet another dialog, not to
        // an exit.
        click(again, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog third = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(again, third);
        // denied for good: the settings dialog, whose 设置 opens the app's settings page
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // With no rationale wanted any more, the next denial counts as final.
        click(third, AlertDialog.BUTTON_POSITIVE);
        deny(askedBySystem());
        // The settings dialog is the support-library AlertDialog, not the one used for the
        // rationale.
        android.support.v7.app.AlertDialog settings = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) settings.findViewById(android.R.id.message)).getText().toString().endsWith("\n" + NAMES));
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 设置 starts an activity of the app, which only once opened starts the settings page, so it
        // is opened here to see that page.
        Intent next = shadowOf(app()).getNextStartedActivity();
        Activity page = open(next).get();
        Intent settingsPage = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.getAction());
    }

    private Activity askedBySystem() throws Exception {
        Intent ask = shadowOf(app()).getNextStartedActivity();
        // The next started activity must be the permission screen.
        assertTrue(ask.getComponent().getClassName().endsWith("PermissionActivity"));
        return open(ask).get();
    }

    private static void deny(Activity asking) {
        // Request code 1 with a denied result; idling lets the app's handling of the denial run.
        asking.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
