package com.drabenex.xmediator.core.infrastructure.errortracking.domain.model

import java.util.Date

/**
 * One crash, ANR or native crash attributed to the SDK or an adapter. timestamp is in seconds;
 * toggles are the SDK toggles in force when it happened.
 */
data class ErrorReport(
    val id: String,
    val type: String,
    val date: Date?,
    val timestamp: Long,
    val component: String?,
    val message: String?,
    val threadCount: Int?,
    val stacktrace: String?,
    val toggles: Set<String>?,
) {
    companion object {
        const val TYPE_CRASH = "crash"
        const val TYPE_ANR = "anr"
        const val TYPE_NATIVE_CRASH = "native_crash"
    }
}
