package com.weldedor.android.xmediator.unityproxy

import android.app.Activity
import android.os.Looper
import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.weldedor.android.xmediator.unityproxy.banner.UnityBannerAdsListener
import com.weldedor.android.xmediator.unityproxy.fullscreen.UnityRewardedAdsListener
import java.time.Duration
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/** Unity's side for the new API's ad proxies: startWith once per process, the main looper's clock kept going, the back end's notifications. */
object AdsHost {
    private var started = false

    fun startWith(activity: Activity) {
        if (started) return
        val callbacks = UnityHost.Callbacks()
        UnityHost.backend
        XMediatorAdsProxy.startWith(activity, UnityHost.UNITY_VERSION, "demo-app-key", UnityHost.settings, callbacks)
        check(UnityHost.await { callbacks.init.peek() }.result == 0)
        started = true
    }

    /** As UnityHost.await, but the main looper's clock moves on as real time does, so delayed posts (viewability, retries) run. */
    fun await(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not done within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The events the back end received for [placementId]. */
    fun notifications(placementId: String): List<String> = UnityHost.backend.notifications()
        .filter { it.getAsJsonObject("payload").get("placement_id")?.asString == placementId }
        .map { it.get("event").asString }

    fun awaitNotifications(placementId: String, vararg events: String) = await { notifications(placementId).containsAll(events.toList()) }

    /** Records each callback as "name placementId [error]", whatever thread it arrives on. */
    class Listener : UnityRewardedAdsListener, UnityBannerAdsListener {
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /** Waits for [event], after [after] when given. */
        fun await(event: String, after: String? = null) = await {
            synchronized(events) {
                val from = after?.let { events.indexOf(it) + 1 } ?: 0
                (after == null || from > 0) && event in events.drop(from)
            }
        }

        override fun onLoaded(placementId: String, loadResult: LoadResultDto) { events += "loaded $placementId" }
        override fun onFailedToShow(placementId: String, showError: ErrorDto) { events += "failedToShow $placementId ${showError.type}" }
        override fun onShowed(placementId: String) { events += "showed $placementId" }
        override fun onImpression(placementId: String, impressionData: ImpressionDataDto) { events += "impression $placementId" }
        override fun onClicked(placementId: String) { events += "clicked $placementId" }
        override fun onDismissed(placementId: String) { events += "dismissed $placementId" }
        override fun onEarnedReward(placementId: String) { events += "reward $placementId" }
    }
}
