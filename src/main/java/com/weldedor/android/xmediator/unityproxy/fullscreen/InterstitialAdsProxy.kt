/*
 * Exposes the XMediatorAds interstitial API as static JVM methods for Unity to call, and runs
 * every SDK call on the main thread. Commands such as addListener, load and show are queued
 * through the main-thread executor and return at once, so their outcomes reach Unity only through
 * a registered listener. The isReady queries instead block the caller until the main dispatcher
 * has produced the answer.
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

object InterstitialAdsProxy {
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private val mainThreadExecutor: Executor = MainThreadExecutor
    private val mainContext: CoroutineContext = Dispatchers.Main

    /**
     * Each call creates a new InterstitialAdsBackgroundListener, so passing the same Unity
     * listener twice registers two separate wrappers.
     */
    @JvmStatic
    fun addListener(listener: UnityFullScreenListener) =
        runAsyncOnMainThread { XMediatorAds.Interstitial.addListener(InterstitialAdsBackgroundListener(listener, backgroundThreadExecutor)) }

    @JvmStatic
    fun load(placementId: String) =
        runAsyncOnMainThread { XMediatorAds.Interstitial.load(placementId) }

    /**
     * If the waiting thread is interrupted, runBlocking cancels the block and throws
     * InterruptedException, which the annotation declares for Java callers.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun isReady(placementId: String): Boolean =
        runBlockingMainThread { XMediatorAds.Interstitial.isReady(placementId) }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun isReady(): Boolean =
        runBlockingMainThread { XMediatorAds.Interstitial.isReady() }

    @JvmStatic
    fun show(placementId: String, activity: Activity) =
        runAsyncOnMainThread { XMediatorAds.Interstitial.show(placementId, activity) }

    @JvmStatic
    fun show(activity: Activity) =
        runAsyncOnMainThread { XMediatorAds.Interstitial.show(activity) }

    /**
     * Fire-and-forget: nothing from the block is returned or reported to the caller.
     */
    private fun runAsyncOnMainThread(block: () -> Unit) =
        mainThreadExecutor.execute(block)

    // Blocks the calling thread until the block has run on the main dispatcher.
    @Throws(InterruptedException::class)
    private fun runBlockingMainThread(block: () -> Boolean): Boolean =
        runBlocking(mainContext) { block() }
}
