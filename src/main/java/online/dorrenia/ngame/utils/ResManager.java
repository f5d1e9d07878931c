/*
 * Holds the asset manager and the downloaded-resource directory set by init, and builds relative
 * paths to the game's sound and music files. Callers prefix these paths with getExtDir() for
 * downloaded copies or with "game/" for the asset copies. init must run before any other method,
 * or the static fields are still null.
 */
package online.dorrenia.ngame.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class ResManager {
    static AssetManager assetManager;

    public static void init(Context ctx){
        assetManager = ctx.getAssets();

        // Example: a files dir of /data/x/files gives /data/x/files/ngame/, with the trailing
        // separator that callers rely on when they append relative paths.
        extDir = ctx.getFilesDir().getAbsolutePath() + File.separator
                + "ngame" + File.separator;
        Log.e("test_ext_path", extDir);
    }

    public static AssetFileDescriptor getAssetsFd(String res){
        AssetFileDescriptor fd = null;
        // Returns null when the asset cannot be opened, so callers must check the result.
        try {
            fd = assetManager.openFd(res);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fd;
    }

    private static final String GAME_RES_PATH = "resource" + File.separator + "game" + File.separator + "ngame" + File.separator;

    public static String getSoundPath(){
        return GAME_RES_PATH + "sound";
    }
    public static String getMusicFilePath(String fileName){
        return GAME_RES_PATH + "music" + File.separator + fileName;
    }

    private static String extDir;
    public static String getExtDir(){
        return extDir;
    }

    /**
     * On KITKAT and later the flags hide the status and navigation bars in sticky immersive mode;
     * on older versions the result is 0.
     */
    public static int getUiOption(){
        int uiOption = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return uiOption;
    }
}
