/*
 * Requests Android runtime permissions through AndPermission and explains them in dialogs.
 * requestPermission registers this object as the rationale, so showRationale lists the permission
 * names and lets the user resume or cancel the request. On grant it records a "hot_update_check"
 * event in Umeng and in Reportor, then starts the game update check. On denial it either asks
 * again or, for permissions denied permanently, shows showSettingDialog, whose positive button
 * opens the system settings screen through setPermission.
 */
package online.dorrenia.ngame.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.Setting;

import java.util.List;

import online.dorrenia.ngame.R;

public final class RuntimeRationale implements Rationale<List<String>> {
    /**
     * Called by AndPermission before it asks again; the dialog cannot be dismissed, so the request
     * stays paused until one button calls execute or cancel on the executor.
     */
    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        // Permission.transformText turns permission strings into readable names, joined one per
        // line into the rationale message.
        String message = context.getString(R.string.message_permission_rationale, TextUtils.join("\n", Permission.transformText(context, permissions)));

        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(R.string.title_dialog_permission)
                .setMessage(message)
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }

    /**
     * The context must be an Activity, because the grant callback casts it for
     * DownloadUtils.checkGameUpdate.
     */
    public void requestPermission(final Context context, String... permission){
        AndPermission.with(context)
                .runtime()
                .permission(permission)
                .rationale(this)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        MobclickAgent.onEvent(context, "hot_update_check");
                        Reportor.onEvent(context, "hot_update_check");
                        // Runs only after every requested permission has been granted.
                        DownloadUtils.checkGameUpdate((Activity) context);
                    }

                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // When any denied permission can no longer be requested, the user must go
                        // to settings; otherwise the same denied permissions are requested again.
                        if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                            showSettingDialog(context, permissions);
                        } else {
                            String[] strings = permissions.toArray(new String[0]);
                            // This recursion repeats until the user grants or permanently denies,
                            // since each new request registers the same callbacks.
                            requestPermission(context, strings);
                        }
                    }
                })
                .start();
    }

    /**
     * Only the settings button leads anywhere; cancel just closes the dialog, so the update check
     * does not run.
     */
    public void showSettingDialog(final Context context, List<String> permissions) {
        final List<String> permissionNames = Permission.transformText(context, permissions);
        final String message = context.getString(R.string.message_permission_always_failed, TextUtils.join("\n", permissionNames));

        new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(R.string.title_dialog_permission)
                .setMessage(message)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPermission(context);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void setPermission(Context context) {
        AndPermission.with(context)
                .runtime()
                .setting()
                .onComeback(new Setting.Action() {
                    // The empty callback means coming back from settings does not check the
                    // permissions again or start the update check.
                    @Override
                    public void onAction() {

                    }
                })
                .start();
    }
}
