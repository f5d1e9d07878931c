/*
 * Stand-in for the ad SDK's rewarded video listener (no registry here serves that SDK; an ad
 * service is not rebuilt). Only the callbacks the app implements.
 */
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward();

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
