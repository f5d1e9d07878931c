/*
 * Keeps the app's AssetManager and files directory path as static state set by init(Context);
 * getAssetsFd opens asset files through that manager, so init must run before any lookup.
 */
package online.dorrenia.libs.jslayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

/**
 * 统一资源管理器
 * 目的是确保assets或者其他位置的资源可以统一管理,在init()后确定;
 */
public class ResManager {
    static AssetManager assetManager;
    static String filesDirPath; // getFileDir + "/";

    public static void init(Context context) {
        assetManager = context.getAssets();
        filesDirPath = context.getFilesDir().getPath() + "/";
    }

    /**
     * 获取相对于 assets的路径
     */
    public static AssetFileDescriptor getAssetsFd(String path) {
        // Stays null when openFd throws, so callers get null for an asset that cannot be opened.
        AssetFileDescriptor fd = null;
        try {
            fd = assetManager.openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fd;
    }
}
