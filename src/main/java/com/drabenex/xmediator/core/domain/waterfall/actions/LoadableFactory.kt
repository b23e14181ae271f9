/*
 * Declares the one step of an instance load that differs by ad type: turning a network wrapper and
 * an instance configuration into a Loadable or an AdapterLoadError.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import java.lang.ref.WeakReference

/**
 * Builds, through an initialized network, the adapter of the ad type a waterfall loads.
 */
internal interface LoadableFactory {
    /**
     * Suspends, so an implementation may wait on the network wrapper; the activity is held weakly,
     * so a pending creation does not keep it alive.
     */
    suspend fun create(
        networkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, Loadable>
}
