/*
 * Fans out fullscreen ad events to a set of registered listeners by posting each registration
 * change and each dispatch as a task on one executor. Because add, remove and every notification
 * go through that same executor, with the default main-thread executor they all reach the set on
 * the main thread.
 */
package com.weldedor.android.xmediator.core.fullscreen

import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.FullscreenListener
import com.weldedor.android.xmediator.core.api.RewardedAds
import java.util.concurrent.Executor

class FullscreenEventNotifier<T : FullscreenListener>(
    private val executor: Executor = MainThreadExecutor
) {
    /**
     * Created by mutableSetOf, so it iterates in insertion order, and adding a listener that is
     * already present keeps a single entry that is notified once per event.
     */
    internal val listeners: MutableSet<T> = mutableSetOf()

    /**
     * Registration is queued rather than applied at once. If the executor runs tasks in order, an
     * event posted before this call will not reach the new listener.
     */
    fun addListener(listener: T) {
        runOnMainThread { listeners.add(listener) }
    }

    fun removeListener(listener: T) {
        runOnMainThread { listeners.remove(listener) }
    }

    fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnMainThread { listeners.forEach { it.onLoaded(placementId, loadResult) } }
    }

    fun onFailedToShow(placementId: String, showError: ShowError) {
        runOnMainThread { listeners.forEach { it.onFailedToShow(placementId, showError) } }
    }

    fun onDismissed(placementId: String) {
        runOnMainThread { listeners.forEach { it.onDismissed(placementId) } }
    }

    /**
     * Passes the placement id taken from the impression data itself, so listeners get the same id
     * that the data carries.
     */
    fun onImpression(impressionData: ImpressionData) {
        runOnMainThread { listeners.forEach { it.onImpression(impressionData.placementId, impressionData) } }
    }

    fun onClicked(placementId: String) {
        runOnMainThread { listeners.forEach { it.onClicked(placementId) } }
    }

    fun onShowed(placementId: String) {
        runOnMainThread { listeners.forEach { it.onShowed(placementId) } }
    }

    // Runs the block on the notifier's executor (the main thread by default).
    internal fun runOnMainThread(runnable: () -> Unit) = executor.execute { runnable() }
}

/**
 * Is limited to notifiers of rewarded listeners, because the reward callback is called on that
 * listener type. It reuses runOnMainThread, so rewards arrive on the same executor as the other
 * events.
 */
fun FullscreenEventNotifier<RewardedAds.Listener>.onEarnedReward(placementId: String) {
    runOnMainThread { listeners.forEach { it.onEarnedReward(placementId) } }
}
