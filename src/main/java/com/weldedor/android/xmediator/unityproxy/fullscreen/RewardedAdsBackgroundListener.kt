/*
 * Forwards rewarded ad events from the mediation SDK to a Unity-side listener, and posts each
 * callback onto the given executor instead of running it on the SDK's calling thread. Each
 * override wraps the Unity call in a lambda for runOnBackgroundThread. SDK entities are mapped to
 * DTOs inside that lambda, so the conversion also happens on the executor's thread.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.RewardedAds
import java.util.concurrent.Executor

internal class RewardedAdsBackgroundListener(
    private val rewardedListener: UnityRewardedAdsListener,
    private val backgroundThreadExecutor: Executor
) : RewardedAds.Listener {
    override fun onClicked(placementId: String) =
        runOnBackgroundThread { rewardedListener.onClicked(placementId) }

    override fun onShowed(placementId: String) =
        runOnBackgroundThread { rewardedListener.onShowed(placementId) }

    override fun onImpression(placementId: String, impressionData: ImpressionData) =
        runOnBackgroundThread { rewardedListener.onImpression(placementId, ImpressionDataDto.from(impressionData)) }

    /**
     * Only the placement id is passed on, so no reward amount or type reaches the Unity listener.
     */
    override fun onEarnedReward(placementId: String) =
        runOnBackgroundThread { rewardedListener.onEarnedReward(placementId) }

    override fun onLoaded(placementId: String, loadResult: LoadResult) =
        runOnBackgroundThread { rewardedListener.onLoaded(placementId, LoadResultDto.from(loadResult)) }

    override fun onFailedToShow(placementId: String, showError: ShowError) =
        runOnBackgroundThread { rewardedListener.onFailedToShow(placementId, showError.toErrorDto()) }

    override fun onDismissed(placementId: String) =
        runOnBackgroundThread { rewardedListener.onDismissed(placementId) }

    /**
     * The SDK callback returns as soon as the task is handed to the executor, without waiting for
     * the Unity listener to run.
     */
    private fun runOnBackgroundThread(block: () -> Unit) =
        backgroundThreadExecutor.execute(block)
}
