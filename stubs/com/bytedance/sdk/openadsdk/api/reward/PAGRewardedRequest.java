// Stand-in for the Pangle SDK rewarded request (com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest).
package com.bytedance.sdk.openadsdk.api.reward;

public final class PAGRewardedRequest {
}
