/*
 * Builds BannerWrappers that share one BannerEventNotifier. Each SDK banner is created with the
 * activity, test and verbose values DIComponent holds at the moment create is called, so create
 * belongs after XMediatorAds.startWith.
 */
package com.weldedor.android.xmediator.core.banner

import com.drabenex.xmediator.core.api.Banner
import com.weldedor.android.xmediator.core.di.DIComponent

class BannerWrapperFactory(
    private val eventNotifier: BannerEventNotifier
) {
    fun create(
        placementId: String,
        size: Banner.Size
    ): BannerWrapper =
        BannerWrapper(
            eventNotifier = eventNotifier,
            placementId = placementId,
            banner = Banner.create(
                activity = DIComponent.activityProvider.provide(),
                placementId = placementId,
                size = size,
                test = DIComponent.test,
                verbose = DIComponent.verbose
            )
        )
}
