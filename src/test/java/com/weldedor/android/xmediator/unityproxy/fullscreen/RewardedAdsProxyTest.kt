/*
 * Drives RewardedAdsProxy end to end in the same way as the interstitial test: each test instance
 * starts AdsHost with a UnityHost activity and registers an event listener before loading. One
 * test shows a filled placement and checks its callbacks, the back-end notifications including the
 * reward, and the reload after dismiss. The other compares isReady for a no-fill placement, a
 * never-loaded placement and no placement at all.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.weldedor.android.xmediator.unityproxy.AdsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedAdsProxyTest {
    private val activity = UnityHost.activity().also { AdsHost.startWith(it) }
    private val listener = AdsHost.Listener().also { RewardedAdsProxy.addListener(it) }

    /**
     * A null id calls the no-argument isReady. Either way, the answer is read through
     * UnityHost.fromUnityThread.
     */
    private fun ready(placementId: String? = null) =
        UnityHost.fromUnityThread { if (placementId == null) RewardedAdsProxy.isReady() else RewardedAdsProxy.isReady(placementId) }

    @Test
    fun rewardedAds() {
        RewardedAdsProxy.load("rewarded-main")
        AdsHost.await { ready("rewarded-main") }
        RewardedAdsProxy.show(activity)
        listener.await("dismissed rewarded-main")
        // The reward skips the background executor, so it may come ahead of the callbacks queued there.
        assertTrue("reward rewarded-main" in listener.events)
        // With load and reward events removed, the remaining four must come in exactly this order.
        assertEquals(listOf("showed", "impression", "clicked", "dismissed").map { "$it rewarded-main" }, listener.events.filter { !it.startsWith("loaded") && !it.startsWith("reward") })
        AdsHost.awaitNotifications("rewarded-main", "matched_request", "impression", "click", "earned_reward", "closed")
        listener.await("loaded rewarded-main", after = "dismissed rewarded-main")
    }

    @Test
    fun isReadyWithAndWithoutPlacement() {
        RewardedAdsProxy.load("nofill-main")
        AdsHost.awaitNotifications("nofill-main", "unmatched_request")
        RewardedAdsProxy.load("rewarded-main")
        AdsHost.await { ready("rewarded-main") }
        // Worked case: nofill-main got an unmatched request and never-loaded was never requested,
        // so both give false. The no-argument check gives true because rewarded-main is ready.
        assertEquals(listOf(false, false, true), listOf(ready("nofill-main"), ready("never-loaded"), ready()))
    }
}
