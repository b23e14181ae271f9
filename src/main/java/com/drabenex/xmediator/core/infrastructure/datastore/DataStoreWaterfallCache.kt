/*
 * Keeps one JSON-encoded waterfall response per placement in preferences, keyed by "waterfall_"
 * plus the placement id. save overwrites that placement's entry. get decodes it and drops
 * instances whose name is among the partner names from PrebidPartnersRepository, in both the main
 * and fast-impression lists. clean empties the store.
 */
package com.drabenex.xmediator.core.infrastructure.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import com.google.gson.Gson
import kotlinx.coroutines.flow.first

/**
 * The last waterfall answered per placement, in the waterfall data store. A cached waterfall is
 * served without the instances of bidding partners, whose prices belonged to their own auction.
 */
internal class DataStoreWaterfallCache(
    private val dataStore: DataStore<Preferences>,
    private val prebidPartnersRepository: PrebidPartnersRepository,
    private val gson: Gson = Gson(),
) : WaterfallCache {

    override suspend fun save(placementId: String, waterfall: WaterfallResponseDTO) {
        dataStore.edit { it[key(placementId)] = gson.toJson(waterfall) }
    }

    override suspend fun get(placementId: String): WaterfallResponseDTO? {
        // A missing entry, or one Gson cannot parse, returns null. The entry stays on disk until
        // the next save for that placement or a clean.
        val cached = dataStore.data.first()[key(placementId)]
            ?.let { runCatching { gson.fromJson(it, WaterfallResponseDTO::class.java) }.getOrNull() }
            ?: return null
        // Names are compared exactly against a set of the partner list. A null
        // fastImpressionInstances stays null instead of becoming an empty list.
        val bidders = prebidPartnersRepository.get().toSet()
        return cached.copy(
            instances = cached.instances.filterNot { it.name in bidders },
            fastImpressionInstances = cached.fastImpressionInstances?.filterNot { it.name in bidders },
        )
    }

    override suspend fun clean() {
        // This clears every key in the preferences store, not only the waterfall_ ones.
        dataStore.edit { it.clear() }
    }

    private fun key(placementId: String) = stringPreferencesKey("waterfall_$placementId")
}
