// Stand-in for the Pangle SDK reward (com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem).
package com.bytedance.sdk.openadsdk.api.reward;

/**
 * Unlike Pangle's reward item, this one has no getRewardAmount or getRewardName.
 */
public final class PAGRewardItem {
    private final int rewardAmount;
    private final String rewardName;

    public PAGRewardItem(int rewardAmount, String rewardName) {
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
    }

    @Override
    public String toString() {
        return rewardAmount + " " + rewardName;
    }
}
