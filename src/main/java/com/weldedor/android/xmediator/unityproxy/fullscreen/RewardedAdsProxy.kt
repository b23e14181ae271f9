/*
 * Forwards Unity's rewarded-ad calls to XMediatorAds.Rewarded on the main thread. load, show and
 * addListener are posted and return at once, so their outcome reaches Unity only through listener
 * callbacks. Each isReady blocks the calling thread until the main thread answers. Listeners are
 * registered wrapped with the background executor.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

/**
 * Entry points called from Unity for rewarded ads, as InterstitialAdsProxy is for interstitials.
 */
object RewardedAdsProxy {
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private val mainThreadExecutor: Executor = MainThreadExecutor
    private val mainContext: CoroutineContext = Dispatchers.Main

    @JvmStatic
    fun addListener(listener: UnityRewardedAdsListener) =
        runAsyncOnMainThread { XMediatorAds.Rewarded.addListener(RewardedAdsBackgroundListener(listener, backgroundThreadExecutor)) }

    @JvmStatic
    fun load(placementId: String) =
        runAsyncOnMainThread { XMediatorAds.Rewarded.load(placementId) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun isReady(placementId: String): Boolean =
        runBlockingMainThread { XMediatorAds.Rewarded.isReady(placementId) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun isReady(): Boolean =
        runBlockingMainThread { XMediatorAds.Rewarded.isReady() }

    @JvmStatic
    fun show(placementId: String, activity: Activity) =
        runAsyncOnMainThread { XMediatorAds.Rewarded.show(placementId, activity) }

    @JvmStatic
    fun show(activity: Activity) =
        runAsyncOnMainThread { XMediatorAds.Rewarded.show(activity) }

    /**
     * A posted block's exceptions are thrown on the main thread, never back to the Unity caller.
     */
    private fun runAsyncOnMainThread(block: () -> Unit) =
        mainThreadExecutor.execute(block)

    /**
     * runBlocking with Dispatchers.Main runs block on the main thread while the caller waits.
     * Interrupting the waiting thread ends in the declared InterruptedException.
     */
    @Throws(InterruptedException::class)
    private fun runBlockingMainThread(block: () -> Boolean): Boolean =
        runBlocking(mainContext) { block() }
}
