/*
 * Wraps a WaterfallResultsDao so that each override forwards its call to the delegate unchanged,
 * but any Throwable the delegate throws is caught and logged. Write and delete calls then just
 * return, and queries return a fixed fallback value instead. Callers never see a storage failure,
 * so they cannot tell a failed read from an empty one.
 */
package com.drabenex.xmediator.core.infrastructure.room

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class SafeWaterfallResultDao(
    private val waterfallResultsDao: WaterfallResultsDao
) : WaterfallResultsDao {

    override suspend fun addResult(waterfallResultEntity: WaterfallResultEntity) = safeUnit {
        waterfallResultsDao.addResult(waterfallResultEntity)
    }

    /**
     * On failure this returns an empty list, which looks the same as a placement with no stored
     * eCPMs.
     */
    override suspend fun getEcpmsById(placementId: String, epochLimit: Long) = safeValue(emptyList()) {
        waterfallResultsDao.getEcpmsById(placementId, epochLimit)
    }

    override suspend fun deleteOutdatedResults(rowsLimit: Int, epochLimit: Long) = safeUnit {
        waterfallResultsDao.deleteOutdatedResults(rowsLimit, epochLimit)
    }

    override suspend fun deleteOutdatedImpression(rowsLimit: Int, epochLimit: Long) = safeUnit {
        waterfallResultsDao.deleteOutdatedImpression(rowsLimit, epochLimit)
    }

    override suspend fun getPlacementIds(): List<String> = safeValue(emptyList()) {
        waterfallResultsDao.getPlacementIds()
    }

    /**
     * The null fallback here and in getTimestampLastCall makes a failed query read the same as a
     * missing row.
     */
    override suspend fun getLastSessionCount() = safeValue(null) {
        waterfallResultsDao.getLastSessionCount()
    }

    /**
     * Falls back to 0L, so a failed lookup looks like a timestamp of zero rather than an absent
     * one.
     */
    override suspend fun getTimestampFirstCallFromPreviousSession(currentSession: Long, placementId: String) =
        safeValue(0L) {
            waterfallResultsDao.getTimestampFirstCallFromPreviousSession(currentSession, placementId)
        }

    override suspend fun getTimestampLastCall(placementId: String) = safeValue(null) {
        waterfallResultsDao.getTimestampLastCall(placementId)
    }

    override suspend fun getResultsPreviousSessions(placementId: String, currentSession: Long, maxSessions: Int) =
        safeValue(listOf()) {
            waterfallResultsDao.getResultsPreviousSessions(placementId, currentSession, maxSessions)
        }

    override suspend fun getResultsCurrentSessions(placementId: String, currentSession: Long, maxResults: Int) =
        safeValue(listOf()) {
            waterfallResultsDao.getResultsCurrentSessions(placementId, currentSession, maxResults)
        }

    override suspend fun getLastResults(placementId: String, maxResults: Int) = safeValue(listOf()) {
        waterfallResultsDao.getLastResults(placementId, maxResults)
    }

    /**
     * Returns 0L on failure, which cannot be told apart from a real count of zero.
     */
    override suspend fun getLifecycleCount(currentSession: Long, placementId: String) = safeValue(0L) {
        waterfallResultsDao.getLifecycleCount(currentSession, placementId)
    }

    // Runs the block and logs any failure instead of propagating it.
    private inline fun safeUnit(block: () -> Unit) {
        // Being inline lets block contain the suspending DAO call, because the lambda body is
        // inlined into the calling suspend function.
        try {
            block()
        } catch (e: Throwable) {
            // When e.message is null, the string template writes the text null into the warning.
            XMediatorLogger.warning { "Exception caught: ${e.message}" }
            XMediatorLogger.debug { e.stackTraceToString() }
        }
    }

    // Runs the block and returns the default value if it fails, logging the failure.
    private inline fun <T> safeValue(default: T, block: () -> T): T {
        return try {
            block()
        } catch (e: Throwable) {
            XMediatorLogger.warning { "Exception caught: ${e.message}" }
            XMediatorLogger.debug { e.stackTraceToString() }
            // The default value is returned as given, so callers passing emptyList() or listOf()
            // get an empty read-only list.
            default
        }
    }
}
