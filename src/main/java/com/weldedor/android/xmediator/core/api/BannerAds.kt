/*
 * Entry point for banner placements. create asks the factory for a wrapper, starts its first load
 * and stores it under the placement id, and load and getView look the wrapper up in that map
 * afterwards. Because of this, create must run before load or getView for a placement, or they
 * only log a warning. Adding and removing listeners is passed straight to the shared event
 * notifier.
 */
package com.weldedor.android.xmediator.core.api

import android.view.View
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.banner.BannerEventNotifier
import com.weldedor.android.xmediator.core.banner.BannerWrapper
import com.weldedor.android.xmediator.core.banner.BannerWrapperFactory
import java.util.concurrent.ConcurrentHashMap

class BannerAds(
    private val eventNotifier: BannerEventNotifier,
    private val bannerWrapperFactory: BannerWrapperFactory
) {
    /**
     * Maps each placement id to its wrapper. Entries are added only by create and are never
     * removed here, so a placement keeps its first wrapper and size.
     */
    private val ads: MutableMap<String, BannerWrapper> = ConcurrentHashMap()

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(category = Category.bannerAds) { addListenerLog(listener) }
        eventNotifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(category = Category.bannerAds) { removeListenerLog(listener) }
        eventNotifier.removeListener(listener)
    }

    fun create(placementId: String, size: Banner.Size) {
        XMediatorLogger.info(category = Category.bannerAds) { createLog(placementId, size) }
        // A second create for a placement that is already in the map logs a warning and keeps the
        // existing wrapper, without loading it again.
        if (placementIsCreated(placementId)) {
            XMediatorLogger.warning(category = Category.bannerAds) {
                createWarning(placementId)
            }
            return
        }

        val bannerWrapper = bannerWrapperFactory.create(placementId, size)

        // The wrapper is loaded before it goes into the map, so a getView call made during this
        // step still finds no entry.
        bannerWrapper.load()

        ads[placementId] = bannerWrapper
    }

    fun load(placementId: String) {
        // Reloading an existing banner is only allowed when the toggle is on
        if (XMediatorToggles.isAllowBannerReloadingEnabled) {
            XMediatorLogger.info(category = Category.bannerAds) { loadLog(placementId) }

            // When the toggle is off, this method does nothing at all, not even logging.
            val bannerWrapper = ads[placementId]
            if (bannerWrapper == null) {
                XMediatorLogger.warning(category = Category.bannerAds) { loadWarning(placementId) }
                return
            }

            bannerWrapper.load()
        }
    }

    fun getView(placementId: String): View? {
        XMediatorLogger.debug(category = Category.bannerAds) { getViewLog(placementId) }

        val bannerWrapper = ads[placementId]
        if (bannerWrapper == null) {
            XMediatorLogger.warning(category = Category.bannerAds) { getViewWarning(placementId) }
        }

        // Returns null for an unknown placement. It is otherwise whatever view the wrapper
        // currently holds.
        return bannerWrapper?.getView()
    }

    private fun placementIsCreated(placementId: String) = ads[placementId] != null

    interface Listener {
        /**
         * onLoaded and onClicked have empty defaults, so implementers only have to supply
         * onImpression.
         */
        fun onLoaded(placementId: String, loadResult: LoadResult) {}

        fun onClicked(placementId: String) {}

        fun onImpression(placementId: String, impressionData: ImpressionData)
    }
}
