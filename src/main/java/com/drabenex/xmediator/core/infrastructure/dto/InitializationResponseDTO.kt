/*
 * Parsed init response, turned into the domain InitResponse by toInitResponse. Partners and their
 * bid slots convert themselves. Text values for partner mode and bid type fall back to a fixed
 * constant when they match nothing. The optional stats, retry and buffer sections become null in
 * the domain object when absent. Only a missing field gets its default: an explicit JSON null is
 * written into the field by Gson, even where the Kotlin type is non-null.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson keeps it when the answer leaves the field out. Times are in
 * milliseconds.
 */
data class InitializationResponseDTO(
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("toggles") val toggles: Set<String> = emptySet(),
    @SerializedName("partners") val partners: List<PartnerDTO> = emptyList(),
    @SerializedName("init_timeout") val initTimeout: Long = 5000L,
    @SerializedName("auction_timeout") val auctionTimeout: Long = 5000L,
    @SerializedName("pacing_sleep_duration") val pacingSleepDuration: Long = 10000L,
    @SerializedName("max_session_background_time") val maxSessionBackgroundTime: Long? = null,
    @SerializedName("stats") val stats: StatsDTO? = null,
    @SerializedName("retry") val retry: RetryDTO? = null,
    @SerializedName("remote_config") val remoteConfig: Map<String, Any?>? = null,
    @SerializedName("economic_area") val economicArea: String? = null,
    @SerializedName("buffer") val buffer: BufferDTO? = null,
) {
    /**
     * As with the outer class, every parameter has a default, so Kotlin generates the no-arg
     * constructor Gson calls. A partner missing mode is treated as "waterfall".
     */
    data class PartnerDTO(
        @SerializedName("id") val id: String = "",
        @SerializedName("name") val name: String = "",
        @SerializedName("classname") val classname: String = "",
        @SerializedName("mode") val mode: String = "waterfall",
        @SerializedName("early_init") val earlyInit: Boolean = false,
        @SerializedName("params") val params: Map<String, Any?> = emptyMap(),
        @SerializedName("bid_slots") val bidSlots: List<BidSlotDTO> = emptyList(),
    ) {
        /**
         * mode is matched against PartnerMode names ignoring case. Text that names no PartnerMode
         * maps to WATERFALL instead of failing the whole response. Each bid slot is converted in
         * list order.
         */
        fun toPartner() = Partner(
            id = id,
            name = name,
            classname = classname,
            mode = PartnerMode.values().firstOrNull { it.name.equals(mode, ignoreCase = true) } ?: PartnerMode.WATERFALL,
            earlyInit = earlyInit,
            params = params,
            bidSlots = bidSlots.map { it.toBidSlot() },
        )
    }

    /**
     * Same scheme for bid_type: a missing field defaults to "display", and text that matches no
     * BidType name maps to BidType.DISPLAY.
     */
    data class BidSlotDTO(
        @SerializedName("placement_id") val placementId: String = "",
        @SerializedName("bid_id") val bidId: String = "",
        @SerializedName("bid_type") val bidType: String = "display",
    ) {
        fun toBidSlot() = BidSlot(
            placementId = placementId,
            bidID = bidId,
            bidType = BidType.values().firstOrNull { it.name.equals(bidType, ignoreCase = true) } ?: BidType.DISPLAY,
        )
    }

    /**
     * Both values stay nullable, so a field missing from a present stats section reaches
     * InitResponse.Stats as null.
     */
    data class StatsDTO(
        @SerializedName("history_hours") val historyHours: Int? = null,
        @SerializedName("max_history_hours") val maxHistoryHours: Int? = null,
    )

    /**
     * When the retry section is present but leaves fields out, these defaults fill them. For
     * example, {"multiplier": 3} gives an initial delay of 10000, multiplier 3.0 and max delay
     * 60000.
     */
    data class RetryDTO(
        @SerializedName("initial_delay") val initialDelay: Int = 10_000,
        @SerializedName("multiplier") val multiplier: Double = 2.0,
        @SerializedName("max_delay") val maxDelay: Int = 60_000,
    )

    /**
     * A missing retry section leaves retryLoadConfiguration null instead of Enabled. The remote
     * config map, economic area and toggles pass through unchanged. The buffer section is
     * converted only when present.
     */
    fun toInitResponse() = InitResponse(
        sessionId = sessionId,
        partners = partners.map { it.toPartner() },
        initTimeout = initTimeout,
        auctionTimeout = auctionTimeout,
        pacingSleepDuration = pacingSleepDuration,
        maxSessionBackgroundTime = maxSessionBackgroundTime,
        stats = stats?.let { InitResponse.Stats(historyHours = it.historyHours, maxHistoryHours = it.maxHistoryHours) },
        retryLoadConfiguration = retry?.let {
            RetryLoadConfiguration.Enabled(initialDelay = it.initialDelay, multiplier = it.multiplier, maxDelay = it.maxDelay)
        },
        remoteConfig = remoteConfig,
        economicArea = economicArea,
        bufferConfiguration = buffer?.toBufferConfiguration(),
        toggles = toggles,
    )
}
