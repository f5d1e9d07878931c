package online.dorrenia.ngame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class CommonUtils {

    /**
     * Opens the system installer for the APK. From Android 7 on the file goes out as a uri of the
     * FileProvider declared in the manifest, with read permission granted to the installer.
     */
    public static void startInstaller(Context context, File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Puts the activity back to full screen, as the screens set it when they open.
     */
    public static void fullWindow(Activity activity){
        activity.getWindow().getDecorView().setSystemUiVisibility(ResManager.getUiOption());
    }

    /**
     * Current time in milliseconds.
     */
    public static long getAccuTs(){
        return System.currentTimeMillis();
    }
}
