/*
 * Binds one SDK Banner to a placement id. It relays the banner's loaded, impression and clicked
 * callbacks to the shared BannerEventNotifier, tagging each with that id, because Banner.Listener
 * callbacks carry no id.
 */
package com.weldedor.android.xmediator.core.banner

import android.view.View

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult

class BannerWrapper(
    private val eventNotifier: BannerEventNotifier,
    private val placementId: String,
    private val banner: Banner
) {

    /**
     * The listener is set here, so it is in place before load() can be called. It replaces any
     * listener the banner already had.
     */
    init {
        banner.listener =
            object : Banner.Listener {
                override fun onLoaded(loadResult: LoadResult) {
                    eventNotifier.onLoaded(
                        placementId = placementId,
                        loadResult = loadResult
                    )
                }

                override fun onImpression(impressionData: ImpressionData) {
                    eventNotifier.onImpression(
                        placementId = placementId,
                        impressionData = impressionData
                    )
                }

                override fun onClicked() {
                    eventNotifier.onClicked(placementId = placementId)
                }

                override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
                }
            }
    }

    /**
     * This returns the same view the banner loads into, for the caller to add to its layout.
     */
    fun getView(): View {
        return banner.view
    }

    fun load() {
        banner.load()
    }
}
