/*
 * A WebView whose two constructors both run the same settings setup, so views built in code and
 * views inflated from layouts behave alike. The setup turns on JavaScript, popups, DOM storage,
 * databases and the app cache.
 */
package online.dorrenia.ngame.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class NormalWebView extends WebView {

    public NormalWebView(Context context) {
        super(context);
        setup(context);
    }

    public NormalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private static final String APP_CACAHE_DIRNAME = "/webcache";

    private void setup(Context context) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setDefaultTextEncodingName("UTF-8");

        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);

        getSettings().setAppCacheEnabled(true);

        // The cache lives in the app's private files directory plus /webcache, and the database
        // path is only pointed there below KitKat.
        String cacheDirPath = context.getFilesDir().getAbsolutePath()
                + APP_CACAHE_DIRNAME;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getSettings().setDatabasePath(cacheDirPath);
        }
        getSettings().setAppCachePath(cacheDirPath);

        // With both off, pages from file URLs can't read other file URLs or other origins, even
        // though file access itself is on.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }
}
