/*
 * Parsed form of the init response's buffer section, turned into a BufferConfiguration by
 * toBufferConfiguration. Each placement's ad_type is matched against AdType names ignoring case. A
 * missing retry section becomes the default Retry().
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.Retry
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.google.gson.annotations.SerializedName

/**
 * The "buffer" section of the init response; placements of an unknown ad type are left out.
 */
data class BufferDTO(
    @SerializedName("placements") val placements: List<Placement> = emptyList(),
    @SerializedName("retry") val retry: RetryDTO? = null,
) {
    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses. A field
     * missing from the JSON keeps its value here, for example size 1 and lazy false.
     */
    data class Placement(
        @SerializedName("placement_id") val placementId: String = "",
        @SerializedName("ad_type") val adType: String = "",
        @SerializedName("size") val size: Int = 1,
        @SerializedName("lazy") val lazy: Boolean = false,
    )

    /**
     * initial_delay is passed on as initialDelayMillis. When the section is present, a missing
     * field takes these defaults.
     */
    data class RetryDTO(
        @SerializedName("initial_delay") val initialDelay: Long = 2_000L,
        @SerializedName("base") val base: Int = 2,
        @SerializedName("limit") val limit: Int = 5,
    )

    /**
     * A placement whose ad_type matches no AdType name is dropped instead of failing the whole
     * configuration. For example, "Banner" and "BANNER" would both match a constant named BANNER.
     */
    fun toBufferConfiguration() = BufferConfiguration(
        placementsConfigurations = placements.mapNotNull { placement ->
            AdType.values().firstOrNull { it.name.equals(placement.adType, ignoreCase = true) }?.let { adType ->
                BufferConfiguration.PlacementConfiguration(
                    placementId = placement.placementId,
                    adType = adType,
                    size = placement.size,
                    lazy = placement.lazy,
                )
            }
        },
        retry = retry?.let { Retry(initialDelayMillis = it.initialDelay, base = it.base, limit = it.limit) } ?: Retry(),
    )
}
