/*
 * Body of the initialization request. from builds it from an InitializationRequest. App details,
 * consent and global stats go through their own from converters. Device and app status maps and
 * the placement id list pass through as they are. The user is reduced to the userId of its user
 * properties.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.google.gson.annotations.SerializedName

data class InitializationRequestDTO(
    @SerializedName("app") val app: AppDTO,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("distribution") val distribution: String,
    @SerializedName("placement_ids") val placementIds: List<String>,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("device") val device: Map<String, Any?>,
    @SerializedName("app_status") val appStatus: Map<String, Any?>,
    @SerializedName("consent") val consent: ConsentDTO,
    @SerializedName("global_stats") val globalStats: GlobalStatsDTO,
) {
    companion object {
        /**
         * userId is null both when there are no user properties and when they hold no id, so the
         * two cases look the same on the wire.
         */
        fun from(request: InitializationRequest) = InitializationRequestDTO(
            app = AppDTO.from(request.appDetails),
            test = request.test,
            verbose = request.verbose,
            distribution = request.distribution,
            placementIds = request.placementIds,
            sessionId = request.sessionId,
            userId = request.userProperties?.userId,
            device = request.device,
            appStatus = request.appStatus,
            consent = ConsentDTO.from(request.consent),
            globalStats = GlobalStatsDTO.from(request.globalStats),
        )
    }
}
