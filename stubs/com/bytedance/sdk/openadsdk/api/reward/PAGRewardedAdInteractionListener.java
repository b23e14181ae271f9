// Stand-in for the Pangle SDK rewarded interaction callback (com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener).
package com.bytedance.sdk.openadsdk.api.reward;

public interface PAGRewardedAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();

    void onUserEarnedReward(PAGRewardItem rewardItem);

    void onUserEarnedRewardFail(int code, String message);
}
