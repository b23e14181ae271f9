/*
 * Runs Either-returning suspend blocks under one shared time budget, adding the wall time measured
 * by the TimeProvider after every call; a block that overruns the budget still left yields the
 * given load error.
 */
package com.drabenex.xmediator.core.domain.core

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Controls the time of an [Either] task
 */
class TimeControl constructor(
    private val timeout: Duration,
    private val timeProvider: TimeProvider
) {

    private var duration = 0L

    fun elapsedTime() = Duration.fromMilliseconds(duration)

    suspend fun <T> run(
        loadError: AdapterLoadError = AdapterLoadError.Timeout,
        block: suspend () -> Either<AdapterLoadError, T>
    ): Either<AdapterLoadError, T> {
        val starSuspendPoint = timeProvider.nowInMilliseconds()
        // With a 1000 ms timeout and 700 ms already spent, this run gets 300 ms.
        val timeoutLeft = timeout - Duration.fromMilliseconds(duration)
        val result = withTimeOut(timeoutLeft, { block() }, loadError)
        val endSuspendPoint = timeProvider.nowInMilliseconds()
        // Added even after a timeout.
        duration += endSuspendPoint - starSuspendPoint
        return result
    }

    private suspend fun <T> withTimeOut(
        timeout: Duration,
        block: suspend () -> Either<AdapterLoadError, T>,
        loadError: AdapterLoadError
    ) = withTimeoutOrNull(timeout.inMilliseconds()) { block() } ?: error(loadError)

}
