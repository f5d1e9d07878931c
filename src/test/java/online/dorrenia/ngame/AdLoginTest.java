/*
 * Checks the page bridge's answers for rewarded video ads and WeChat login, as the calls the game
 * page receives. bridge opens the game screen and keeps its WebView's shadow in page; lastCall
 * waits until the page's last evaluated script calls a given function and parses its argument,
 * while runUntil steps the main looper task by task where a later call would overwrite an earlier
 * one.
 */
package online.dorrenia.ngame;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import online.dorrenia.ngame.utils.ResManager;
import online.dorrenia.ngame.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdLoginTest extends AppTestBase {
    private ShadowWebView page;

    private JsLayerInterface bridge() throws Exception {
        JsLayerInterface bridge = openGameScreen();
        page = shadowOf((WebView) lastOpened.get().findViewById(R.id.wv));
        return bridge;
    }

    /** The argument of the page's last call of the function, as JSON. */
    private JSONObject lastCall(String function) throws Exception {
        waitFor(function, () -> page.getLastEvaluatedJavascript().startsWith(function + "("));
        String js = page.getLastEvaluatedJavascript();
        // The argument is a quoted JavaScript string, so wrapping it as the value of a and reading
        // a back unquotes it before parsing; onAd("{\"reward\":true}") yields the object
        // {"reward":true}.
        return new JSONObject(new JSONObject("{\"a\":" + js.substring(function.length() + 1, js.length() - 1) + "}").getString("a"));
    }

    @Test
    public void rewardedVideoRewardsOnClose() throws Exception {
        JsLayerInterface bridge = bridge();
        // The system UI flags are cleared first, so the later assertion shows that the ad flow
        // restored full screen.
        lastOpened.get().getWindow().getDecorView().setSystemUiVisibility(0);
        bridge.showVideoAd("{\"posId\":\"reborn\",\"event\":\"getAward\"}", "onAd");
        // Steps tasks one at a time so the playing notice is caught before later tasks replace it
        // as the last call.
        runUntil("android_cb_video_playing(");
        JSONObject result = lastCall("onAd");
        assertEquals(true, result.get("reward"));
        assertEquals("getAward", result.get("event"));
        assertEquals(ResManager.getUiOption(), lastOpened.get().getWindow().getDecorView().getSystemUiVisibility());

        bridge.showVideoAd("{\"posId\":\"nowhere\",\"event\":\"getAward\"}", "onAd2");
        // An unknown position id still answers the page, with reward false.
        assertEquals(false, lastCall("onAd2").get("reward"));

        // the user closes the ad before its reward: the SDK calls onADClose alone
        bridge.showVideoAd("{\"posId\":\"shop\",\"event\":\"getAward\"}", "onAd3");
        // The SDK object's listener is reached by reflection, so onADClose can be fired alone,
        // without the reward callback.
        Field listener = RewardVideoAD.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((RewardVideoADListener) listener.get(bridge.rewardVideoAD)).onADClose();
        runUntil("onAd3(");
        // The JSON argument sits quoted in the script, so its inner quotes appear as \" in the
        // text matched here.
        assertTrue(page.getLastEvaluatedJavascript().contains("\\\"reward\\\":false"));
    }

    /** Runs the main thread's tasks one by one until the page's last call starts with js. */
    private void runUntil(String js) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!page.getLastEvaluatedJavascript().startsWith(js)) {
            // Fails when no task is left, instead of spinning forever.
            assertTrue("no call " + js, !looper.isIdle());
            looper.runOneTask();
        }
    }

    @Test
    public void wechatLoginAnswersThePage() throws Exception {
        JsLayerInterface bridge = bridge();
        bridge.thirdLogin("{\"type\":\"wx\"}", "onLogin");
        // thirdLogin only starts the WeChat app; Robolectric records that started activity without
        // running it, so its intent is read back here.
        Intent toWeChat = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.code = "abc";
        WXEntryActivity entry = answer(ok);
        JSONObject result = lastCall("onLogin");
        assertEquals("wx", result.get("type"));
        assertEquals("OK", result.get("rs"));
        assertEquals("abc", result.get("code"));
        // The entry activity finishes itself once it has passed the answer on.
        assertTrue(entry.isFinishing());

        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(cancel);
        assertEquals("ERR_USER_CANCEL", lastCall("onLogin").get("rs"));

        SendAuth.Resp failed = new SendAuth.Resp();
        failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        answer(failed);
        // Error codes without a name of their own are reported as UNKNOW_ERROR followed by the
        // number.
        assertEquals("UNKNOW_ERROR " + BaseResp.ErrCode.ERR_SENT_FAILED, lastCall("onLogin").get("rs"));
    }

    /** WeChat opens the entry activity, and the SDK hands it the answer. */
    private WXEntryActivity answer(BaseResp resp) throws Exception {
        // Each answer opens a new entry activity; open registers it, so closeAll destroys it after
        // the test.
        WXEntryActivity entry = (WXEntryActivity) open(new Intent(app(), WXEntryActivity.class)).get();
        entry.onResp(resp);
        return entry;
    }
}
