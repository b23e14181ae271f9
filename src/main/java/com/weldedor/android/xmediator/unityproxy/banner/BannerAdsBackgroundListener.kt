/*
 * Receives banner events and re-posts each one to the supplied executor. Load results and
 * impression data are converted to DTOs inside the posted block, so both the conversion and the
 * UnityBannerAdsListener call run on the executor's thread instead of the caller's.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.core.api.BannerAds

import java.util.concurrent.Executor

/**
 * Each event becomes its own task, so whether events arrive in order depends on the executor
 * passed in.
 */
internal class BannerAdsBackgroundListener(
    private val bannerAdsListener: UnityBannerAdsListener,
    private val backgroundThreadExecutor: Executor
) : BannerAds.Listener {

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnBackgroundThread {
            bannerAdsListener.onLoaded(placementId, LoadResultDto.from(loadResult))
        }
    }

    override fun onClicked(placementId: String) {
        runOnBackgroundThread {
            bannerAdsListener.onClicked(placementId)
        }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnBackgroundThread {
            // The conversion happens inside the task, so its cost stays off the thread that
            // reported the impression.
            val impressionDataDto = ImpressionDataDto.from(impressionData)
            bannerAdsListener.onImpression(placementId, impressionDataDto)
        }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute(block)
    }
}
