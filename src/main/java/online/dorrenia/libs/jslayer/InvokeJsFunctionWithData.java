package online.dorrenia.libs.jslayer;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Calls a global JavaScript function of the page with one string argument: functionName(data).
 */
public class InvokeJsFunctionWithData {
    private final String functionName;
    private final String data;

    public InvokeJsFunctionWithData(String functionName, String data){
        this.functionName = functionName;
        this.data = data;
    }

    /**
     * Runs at once on the WebView's (main) thread, else is posted to it. The data is quoted as a
     * JavaScript string literal, so quotes and line breaks in it cannot break the call.
     */
    public void invokeJs(final WebView webView){
        if (webView == null) {
            return;
        }
        final String js = functionName + "(" + JSONObject.quote(data == null ? "" : data) + ")";
        Runnable call = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            webView.post(call);
        }
    }
}
