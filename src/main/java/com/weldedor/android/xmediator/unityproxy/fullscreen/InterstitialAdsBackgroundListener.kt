/*
 * Forwards interstitial ad events from the mediation SDK to a Unity-side listener, and posts each
 * callback onto the supplied executor instead of running it on the thread the SDK calls from.
 * Every override has the same shape: it wraps the Unity call in a lambda and hands it to
 * runOnBackgroundThread. Because ShowError, LoadResult and ImpressionData are converted to DTOs
 * inside that lambda, the conversion also runs on the executor's thread.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.InterstitialAds
import java.util.concurrent.Executor

internal class InterstitialAdsBackgroundListener(
    private val interstitialListener: UnityFullScreenListener,
    private val backgroundThreadExecutor: Executor
) : InterstitialAds.Listener {
    override fun onFailedToShow(placementId: String, showError: ShowError) =
        runOnBackgroundThread { interstitialListener.onFailedToShow(placementId, showError.toErrorDto()) }

    override fun onDismissed(placementId: String) =
        runOnBackgroundThread { interstitialListener.onDismissed(placementId) }

    override fun onLoaded(placementId: String, loadResult: LoadResult) =
        runOnBackgroundThread { interstitialListener.onLoaded(placementId, LoadResultDto.from(loadResult)) }

    override fun onShowed(placementId: String) =
        runOnBackgroundThread { interstitialListener.onShowed(placementId) }

    override fun onClicked(placementId: String) =
        runOnBackgroundThread { interstitialListener.onClicked(placementId) }

    override fun onImpression(placementId: String, impressionData: ImpressionData) =
        runOnBackgroundThread { interstitialListener.onImpression(placementId, ImpressionDataDto.from(impressionData)) }

    /**
     * Returns whatever execute returns (Unit), which lets each override be an expression body. The
     * SDK callback returns as soon as the task is queued and does not wait for the Unity listener
     * to run.
     */
    private fun runOnBackgroundThread(block: () -> Unit) =
        backgroundThreadExecutor.execute(block)
}
