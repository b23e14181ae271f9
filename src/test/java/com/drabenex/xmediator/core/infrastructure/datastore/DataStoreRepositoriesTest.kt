/*
 * Checks that two DataStore-backed stores keep their data across new instances over the same
 * application DataStore. The remote-config repository reads a saved map back as a typed DTO, and
 * each save replaces the whole map. The waterfall cache returns a saved waterfall without the
 * instances of known bidding partners, returns null for unknown placements and empties on clean.
 */
package com.drabenex.xmediator.core.infrastructure.datastore

import com.drabenex.xmediator.core.di.waterfallDataStore
import com.drabenex.xmediator.core.di.xMediatorDataStore
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreRepositoriesTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun remoteConfigIsReadBackTypedAndReplacedByTheNextSave() = runBlocking {
        // Numbers arrive from the init response's JSON as doubles.
        DataStoreRemoteConfigRepository(application.xMediatorDataStore)
            .save(mapOf("circuit_breaker" to mapOf("failure_threshold" to 5.0, "open_duration" to 1500.0)))

        // A new repository over the same store stands for a restart: it must see what the earlier
        // instance wrote.
        val restarted = DataStoreRemoteConfigRepository(application.xMediatorDataStore)
        assertTrue(restarted.hasKey("circuit_breaker"))
        assertEquals(CircuitBreakerConfigurationDTO(5, 1500), restarted.get("circuit_breaker", CircuitBreakerConfigurationDTO::class.java))

        // Saving a map without "circuit_breaker" removes that key, so a save replaces rather than
        // merges.
        restarted.save(mapOf("other" to true))
        assertFalse(DataStoreRemoteConfigRepository(application.xMediatorDataStore).hasKey("circuit_breaker"))
    }

    @Test
    fun cachedWaterfallLeavesOutTheBiddersUntilCleaned() = runBlocking {
        // Marks "PangleC2S" as a bidding partner, so the cache treats instance "b" as a bidder.
        val bidders = PrebidPartnersRepository().apply { save(listOf("PangleC2S")) }
        val waterfall = WaterfallResponseDTO(
            waterfallId = "w1",
            instances = listOf(WaterfallResponseDTO.Instance(id = "a", name = "Pangle"), WaterfallResponseDTO.Instance(id = "b", name = "PangleC2S")),
        )
        DataStoreWaterfallCache(application.waterfallDataStore, bidders).save("inter", waterfall)

        val cache = DataStoreWaterfallCache(application.waterfallDataStore, bidders)
        // A second cache over the same store returns the waterfall without instance "b", whose
        // name is in the bidder list.
        assertEquals(listOf("a"), cache.get("inter")!!.instances.map { it.id })
        // A placement never saved gives null.
        assertNull(cache.get("banner"))
        cache.clean()
        assertNull(cache.get("inter"))
    }
}
