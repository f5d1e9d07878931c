/*
 * Starts loading a rewarded video ad for a named placement, maps the placement key to an ad
 * position id, and reports each step through logs, RxBus and analytics events. The listener keeps
 * a rewarded flag. onReward sets it, and onADClose reads it, so the AD_REWARD message says whether
 * the reward was earned. Errors post the same message with reward false. The returned ad object
 * has only been asked to load.
 */
package online.dorrenia.ngame.utils;

import android.app.Activity;
import android.util.Log;

import com.hwangjr.rxbus.RxBus;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import online.dorrenia.ngame.BusEvent;

public class AdUtils {

    private static final String LOG_TAG = "AdUtils";

    public static final String GDT_APPID = "YOUR_GDT_APP_ID";

    /**
     * Maps the placement keys that callers pass as pos to ad position ids; an unknown key gives
     * null here.
     */
    public static final Map<String, String> AD_POS = new HashMap<>();

    static {
        AD_POS.put("reborn", "YOUR_REBORN_POS_ID");
        AD_POS.put("shop", "YOUR_SHOP_POS_ID");
        AD_POS.put("lottery", "YOUR_LOTTERY_POS_ID");
        AD_POS.put("crane", "YOUR_CRANE_POS_ID");
        AD_POS.put("check_in", "YOUR_CHECK_IN_POS_ID");
        AD_POS.put("offline_reward", "YOUR_OFFLINE_REWARD_POS_ID");

    }

    public static RewardVideoAD initRewardVideo(final Activity activity, final String pos, final String videoEvent){
        Log.e(LOG_TAG, AD_POS.get(pos));
        RewardVideoAD AD = new RewardVideoAD(activity, AdUtils.GDT_APPID, AD_POS.get(pos), new RewardVideoADListener() {
            // Each call builds a new listener, so each ad object has its own flag, starting false.
            private boolean rewarded = false;

            @Override
            public void onADLoad() {
                Log.e(LOG_TAG, "onADLoad");
                // Posts AD_LOAD with 1 once loading succeeds.
                RxBus.get().post(BusEvent.AD_LOAD, 1);
            }

            @Override
            public void onVideoCached() {
                Log.e(LOG_TAG, "onVideoCached");

            }

            @Override
            public void onADShow() {
                Log.e(LOG_TAG, "onADShow");
            }

            @Override
            public void onADExpose() {
                // Records the exposure against the placement key, not the position id.
                MobclickAgent.onEvent(activity, "ad_video_show", pos);
                Log.e(LOG_TAG, "onADExpose");
            }

            @Override
            public void onReward() {
                //不要再这里做复活处理，等到广告播放完毕才能复活
                Log.e(LOG_TAG, "onReward");
                // Only sets the flag; the result is sent when the ad closes.
                rewarded = true;

            }

            @Override
            public void onADClick() {
                Log.e(LOG_TAG, "onADClick");
            }

            @Override
            public void onVideoComplete() {
                Log.e(LOG_TAG, "onVideoComplete");
            }

            @Override
            public void onADClose() {
                Log.e(LOG_TAG, "onADClose");

                Map<String, Object> req = new HashMap<>();
                //看完广告拿到奖励才算成功，中途关闭不给奖励
                req.put("reward", rewarded);
                req.put("event", videoEvent);
                // An AD_REWARD subscriber tells ads apart by the videoEvent string the caller
                // passed in, e.g. one post for a reborn ad closed midway carries reward false.
                RxBus.get().post(BusEvent.AD_REWARD, req);
                // Calls CommonUtils.fullWindow on the activity again after the ad's screen closes.
                CommonUtils.fullWindow(activity);
            }

            @Override
            public void onError(AdError error) {
                Log.e(LOG_TAG, "onError, code: " + error.getErrorCode() + ", msg: " + error.getErrorMsg());
                Map<String, Object> req = new HashMap<>();
                // Errors always report no reward, so a subscriber gets one AD_REWARD message per
                // failed ad, just as it does for a closed one.
                req.put("reward", false);
                req.put("event", videoEvent);
                RxBus.get().post(BusEvent.AD_REWARD, req);
            }
        });
        AD.loadAD();
        // Logged as soon as loading starts, before any result is known.
        MobclickAgent.onEvent(activity, "ad_video_req", pos);
        return AD;
    }
}
