/*
 * Creates banner adapters of one fixed size through the network wrapper, passing the instance
 * params, the application and the activity reference. An error from the wrapper passes through
 * unchanged, while a created adapter is wrapped in a BannerAdapterWrapper before it is returned as
 * the loadable.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.states.BannerAdapterWrapper
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import java.lang.ref.WeakReference

/**
 * Banner adapters are wrapped so show events fired before the banner attaches its listener are
 * not lost.
 */
internal class BannerLoadableFactory(
    private val bannerSize: Banner.Size,
) : LoadableFactory {
    /**
     * The size is fixed for each factory, so every loader built from the same AdapterLoaderFactory
     * loads banners of that one size.
     */
    override suspend fun create(
        networkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, Loadable> =
        when (val result = networkWrapper.createBannerAdapter(bannerSize, config.params, application, activityWeakReference)) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(BannerAdapterWrapper(result.value))
        }
}
