/*
 * Builds ErrorReport values for the crash, ANR and native crash types, each with a fresh random id
 * and the fields all three share.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.service

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.infrastructure.errortracking.common.Rule
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.util.Date
import java.util.UUID

class ErrorReportFactory(private val timeProvider: TimeProvider) {

    /**
     * Uses the current time from timeProvider. The message is the throwable's toString, its class
     * name plus its message.
     */
    fun createCrash(throwable: Throwable, rule: Rule) = create(
        type = ErrorReport.TYPE_CRASH,
        timeMillis = timeProvider.nowInMilliseconds(),
        component = rule.component,
        message = throwable.toString(),
        stacktrace = throwable.stackTraceToString(),
    )

    /**
     * timeMillis is when the ANR happened, which may be in an earlier run.
     */
    fun createAnr(stacktrace: String, rule: Rule, timeMillis: Long, description: String?) = create(
        type = ErrorReport.TYPE_ANR,
        timeMillis = timeMillis,
        component = rule.component,
        message = description,
        stacktrace = stacktrace,
    )

    /**
     * No rule applies here, so component and stacktrace are null and the summary is only the type
     * and the description.
     */
    fun createNativeCrash(timeMillis: Long, description: String?) = create(
        type = ErrorReport.TYPE_NATIVE_CRASH,
        timeMillis = timeMillis,
        component = null,
        message = description,
        stacktrace = null,
    )

    /**
     * timestamp is whole seconds with the remainder dropped, so 90_500 ms gives 90, while date
     * keeps the milliseconds. threadCount is counted when the report is built, which for an ANR of
     * an earlier run is this run's count.
     */
    private fun create(type: String, timeMillis: Long, component: String?, message: String?, stacktrace: String?) =
        ErrorReport(
            id = UUID.randomUUID().toString(),
            type = type,
            date = Date(timeMillis),
            timestamp = timeMillis / 1000,
            component = component,
            message = message,
            threadCount = Thread.activeCount(),
            stacktrace = stacktrace,
            toggles = XMediatorToggles.enabledToggles,
        )
}
