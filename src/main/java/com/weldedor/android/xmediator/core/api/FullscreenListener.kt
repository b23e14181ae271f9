package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * Callbacks shared by interstitial and rewarded ads, each tagged with the placement id. All are
 * optional.
 */
interface FullscreenListener {
    fun onLoaded(placementId: String, loadResult: LoadResult) {}

    fun onFailedToShow(placementId: String, showError: ShowError) {}

    fun onShowed(placementId: String) {}

    fun onImpression(placementId: String, impressionData: ImpressionData) {}

    fun onClicked(placementId: String) {}

    fun onDismissed(placementId: String) {}
}
