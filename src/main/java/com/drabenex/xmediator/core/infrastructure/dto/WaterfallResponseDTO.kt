/*
 * Holds the waterfall answer as Gson reads it and turns its parts into domain settings. The top
 * level keeps raw JSON values. Each Instance becomes a WaterfallAdapterConfiguration through its
 * toConfiguration, and Viewability becomes a ViewabilityConfiguration the same way. Confidence,
 * autoRefresh and notifyParams have no conversion here and stay as sent.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.banner.VisibleArea
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson keeps it when the answer leaves the field out. Times are in
 * milliseconds.
 */
data class WaterfallResponseDTO(
    @SerializedName("waterfall_id") val waterfallId: String = "",
    @SerializedName("lifecycle_id") val lifecycleId: String = "",
    @SerializedName("instances") val instances: List<Instance> = emptyList(),
    @SerializedName("confidence") val confidence: Confidence? = null,
    @SerializedName("auto_refresh") val autoRefresh: Long? = null,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>? = null,
    @SerializedName("fast_impression_instances") val fastImpressionInstances: List<Instance>? = null,
    @SerializedName("viewability") val viewability: Viewability? = null,
) {
    /**
     * One network placement of the waterfall. A missing timeout falls back to
     * DEFAULT_INSTANCE_TIMEOUT and a missing params to an empty map.
     */
    data class Instance(
        @SerializedName("id") val id: String = "",
        @SerializedName("name") val name: String = "",
        @SerializedName("classname") val classname: String = "",
        @SerializedName("ecpm") val ecpm: Float = 0f,
        @SerializedName("timeout") val timeout: Long = DEFAULT_INSTANCE_TIMEOUT,
        @SerializedName("params") val params: Map<String, Any> = emptyMap(),
        @SerializedName("notify_params") val notifyParams: Map<String, Any>? = null,
    ) {
        /**
         * Copies the fields one to one, except timeout, whose milliseconds become a Duration; for
         * example, 2500 becomes a Duration of 2500 milliseconds.
         */
        fun toConfiguration() = WaterfallAdapterConfiguration(
            id = id,
            name = name,
            classname = classname,
            ecpm = ecpm,
            timeout = Duration.fromMilliseconds(timeout),
            params = params,
            notifyParams = notifyParams,
        )
    }

    /**
     * Both fields stay null when absent, so a caller can tell a missing value from zero.
     */
    data class Confidence(
        @SerializedName("threshold") val threshold: Float? = null,
        @SerializedName("timeout") val timeout: Long? = null,
    )

    /** A banner's impression rules; a field left out takes ViewabilityConfiguration.default's value. */
    data class Viewability(
        @SerializedName("time") val time: Long? = null,
        @SerializedName("interval") val interval: Long? = null,
        @SerializedName("min_visible_points") val minVisiblePoints: Long? = null,
        @SerializedName("min_visible_percentage") val minVisiblePercentage: Float? = null,
        @SerializedName("use_network_callback") val useNetworkCallback: Boolean? = null,
        @SerializedName("view_error_threshold") val viewErrorThreshold: Long? = null,
    ) {
        /**
         * Takes each absent field from the default, one field at a time: a time of 1000 with no
         * interval keeps 1000 and uses the default interval. The minimum visible area is the
         * exception, because VisibleArea.from receives both raw values, nulls included, and the
         * default is not consulted for it.
         */
        fun toConfiguration() = ViewabilityConfiguration.default.let { default ->
            ViewabilityConfiguration(
                time = time ?: default.time,
                interval = interval ?: default.interval,
                minVisibleArea = VisibleArea.from(minVisiblePoints, minVisiblePercentage),
                useNetworkCallback = useNetworkCallback ?: default.useNetworkCallback,
                viewErrorThreshold = viewErrorThreshold ?: default.viewErrorThreshold,
            )
        }
    }

    /**
     * Private, so the fallback is visible only inside this class.
     */
    private companion object {
        /**
         * Ten seconds.
         */
        const val DEFAULT_INSTANCE_TIMEOUT = 10_000L
    }
}
