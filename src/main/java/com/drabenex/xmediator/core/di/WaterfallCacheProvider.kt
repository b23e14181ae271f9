/*
 * Creates the waterfall cache on the separate waterfall DataStore file and hands it the prebid
 * partners repository from DIComponent, with a new instance per call.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreWaterfallCache

internal object WaterfallCacheProvider : () -> WaterfallCache? {

    override fun invoke(): WaterfallCache {
        return DataStoreWaterfallCache(
            DIComponent.application.waterfallDataStore,
            DIComponent.prebidPartnersRepository
        )
    }
}
