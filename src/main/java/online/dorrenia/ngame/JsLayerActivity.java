/*
 * Full-screen host for the game's WebView. intentTo starts it with a URL, which it loads. It also
 * creates a JsLayerInterface whose @JavascriptInterface methods serve the page. Lifecycle
 * callbacks go both to the page, through InvokeJsOnSystemState, and to the WebView itself. The
 * keep-screen-on flag is set on create and resume and cleared on pause and destroy. Back presses
 * and activity results are passed to page JavaScript rather than handled natively.
 */
package online.dorrenia.ngame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import online.dorrenia.libs.jslayer.InvokeJsFunctionWithData;
import online.dorrenia.libs.jslayer.InvokeJsOnBackPress;
import online.dorrenia.libs.jslayer.InvokeJsOnSystemState;
import online.dorrenia.libs.rx.RxAsync;
import online.dorrenia.libs.rx.RxAsyncBackgroudCallback;
import online.dorrenia.ngame.utils.Reportor;
import online.dorrenia.ngame.utils.ResManager;
import online.dorrenia.ngame.utils.SoundManager;
import online.dorrenia.ngame.views.NormalWebView;

public class JsLayerActivity extends AppCompatActivity{

    /**
     * Created in initView; it registers on RxBus in its constructor and is unregistered in
     * onDestroy through release.
     */
    JsLayerInterface jsLayerInterface;


    private InvokeJsOnSystemState sysJs;

    private NormalWebView webView;
    private static final String INTENT_KEY_URL="INTENT_KEY_URL";
    public static void intentTo(Context context,String url){
        Intent intent=new Intent(context,JsLayerActivity.class);
        intent.putExtra(INTENT_KEY_URL,url);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_layer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initAd();
        initView();
    }
    private void initView(){
        webView=findViewById(R.id.wv);
        sysJs=new InvokeJsOnSystemState();
        jsLayerInterface=new JsLayerInterface(webView);
        String url=getIntent().getStringExtra(INTENT_KEY_URL);
        webView.loadUrl(url);
        SoundManager.getInstance(this).loadSounds();
    }
    private void initAd(){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(getClass().getName(),resultCode+"");
        // A result with no Intent cannot name a JS callback, so nothing is reported.
        if(data==null){
            return;
        }
        // The page gets only success, as the string true or false. It goes to the JS function
        // whose name the result Intent carries under KEY_METHOD_NAME.
        String result=resultCode==RESULT_OK?"true":"false";
        InvokeJsFunctionWithData jsFun=new InvokeJsFunctionWithData(data.getStringExtra(JsLayerInterface.KEY_METHOD_NAME),result);
        jsFun.invokeJs(webView);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the activity; the page decides and can call
        // exitApp.
        new InvokeJsOnBackPress().invokeJs(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(ResManager.getUiOption());
        if(webView!=null){
            sysJs.onResume(webView);
            webView.onResume();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The report runs through RxAsync off the main thread, while stopTimer and the rest of the
        // cleanup run right away.
        RxAsync.runBackground(new RxAsyncBackgroudCallback() {
            @Override
            public void doInBackgroud() {
                Reportor.report(true);
            }
        });
        Reportor.stopTimer();
        jsLayerInterface.release();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(webView!=null){
            sysJs.onDestroy(webView);
            webView.destroy();
        }
        SoundManager.getInstance(this).onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView!=null){
            sysJs.onPause(webView);
            webView.onPause();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
