/*
 * Holds what one ad instance needs to load adapters and hands out a new AdapterLoader on each
 * call. All loaders share the same uuid, application, activity reference, dispatchers and network
 * wrapper provider. The loadable factory is chosen by ad type on every call, and the time provider
 * defaults to the DI component's time measurement provider.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.lang.ref.WeakReference

/**
 * Builds a fresh AdapterLoader per instance load, with the loadable factory of the ad type.
 */
class AdapterLoaderFactory internal constructor(
    private val uuid: String,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val adType: AdType,
    private val bannerSize: Banner.Size?,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val timeProvider: TimeProvider = DIComponent.timeMeasurementTimeProvider,
) {
    internal fun createAdapterLoader() = AdapterLoader(
        uuid = uuid,
        cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
        dispatchers = coroutineDispatchers,
        application = application,
        activityWeakReference = activityWeakReference,
        loadableFactory = when (adType) {
            // Banners need a size: a null bannerSize throws IllegalStateException here, when a
            // loader is created, not when this factory is constructed.
            AdType.BANNER -> BannerLoadableFactory(checkNotNull(bannerSize) { "Banner size should not be null" })
            AdType.INTERSTITIAL -> InterstitialLoadableFactory()
            AdType.REWARDED -> RewardedLoadableFactory()
        },
        timeProvider = timeProvider,
    )
}
