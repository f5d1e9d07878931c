/*
 * Stores and reads the game's MD5 string in one private SharedPreferences file, which is opened
 * once and cached in a static field.
 */
package online.dorrenia.ngame.utils;

import android.content.Context;
import android.content.SharedPreferences;

import online.dorrenia.ngame.MainApplication;

public class PrefsUtils {
    private static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs(Context ctx) {
        // Only the first caller's context opens the file; later calls reuse the cached instance
        // and ignore their context.
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("online.dorrenia.ngame.settings",Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private static SharedPreferences.Editor edit(Context ctx){
        return getPrefs(ctx).edit();
    }

    private static final String KEY_GAME_MD5 = "KEY_GAME_MD5";
    public static void saveGameMd5(String md5){
        edit(MainApplication.getAppCtx())
                .putString(KEY_GAME_MD5, md5)
                .apply();
    }
    public static String getGameMd5(){
        return getPrefs(MainApplication.getAppCtx())
                .getString(KEY_GAME_MD5, "");
    }
}
