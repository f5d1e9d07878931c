package online.dorrenia.libs.jslayer;

import android.webkit.WebView;

/**
 * Base of the objects handed to the game page: registers itself on the WebView, so that the page
 * calls its @JavascriptInterface methods as window.android.method(...).
 */
public class JSInterface {
    public static final String JS_NAME = "android";
    protected WebView webView;

    public JSInterface(WebView webView){
        this.webView = webView;
        webView.addJavascriptInterface(this, JS_NAME);
    }
}
