// Stand-in for the Pangle SDK interstitial request (com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest).
package com.bytedance.sdk.openadsdk.api.interstitial;

public final class PAGInterstitialRequest {
}
