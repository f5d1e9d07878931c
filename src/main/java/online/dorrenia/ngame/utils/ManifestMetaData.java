/*
 * Reads values from the application's manifest meta-data by key and converts them to the type each
 * caller asks for.
 */
package online.dorrenia.ngame.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestMetaData {
    private static Object readKey(Context ctx, String key){
        Object ret;
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            ret = applicationInfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the result is the literal string "null" rather than a
            // null reference.
            ret = "null";
        }

        return ret;
    }

    public static int getInt(Context ctx, String key){
        // Unboxes the stored Object, so the key must hold an Integer; a missing key or a different
        // type throws at this cast.
        return (int)readKey(ctx, key);
    }

    public static String getString(Context ctx, String key){
        // Concatenation turns a missing key (null) into "null" and any other value into its
        // toString().
        return readKey(ctx, key) +"";
    }

    public static Boolean getBoolean(Context ctx, String key){
        return (Boolean) readKey(ctx, key);
    }

    public static Object get(Context ctx, String key){
        return readKey(ctx, key);
    }
}
