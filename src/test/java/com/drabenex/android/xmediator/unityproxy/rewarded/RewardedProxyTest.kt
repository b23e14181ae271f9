/*
 * Runs one rewarded ad through RewardedProxy from create to destroy. It checks that the callbacks
 * come in order, with onEarnedReward after the click and before dismissal, all on the
 * XMediator-Unity thread. It also waits for an earned_reward notification at the back end.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.backend
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.fromUnityThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedProxyTest {
    /**
     * A fresh activity and an initialized SDK for each test instance.
     */
    private val activity = UnityHost.activity().also { UnityHost.initialize(it) }

    @Test
    fun showEarnsTheReward() {
        val unity = UnityHost.Recorder()
        val id = RewardedProxy.create(activity, "rewarded-main", false, false, unity.listener<UnityRewardedListener>())
        RewardedProxy.load(id, null)
        await { unity.args("onLoaded") }
        // Asked from another thread, since isReady waits on the main looper.
        assertTrue(fromUnityThread { RewardedProxy.isReady(id) })
        RewardedProxy.show(id, activity)
        await { unity.args("onDismissed") }
        // onEarnedReward is the one callback the interstitial sequence lacks.
        assertEquals(listOf("onPrebiddingFinished", "onLoaded", "onShowed", "onImpression", "onClicked", "onEarnedReward", "onDismissed"), unity.names())
        assertEquals(setOf("XMediator-Unity"), unity.threads)
        await { backend.notifications().firstOrNull { it.get("event").asString == "earned_reward" } }
        RewardedProxy.destroy(id)
    }
}
