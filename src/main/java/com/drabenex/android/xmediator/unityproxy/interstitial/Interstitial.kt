/*
 * Wraps one core SDK interstitial so that every call into it is posted to the main-thread
 * executor, and every SDK callback is converted to DTOs and passed to a Unity listener on the
 * background executor. The create method must be called first: it assigns the wrapped ad inside
 * its posted block, and load, isReady, show and destroy all read that property. Only isReady
 * returns a value. It blocks the caller on the main coroutine context until the ready flag has
 * been read. All other calls return as soon as their block has been queued.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

@Suppress("MemberVisibilityCanBePrivate")
class Interstitial(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor,
    private val mainContext: CoroutineContext = Dispatchers.Main
) {

    /**
     * Assigned only inside the block that create posts, so reading it before that block has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var interstitial: com.drabenex.xmediator.core.api.Interstitial

    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        interstitialListener: UnityInterstitialListener
    ) {
        // The SDK object and its listener are set in one posted block, so the listener is attached
        // as soon as the ad exists.
        runOnUiThread {
            interstitial = com.drabenex.xmediator.core.api.Interstitial.create(
                activity,
                placementId,
                test,
                verbose
            )
            interstitial.listener =
                BackgroundInterstitialListener(interstitialListener)
        }
    }

    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            // A null DTO falls back to an empty CustomProperties, so the core load always receives
            // a non-null value.
            interstitial.load(customProperties?.toCustomProperties() ?: CustomProperties())
        }
    }

    /**
     * Unlike the other calls, this waits for the main context to run the block and returns the
     * SDK's current ready flag.
     */
    fun isReady(): Boolean = runBlockingMainThread {
        interstitial.isReady
    }

    fun show(activity: Activity) {
        runOnUiThread {
            interstitial.show(activity)
        }
    }

    fun destroy() {
        runOnUiThread {
            interstitial.destroy()
        }
    }

    // Blocks the calling thread until the block has run on the main context.
    private fun runBlockingMainThread(block: () -> Boolean): Boolean {
        return runBlocking(mainContext) { block() }
    }

    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    // Forwards SDK callbacks to the Unity listener on the background executor.
    inner class BackgroundInterstitialListener(
        val interstitialListener: UnityInterstitialListener
    ) : com.drabenex.xmediator.core.api.Interstitial.Listener {

        override fun onPrebiddingFinished(result: PrebiddingResults) {
            // The conversion to DTOs runs inside the background block, so the SDK thread only
            // queues the work.
            runOnBackgroundThread {
                // Each prebid result is mapped to its DTO, and the list becomes an array before it
                // is handed over.
                interstitialListener.onPrebiddingFinished(result.results.map {
                    it.toPrebidResultDto()
                }
                    .toTypedArray())
            }
        }

        override fun onLoaded(loadResult: LoadResult) {
            runOnBackgroundThread {
                interstitialListener.onLoaded(LoadResultDto.from(loadResult))
            }
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            runOnBackgroundThread {
                interstitialListener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.let { LoadResultDto.from(it) }
                )
            }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread {
                interstitialListener.onFailedToShow(showError.toErrorDto())
            }
        }

        override fun onShowed() {
            runOnBackgroundThread {
                interstitialListener.onShowed()
            }
        }

        override fun onImpression(impressionData: ImpressionData) {
            runOnBackgroundThread {
                interstitialListener.onImpression(ImpressionDataDto.from(impressionData))
            }
        }

        override fun onClicked() {
            runOnBackgroundThread {
                interstitialListener.onClicked()
            }
        }

        override fun onDismissed() {
            runOnBackgroundThread {
                interstitialListener.onDismissed()
            }
        }
    }
}
