/*
 * Fans banner events out to every registered listener. It implements BannerAds.Listener itself, so
 * BannerWrapper can report into it. Adding, removing and each event dispatch are all launched as
 * coroutines on mainContext, so the listener set is only touched there. With the default Main
 * dispatcher, these blocks run in the order they were posted.
 */
package com.weldedor.android.xmediator.core.banner

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.core.api.BannerAds

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BannerEventNotifier(
    private val mainContext: CoroutineContext = Dispatchers.Main
) : BannerAds.Listener {

    /**
     * Because this is a set, adding the same listener twice keeps one entry, and that listener
     * gets each event once.
     */
    internal val listeners: MutableSet<BannerAds.Listener> = mutableSetOf()

    /**
     * Registration is deferred. An event posted after this call still reaches the new listener,
     * because both blocks queue on the same context.
     */
    fun addListener(listener: BannerAds.Listener) {
        runOnMainThread {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: BannerAds.Listener) {
        runOnMainThread {
            listeners.remove(listener)
        }
    }

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnMainThread {
            listeners.forEach {
                it.onLoaded(placementId, loadResult)
            }
        }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnMainThread {
            listeners.forEach {
                it.onImpression(placementId, impressionData)
            }
        }
    }

    override fun onClicked(placementId: String) {
        runOnMainThread {
            listeners.forEach {
                it.onClicked(placementId)
            }
        }
    }

    /**
     * Each call creates a new scope that nothing keeps a reference to, so this class never cancels
     * the block. With Dispatchers.Main the block is queued even when the caller is already on the
     * main thread.
     */
    private fun runOnMainThread(runnable: () -> Unit) {
        CoroutineScope(mainContext).launch {
            runnable()
        }
    }

}
