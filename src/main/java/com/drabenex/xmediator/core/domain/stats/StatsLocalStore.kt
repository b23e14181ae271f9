/*
 * Stores waterfall results through a Room DAO and derives eCPM statistics for each placement. Each
 * stored row is tagged with a session counter, which is also used to split current-session queries
 * from previous-session ones. The counter is set from the stored last session count when the store
 * is built, and again when the session changes. Historic stats per placement are cached in a
 * concurrent map. The cache is rebuilt after each addWaterfallResult and filled lazily on the
 * first getAdStats. Instances exist only when createInstance sees statsLocalEnabled on, and start
 * prunes rows older than maxHistoryHours.
 */
package com.drabenex.xmediator.core.domain.stats

import android.content.Context

import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.SessionChangeObserver
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.room.SafeWaterfallResultDao
import com.drabenex.xmediator.core.infrastructure.room.WaterfallNetwork
import com.drabenex.xmediator.core.infrastructure.room.WaterfallResultEntity
import com.drabenex.xmediator.core.infrastructure.room.WaterfallResultsDao
import com.drabenex.xmediator.core.infrastructure.room.XMediatorDatabase
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsLocalStore private constructor(
    database: XMediatorDatabase,
    sessionManager: SessionManager,
    private val coroutineContext: CoroutineContext,
    private val getEpochHoursFromNow: (Int) -> Long,
    internal val timeProvider: TimeProvider = DIComponent.standardClockTimeProvider
) : SessionChangeObserver {

    /**
     * Stays 0 until the coroutine launched from init finishes, so results added before then are
     * stored under session 0.
     */
    private val currentSession: AtomicLong = AtomicLong(0)

    internal val waterfallResultsDao: WaterfallResultsDao =
        database.waterfallResultDao().let {
            // The toggle is read once, at construction. When it is on, every DAO call in this
            // class goes through SafeWaterfallResultDao.
            if (XMediatorToggles.isSafeDataBaseEnabled) {
                it.let(::SafeWaterfallResultDao)
            } else {
                it
            }
        }

    private val cachedMap: ConcurrentHashMap<String, Map<String, Any>> = ConcurrentHashMap()

    init {
        // Registering here means sessionChanged can re-read the counter later. The first counter
        // value is then loaded at once, but asynchronously.
        sessionManager.addSessionChangeObserver(this)
        updateCurrentSession()
    }

    private fun updateCurrentSession() {
        CoroutineScope(coroutineContext).launch {
            // With no stored session, null becomes -1 and the counter is 0. A stored last count of
            // 4 gives session 5.
            currentSession.set((waterfallResultsDao.getLastSessionCount() ?: -1) + 1)
        }
    }

    suspend fun start() {
        withContext(coroutineContext) {
            deleteOutdatedResults()
        }
    }

    private suspend fun deleteOutdatedResults() {
        // Results and impressions are cut at the same epoch limit, computed once from
        // maxHistoryHours.
        getEpochHoursFromNow(SessionParamsRepositoryDefault.statsParams.maxHistoryHours).let {
            waterfallResultsDao.deleteOutdatedResults(epochLimit = it)
            waterfallResultsDao.deleteOutdatedImpression(epochLimit = it)
        }
    }

    suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) = withContext(coroutineContext) {
        waterfallResultsDao.addResult(
            statsWaterfallResult.toWaterfallResultEntity(timeProvider.nowInMilliseconds(), currentSession.get())
        )
        // The cache is refreshed after the insert, so the next getAdStats already counts this
        // result.
        calculateHistoricMap(statsWaterfallResult.placementId)
    }

    suspend fun getAdStats(placementId: String): Map<String, Any> {
        // This method does not switch context. Two concurrent first calls may both query the DAO,
        // and the later put wins.
        var map = cachedMap[placementId]
        if (map == null) {
            map = getHistoricStatsMap(placementId)
            cachedMap[placementId] = map
        }

        return map
    }

    suspend fun getSessionCpm(placementId: String, maxRecords: Int = 3): List<Map<String, Any>> =
        withContext(coroutineContext) {

            // A placement with no lifecycle count in the current session yields an empty list
            // without fetching results.
            if (waterfallResultsDao.getLifecycleCount(
                    currentSession.get(),
                    placementId
                ) < 1
            ) return@withContext emptyList()

            val ecpmList =
                waterfallResultsDao.getResultsCurrentSessions(placementId, currentSession.get(), maxRecords)

            return@withContext ecpmList.getSessionNetworkMap()
        }

    suspend fun getLastCpms(placementId: String, maxRecords: Int): List<Map<String, Any>> =
        withContext(coroutineContext) {
            val ecpmList = waterfallResultsDao.getLastResults(placementId, maxRecords)

            return@withContext ecpmList.getSessionNetworkMap()
        }

    suspend fun getPreviousSessionCpm(placementId: String, maxSessions: Int = 3): List<Map<String, Any>> =
        withContext(coroutineContext) {
            val ecpmList = waterfallResultsDao.getResultsPreviousSessions(
                placementId,
                currentSession.get(),
                maxSessions
            )
            val previousMap = ecpmList.getPreviousSessionNetworkMap()
            // Grouping may produce more sessions than maxSessions, so the list is trimmed to the
            // first maxSessions groups.
            if (previousMap.size > 0) {
                previousMap.subList(0, previousMap.size.coerceAtMost(maxSessions))
            } else {
                emptyList()
            }
        }

    internal suspend fun calculateHistoricMap(placementId: String) = withContext(coroutineContext) {
        cachedMap[placementId] = getHistoricStatsMap(placementId)
    }

    private suspend fun getHistoricStatsMap(placementId: String): Map<String, Any> {
        // The window is historyHours, which is separate from the maxHistoryHours used for pruning,
        // so cached stats may cover fewer rows than are stored.
        val fromDateMillis: Long = getEpochHoursFromNow(SessionParamsRepositoryDefault.statsParams.historyHours)
        val eCpms = waterfallResultsDao.getEcpmsById(placementId, fromDateMillis).map { it.toFloat() }

        return eCpms.toEcpmStatsMap("hist_")
    }

    suspend fun getElapsedTime(placementId: String): Long? {
        // Returns null when the DAO has no last-call timestamp. Otherwise it gives the
        // milliseconds since that call.
        return waterfallResultsDao.getTimestampLastCall(placementId)?.let {
            timeProvider.nowInMilliseconds() - it
        }
    }

    /**
     * Without the client-session toggle, the counter stays at the value read at construction.
     */
    override fun sessionChanged() {
        if (XMediatorToggles.isClientSessionIdForStatsEnabled) {
            updateCurrentSession()
        }
    }

    companion object {
        /**
         * Returns null when statsLocalEnabled is off, so callers must handle a missing store.
         */
        fun createInstance(
            context: Context,
            sessionManager: SessionManager,
            database: XMediatorDatabase = XMediatorDatabase.getInstance(context),
            coroutineContext: CoroutineContext = CoroutineDispatchers().IO,
            getEpochHoursFromNow: (Int) -> Long = com.drabenex.xmediator.core.utils.getEpochHoursFromNow
        ) =
            if (XMediatorToggles.statsLocalEnabled) {
                StatsLocalStore(
                    database = database,
                    sessionManager = sessionManager,
                    coroutineContext = coroutineContext,
                    getEpochHoursFromNow = getEpochHoursFromNow
                )
            } else {
                null
            }
    }
}

/**
 * groupBy keeps sessions in the order they first appear and keeps rows in list order inside each
 * session. For example, rows A(s1), B(s1), C(s2) give [{first:A, last:B}, {first:C}].
 */
internal fun List<WaterfallNetwork>.getPreviousSessionNetworkMap(): List<Map<String, Any>> {
    return this
        .groupBy { it.sessionCounter }
        .values
        .map { waterfallNetworks ->
            if (waterfallNetworks.size > 1) {
                val firstNetwork = waterfallNetworks.first()
                val lastNetwork = waterfallNetworks.last()
                mapOf("first" to firstNetwork.toNetworkMap(), "last" to lastNetwork.toNetworkMap())
            } else {
                mapOf("first" to waterfallNetworks.first().toNetworkMap())
            }
        }
}

private fun WaterfallNetwork.toNetworkMap(): Map<String, Any> =
    mapOf("network" to network, "cpm" to ecpm)

internal fun List<WaterfallNetwork>.getSessionNetworkMap(): List<Map<String, Any>> {
    return this.map { it.toNetworkMap() }
}

internal fun StatsWaterfallResult.toWaterfallResultEntity(timestamp: Long, sessionCounter: Long) = WaterfallResultEntity(
    placementId = placementId,
    adType = adType,
    network = network,
    sessionCounter = sessionCounter,
    ecpm = ecpm,
    latency = latency,
    timestamp = timestamp
)

/**
 * Count, last, average, minimum and maximum of the ecpms, each key starting with prefix, e.g.
 * "hist_cpm_last"; an empty list gives only the count.
 */
internal fun List<Float>.toEcpmStatsMap(prefix: String): Map<String, Any> {
    // The count key is always present, even for an empty list, where it is 0.
    val stats = mutableMapOf<String, Any>("${prefix}${AdStatsKeys.IMPRESSION_COUNT}" to size)
    if (isNotEmpty()) {
        stats["${prefix}${AdStatsKeys.CPM_LAST}"] = last()
        // average returns a Double, so it is narrowed to Float to match the other cpm values.
        stats["${prefix}cpm_avg"] = average().toFloat()
        stats["${prefix}cpm_min"] = min()
        stats["${prefix}cpm_max"] = max()
    }
    return stats
}
