/*
 * Builds the JSON body of a tracking notification from a NotificationPayload. from copies the
 * context fields and passes the load result, each instance result and the optional show details to
 * private toDto converters. The file also holds eventName, which turns an Event's camel-case name
 * into snake case by inserting an underscore between a lowercase letter and a following capital.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityReport
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.google.gson.annotations.SerializedName

internal data class NotificationPayloadDto(
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("ad_type") val adType: String,
    @SerializedName("app") val app: AppDTO,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("device") val device: Map<String, Any?>,
    @SerializedName("consent") val consent: ConsentDTO,
    @SerializedName("stats") val stats: Map<String, Any>,
    @SerializedName("global_stats") val globalStats: GlobalStatsDTO,
    @SerializedName("load_result") val loadResult: LoadResult,
    @SerializedName("show") val show: Show?,
    @SerializedName("ad_opportunity") val adOpportunity: AdOpportunityReport?,
) {
    data class LoadResult(
        @SerializedName("waterfall_id") val waterfallId: String,
        @SerializedName("lifecycle_id") val lifecycleId: String,
        @SerializedName("successful") val successful: Boolean,
        @SerializedName("instances") val instances: List<Instance>,
    )

    /**
     * result is one of "success", "failure" or "unused". latency and error are null where that
     * outcome has none.
     */
    data class Instance(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("classname") val classname: String,
        @SerializedName("ecpm") val ecpm: Float,
        @SerializedName("result") val result: String,
        @SerializedName("latency") val latency: Long?,
        @SerializedName("error") val error: String?,
        @SerializedName("notify_params") val notifyParams: Map<String, Any>?,
    )

    data class Show(
        @SerializedName("time_to_show") val timeToShow: Long,
        @SerializedName("time_to_close") val timeToClose: Long?,
        @SerializedName("show_error") val showError: String?,
    )

    companion object {
        /**
         * The ad type goes out as its enum name in lowercase. show is null when there are no show
         * details, and the ad opportunity report is sent as it is.
         */
        fun from(payload: NotificationPayload) = NotificationPayloadDto(
            placementId = payload.placementId,
            adType = payload.adType.name.lowercase(),
            app = AppDTO.from(payload.appDetails),
            sessionId = payload.sessionId,
            userId = payload.userProperties?.userId,
            device = payload.device,
            consent = ConsentDTO.from(payload.consent),
            stats = payload.stats,
            globalStats = GlobalStatsDTO.from(payload.globalStats),
            loadResult = payload.loadResult.toDto(),
            show = payload.showDetails?.toDto(),
            adOpportunity = payload.adOpportunityReport,
        )

        /**
         * Instances keep their order from the load result.
         */
        private fun InternalLoadResult.toDto() = LoadResult(
            waterfallId = waterfallId,
            lifecycleId = lifecycleId,
            successful = isSuccessful,
            instances = instances.map { it.toDto() },
        )

        /**
         * Both whens have no else branch, which Kotlin accepts only because the three cases cover
         * the sealed result type; a new subclass must be handled in each. Success and Failure
         * latencies are truncated to whole milliseconds, Unused has none. error carries only a
         * Failure's message.
         */
        private fun InternalInstanceResult.toDto() = Instance(
            id = information.id,
            name = information.name,
            classname = information.classname,
            ecpm = information.ecpm,
            result = when (this) {
                is InternalInstanceResult.Success -> "success"
                is InternalInstanceResult.Failure -> "failure"
                is InternalInstanceResult.Unused -> "unused"
            },
            latency = when (this) {
                is InternalInstanceResult.Success -> latency.inWholeMilliseconds
                is InternalInstanceResult.Failure -> latency.inWholeMilliseconds
                is InternalInstanceResult.Unused -> null
            },
            error = (this as? InternalInstanceResult.Failure)?.error?.message,
            notifyParams = information.notifyParams,
        )

        /**
         * timeToShow and timeToClose pass through unchanged. Only the show error is turned into
         * text.
         */
        private fun ShowDetails.toDto() = Show(
            timeToShow = timeToShow,
            timeToClose = timeToClose,
            showError = showError?.describe(),
        )

        /**
         * ShowFailed becomes "show_failed" followed by its adapter code and error name, joined
         * with colons, with null parts skipped. Code 3 and name "timeout" give
         * "show_failed:3:timeout", and a null code gives "show_failed:timeout". Any other
         * ShowError is sent as its class's simple name.
         */
        private fun ShowError.describe() = when (this) {
            is ShowError.ShowFailed -> listOfNotNull("show_failed", adapterCode?.toString(), errorName).joinToString(":")
            else -> javaClass.simpleName
        }
    }
}

/**
 * The event's name in the notification path, e.g. MatchedRequest as "matched_request".
 */
internal fun Event.eventName(): String = name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
