package online.dorrenia.libs.jslayer;

import android.webkit.WebView;

/**
 * Tells the page of the screen's life: android_cb_on_resume, android_cb_on_pause and
 * android_cb_on_destroy, each with "".
 */
public class InvokeJsOnSystemState {

    public void onResume(WebView webView){
        new InvokeJsFunctionWithData("android_cb_on_resume", "").invokeJs(webView);
    }

    public void onPause(WebView webView){
        new InvokeJsFunctionWithData("android_cb_on_pause", "").invokeJs(webView);
    }

    public void onDestroy(WebView webView){
        new InvokeJsFunctionWithData("android_cb_on_destroy", "").invokeJs(webView);
    }
}
