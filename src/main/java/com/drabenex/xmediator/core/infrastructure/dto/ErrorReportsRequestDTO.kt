/*
 * Body of an error report request. It carries the same app, session, user, device, app status,
 * consent and global stats context as the other request bodies, plus the list of errors being
 * reported.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.google.gson.annotations.SerializedName

data class ErrorReportsRequestDTO(
    @SerializedName("app") val app: AppDTO,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("device") val device: Map<String, Any?>,
    @SerializedName("app_status") val appStatus: Map<String, Any?>,
    @SerializedName("consent") val consent: ConsentDTO,
    @SerializedName("global_stats") val globalStats: GlobalStatsDTO,
    @SerializedName("errors") val errors: List<Error>,
) {
    /**
     * Each error has its own id, type and message. Its timestamp goes out in seconds under
     * timestamp_seconds. Component, thread count, stack trace and toggles are optional.
     */
    data class Error(
        @SerializedName("id") val id: String,
        @SerializedName("type") val type: String,
        @SerializedName("timestamp_seconds") val timestamp: Long,
        @SerializedName("component") val component: String?,
        @SerializedName("message") val message: String,
        @SerializedName("threads_count") val threadCount: Int?,
        @SerializedName("stacktrace") val stacktrace: String?,
        @SerializedName("toggles") val toggles: Set<String>?,
    )
}
