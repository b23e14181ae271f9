/*
 * Drives InterstitialAdsProxy end to end under Robolectric. Each test instance takes an activity
 * from UnityHost, passes it to AdsHost.startWith, and registers an AdsHost.Listener with the proxy
 * before any load. isReady is read through UnityHost.fromUnityThread at each use. One test checks
 * the full show sequence, the back end's notifications and the reload that follows; the other
 * checks two placements that cannot show.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.weldedor.android.xmediator.unityproxy.AdsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialAdsProxyTest {
    private val activity = UnityHost.activity().also { AdsHost.startWith(it) }
    private val listener = AdsHost.Listener().also { InterstitialAdsProxy.addListener(it) }

    private fun loadAndAwaitReady(placementId: String) {
        InterstitialAdsProxy.load(placementId)
        AdsHost.await { UnityHost.fromUnityThread { InterstitialAdsProxy.isReady(placementId) } }
    }

    @Test
    fun interstitialAds() {
        loadAndAwaitReady("interstitial-main")
        InterstitialAdsProxy.show("interstitial-main", activity)
        listener.await("dismissed interstitial-main")
        // Load events are dropped because the first load's event, and possibly the reload that
        // follows the dismiss, are in the list by now. The remaining events must match exactly and
        // in this order.
        assertEquals(listOf("showed", "impression", "clicked", "dismissed").map { "$it interstitial-main" }, listener.events.filterNot { it.startsWith("loaded") })
        AdsHost.awaitNotifications("interstitial-main", "matched_request", "impression", "click", "closed")
        // The new API reloads after a dismiss.
        listener.await("loaded interstitial-main", after = "dismissed interstitial-main")
        // Asked with no placement id, isReady must be true once the reload has arrived.
        assertTrue(UnityHost.fromUnityThread { InterstitialAdsProxy.isReady() })
    }

    @Test
    fun noFillPlacementFailsToShow() {
        InterstitialAdsProxy.load("nofill-main")
        AdsHost.awaitNotifications("nofill-main", "unmatched_request")
        assertFalse(UnityHost.fromUnityThread { InterstitialAdsProxy.isReady("nofill-main") })
        InterstitialAdsProxy.show("nofill-main", activity)
        InterstitialAdsProxy.show("never-loaded", activity)
        listener.await("failedToShow never-loaded NotRequested", after = "failedToShow nofill-main Loading")
    }
}
