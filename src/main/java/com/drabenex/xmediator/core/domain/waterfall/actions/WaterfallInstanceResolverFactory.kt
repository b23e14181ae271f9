/*
 * Builds a WaterfallInstanceResolverV2 from the loader factory, time provider and uuid given to
 * this factory.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.core.TimeProvider

class WaterfallInstanceResolverFactory(
    private val adapterLoaderFactory: AdapterLoaderFactory,
    private val timeMeasurementTimeProvider: TimeProvider,
    private val uuid: String,
) {
    /**
     * Each call constructs a new resolver, but all share this factory's dependencies.
     */
    fun createInstanceResolver(): WaterfallInstanceResolver {
        return WaterfallInstanceResolverV2(
            timeMeasurementTimeProvider,
            uuid,
            adapterLoaderFactory,
        )
    }
}
