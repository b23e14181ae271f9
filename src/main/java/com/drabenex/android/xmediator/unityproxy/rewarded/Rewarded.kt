/*
 * Wraps a core rewarded ad so a Unity bridge can drive it across threads. Each call to create,
 * load, show and destroy is posted to the main-thread executor, and isReady blocks the caller
 * until the main coroutine context has read readiness. Core callbacks come back through an inner
 * listener that converts them to DTOs and posts each one to the background executor before
 * reaching the Unity listener. The task posted by create assigns the core instance that every
 * later call reads, so that task must run before any other call touches it.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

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

class Rewarded(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor,
    private val mainContext: CoroutineContext = Dispatchers.Main,
) {

    /**
     * Assigned only inside the task that create posts, so reading it before that task has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var rewarded: com.drabenex.xmediator.core.api.Rewarded

    // Forwards ad callbacks to the Unity listener on the background executor.
    private inner class BackgroundRewardedListener(private val rewardedListener: UnityRewardedListener) :
        com.drabenex.xmediator.core.api.Rewarded.Listener {

        override fun onPrebiddingFinished(result: PrebiddingResults) {
            // Each prebid result becomes a DTO, and the listener receives them as an array rather
            // than a list.
            runOnBackgroundThread { rewardedListener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }.toTypedArray()) }
        }

        override fun onLoaded(loadResult: LoadResult) {
            runOnBackgroundThread { rewardedListener.onLoaded(LoadResultDto.from(loadResult)) }
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            // A missing load result stays null instead of being turned into a DTO.
            runOnBackgroundThread { rewardedListener.onFailedToLoad(loadError.toErrorDto(), loadResult?.let { LoadResultDto.from(it) }) }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread { rewardedListener.onFailedToShow(showError.toErrorDto()) }
        }

        override fun onShowed() {
            runOnBackgroundThread { rewardedListener.onShowed() }
        }

        override fun onImpression(impressionData: ImpressionData) {
            runOnBackgroundThread { rewardedListener.onImpression(ImpressionDataDto.from(impressionData)) }
        }

        override fun onClicked() {
            runOnBackgroundThread { rewardedListener.onClicked() }
        }

        override fun onDismissed() {
            runOnBackgroundThread { rewardedListener.onDismissed() }
        }

        override fun onEarnedReward() {
            runOnBackgroundThread { rewardedListener.onEarnedReward() }
        }
    }

    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        rewardedListener: UnityRewardedListener,
    ) = runOnUiThread {
        // The listener is attached inside apply, so the stored instance already forwards callbacks
        // from its first use.
        rewarded = com.drabenex.xmediator.core.api.Rewarded.create(activity, placementId, test, verbose).apply {
            listener = BackgroundRewardedListener(rewardedListener)
        }
    }

    fun load(customProperties: CustomPropertiesDto?) =
        runOnUiThread {
            // Null custom properties load with empty ones.
            rewarded.load(customProperties?.toCustomProperties() ?: CustomProperties())
        }

    /**
     * Unlike the other calls, readiness must be returned to the caller, so this call cannot be
     * fire-and-forget; it waits on the main context instead.
     */
    fun isReady() = runBlockingMainThread {
        rewarded.isReady
    }

    fun show(activity: Activity) = runOnUiThread {
        rewarded.show(activity)
    }

    fun destroy() = runOnUiThread {
        rewarded.destroy()
    }

    private fun runOnUiThread(block: () -> Unit) {
        // execute only queues the block, so create, load, show and destroy return before their
        // work has run.
        mainThreadExecutor.execute(block)
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        // Keeps listener callbacks off the thread that raised them; their order depends on how the
        // background executor runs tasks.
        backgroundThreadExecutor.execute(block)
    }

    // Blocks the calling thread until the block has run on the main context.
    private fun runBlockingMainThread(block: () -> Boolean): Boolean {
        return runBlocking(mainContext) {
            block()
        }
    }
}
