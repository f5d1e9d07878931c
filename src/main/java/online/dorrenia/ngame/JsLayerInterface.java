/*
 * Bridges page JavaScript and native services. @JavascriptInterface methods take JSON-string
 * arguments and start rewarded ads, WeChat login, analytics events, sound, reload, exit or a
 * return to LoadingActivity. Results return later as RxBus events (AD_LOAD, AD_REWARD,
 * LOGIN_CALLBACK), which the @Subscribe methods turn into JS calls via InvokeJsFunctionWithData.
 * The constructor registers on RxBus, and release must be called when the page goes away. One
 * callbackName field is shared, so the latest showVideoAd or thirdLogin call picks the JS function
 * for the next reward or login result.
 */
package online.dorrenia.ngame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import online.dorrenia.libs.jslayer.InvokeJsFunctionWithData;
import online.dorrenia.libs.jslayer.JSInterface;
import online.dorrenia.ngame.utils.AdUtils;
import online.dorrenia.ngame.utils.JsonUtils;
import online.dorrenia.ngame.utils.Reportor;
import online.dorrenia.ngame.utils.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JsLayerInterface extends JSInterface {
    private static final String TAG = "birdgo_log_tag";
    private static final String LOG_TAG = JsLayerInterface.class.getSimpleName();
    public static final String KEY_METHOD_NAME="METHOD_NAME";
    /**
     * Set by showVideoAd and shown by showAd when AD_LOAD arrives.
     */
    RewardVideoAD rewardVideoAD;
    private String callbackName="";

    public JsLayerInterface(WebView webView){
        super(webView);
        RxBus.get().register(this);
    }
    public void release(){
        RxBus.get().unregister(this);
    }

    /**
     * 参数：{
     *         "posId":"YOUR_AD_POS_ID",
     *         "event":"getAward",
     *       }
     * @param params 必传
     * @param callback_func 可选
     */
    @JavascriptInterface
    public void showVideoAd(String params,String callback_func){
        Log.d("lib_jslayer",params);
        callbackName=callback_func;
        // The WebView's context is cast to Activity, so the WebView must be built with an Activity
        // context.
        Activity context=(Activity)webView.getContext();
        try {
            JSONObject jsonObject=new JSONObject(params);
            // A missing posId or event makes getString throw, and the page is then told reward
            // false.
            rewardVideoAD= AdUtils.initRewardVideo(context,jsonObject.getString("posId"),jsonObject.getString("event"));
        } catch (JSONException e) {
            e.printStackTrace();
            new InvokeJsFunctionWithData(callbackName,"{\"reward\":false}").invokeJs(webView);
        }
    }
    @JavascriptInterface
    public void thirdLogin(String params,String callback_func){
        callbackName=callback_func;
        try {
            JSONObject jsonObject=new JSONObject(params);
            String type=jsonObject.getString("type");
            // Only type wx is handled, and other types make no callback. The login result returns
            // through onLoginCallback when LOGIN_CALLBACK is posted.
            if("wx".equals(type)){
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "ngame_wx_login";
                MainApplication.getWxApi().sendReq(req);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void exitApp(){
        Activity activity= (Activity) webView.getContext();
        activity.finish();
    }

    @JavascriptInterface
    public void stat(String params){
        try {
            Context context=webView.getContext();
            JSONObject jsonObject=new JSONObject(params);
            String id=JsonUtils.getString(jsonObject, "eventId");
            // Nothing is sent to Reportor when JsonUtils.getString gives null for eventId; key may
            // be null.
            if(id!=null){
                String key=JsonUtils.getString(jsonObject, "key");
                Reportor.onEvent(context,id,key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onEvent(String params){
        try {
            Context context=webView.getContext();
            JSONObject jsonObject=new JSONObject(params);
            String id=JsonUtils.getString(jsonObject, "eventId");
            if(id!=null){
                String key=JsonUtils.getString(jsonObject, "key");
                // With a key, a single-value event is sent. Otherwise, with a map, Gson parses it
                // as a JSON object into attributes, so a map of {"lv":"3"} sends attribute lv with
                // value 3. With neither, a bare event is sent.
                if(key!=null){
                    MobclickAgent.onEvent(context,id,key);
                }else{
                    String mp=JsonUtils.getString(jsonObject, "map");
                    if(mp!=null){
                        Gson gson=new Gson();
                        HashMap map=gson.fromJson(mp, HashMap.class);
                        MobclickAgent.onEventObject(context,id,map);
                    }else{
                        MobclickAgent.onEvent(context,id);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void forceUpdate(){
        Activity context=(Activity)webView.getContext();
        // The start goes through the application context, so FLAG_ACTIVITY_NEW_TASK is required;
        // the current activity is finished first.
        Intent intent=new Intent(MainApplication.getAppCtx(), LoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.finish();
        MainApplication.getAppCtx().startActivity(intent);
    }
    @JavascriptInterface
    public void reload(){
        Activity context=(Activity)webView.getContext();
        // JavaScript interface calls arrive on a background thread, and WebView methods must run
        // on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }
    @JavascriptInterface
    public void playMusic(String music){
        SoundManager.getInstance(webView.getContext()).playMusic(music);
    }

    @JavascriptInterface
    public void stopMusic(){
        SoundManager.getInstance(webView.getContext()).stopMusic();
    }

    @JavascriptInterface
    public void pauseMusic(){
        SoundManager.getInstance(webView.getContext()).pauseMusic();
    }
    @JavascriptInterface
    public void playSound(String sound){
        SoundManager.getInstance(webView.getContext()).playSound(sound);
    }

    /**
     * Delivered on the main thread so the WebView can be called; the params map reaches the page
     * as a JSON string.
     */
    @Subscribe(tags = {@Tag(BusEvent.AD_REWARD)},thread = EventThread.MAIN_THREAD)
    public void onReward(HashMap<String, String> params){
        Gson gson=new Gson();
        new InvokeJsFunctionWithData(callbackName,gson.toJson(params)).invokeJs(webView);
    }
    /**
     * Uses the rewardVideoAD set by an earlier showVideoAd, then tells the page through
     * android_cb_video_playing that playback began.
     */
    @Subscribe(tags = {@Tag(BusEvent.AD_LOAD)})
    public void showAd(Integer ec){
        rewardVideoAD.showAD();
        new InvokeJsFunctionWithData("android_cb_video_playing","").invokeJs(webView);
    }
    /**
     * Sends the login params to the JS function stored by the last thirdLogin.
     */
    @Subscribe(tags = {@Tag(BusEvent.LOGIN_CALLBACK)})
    public void onLoginCallback(HashMap<String, String> params){
        Gson gson=new Gson();
        new InvokeJsFunctionWithData(callbackName,gson.toJson(params)).invokeJs(webView);
    }
}
