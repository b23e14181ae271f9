/*
 * Tracks app-wide lifetime stats in a preferences DataStore: the install time, the time of the
 * last report, and a count of app opens. start() loads or creates the install time, restores the
 * last activity time and counts the current session. Each later session change, reported through
 * the observer, adds one more to the count. generateReport measures both times against the current
 * clock and then records the current time as the new last activity.
 */
package com.drabenex.xmediator.core.domain.tracking

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.SessionChangeObserver
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.utils.CoroutineDispatchers

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class GlobalStatService(
    private val timeProvider: TimeProvider,
    private val dataStore: DataStore<Preferences>,
    private val sessionManager: SessionManager,
    dispatchers: CoroutineDispatchers,
) : GlobalStatsReporter, SessionChangeObserver {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later session-count and
     * last-activity writes still run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.IO)

    private var sessionCount: Int = 0
    private val sessionCountLock = Mutex()
    /**
     * Holds a millisecond reading from timeProvider. Until start has restored or saved it, it
     * stays zero, so the first-activity value equals the raw current reading.
     */
    private var installTime: Duration = 0.toDuration(DurationUnit.MILLISECONDS)

    /**
     * Stays null until a stored value is restored or the first report saves one. While null,
     * calculateLastActivityTime yields Duration.ZERO.
     */
    private var lastActivityTime: Duration? = null

    /**
     * Install time must be set before any report is generated, since calculateFirstActivityTime
     * subtracts it. Each start call adds exactly one session to the count.
     */
    suspend fun start() {
        sessionManager.addSessionChangeObserver(this)
        registerInstallTime()
        restoreLastActivityTime()
        increaseSessionCount()
    }

    private suspend fun registerInstallTime() {
        restoreInstallTime()
    }

    override fun generateReport(): GlobalStatsReport {
        return GlobalStatsReport(lifetimeStatsReport = generateLifetimeStatsReport())
    }

    override fun sessionChanged() {
        coroutineScope.launch {
            increaseSessionCount()
        }
    }

    /**
     * The report uses the previous last-activity time, and only after it is built is the current
     * time saved in the background. For example, if the install time is 1000, the saved activity
     * time is 5000 and now is 9000, the report gives 8000 and 4000, then 9000 is stored for the
     * next report.
     */
    private fun generateLifetimeStatsReport(): LifetimeStatsReport {
        return LifetimeStatsReport(
            firstActivityInElapsedTime = calculateFirstActivityTime(),
            lastActivityInElapsedTime = calculateLastActivityTime(),
            totalAppOpens = sessionCount,
            totalLifetimeRevenue = null
        ).also {
            saveLastActivityTime()
        }
    }

    private suspend fun increaseSessionCount() = sessionCountLock.withLock {
        // The stored count wins over the in-memory one. The in-memory value is used only when the
        // key is missing, so a first run goes from 0 to 1. The lock keeps overlapping calls from
        // reading the same count.
        sessionCount = dataStore.data.map { it[SESSION_COUNT_KEY] }.firstOrNull() ?: sessionCount
        sessionCount++
        saveData {
            it[SESSION_COUNT_KEY] = sessionCount
        }
    }

    private suspend fun restoreInstallTime() {
        // When the key is missing, the current time is written and assigned to installTime inside
        // the edit transform. The run block then returns that updated field, so the outer
        // assignment keeps the same value.
        installTime = restoreTime(INSTALL_TIME_KEY) ?: run {
            saveTimeIn(INSTALL_TIME_KEY) { saveInTime ->
                installTime = saveInTime
            }
            installTime
        }
    }

    private suspend fun restoreLastActivityTime() {
        restoreTime(LAST_ACTIVITY_TIME_KEY)?.let { lastActivityTime = it }
    }

    private fun saveLastActivityTime() {
        coroutineScope.launch {
            saveTimeIn(LAST_ACTIVITY_TIME_KEY)
            { saveIn ->
                lastActivityTime = saveIn
            }
        }
    }

    /**
     * Reads a single snapshot of the stored epoch milliseconds, which is null when the key was
     * never written.
     */
    private suspend fun restoreTime(timeKey: Preferences.Key<Long>): Duration? =
        dataStore.data.map { it[timeKey] }.firstOrNull()?.milliSeconds

    private suspend fun saveTimeIn(
        timeKey: Preferences.Key<Long>,
        saveIn: (Duration) -> Unit
    ) {
        saveData {
            // Reading the clock inside the transform lets the stored value and the in-memory field
            // share one timestamp.
            val millis = timeProvider.nowInMilliseconds()
            it[timeKey] = millis
            saveIn(millis.milliSeconds)
        }
    }

    private fun calculateLastActivityTime() =
        lastActivityTime?.run { now() - this } ?: Duration.ZERO

    private fun calculateFirstActivityTime() =
        now() - installTime

    private suspend fun saveData(transform: suspend (MutablePreferences) -> Unit) {
        dataStore.edit(transform)
    }

    private fun now(): Duration = timeProvider.nowInMilliseconds().milliSeconds

    private val Long.milliSeconds: Duration get() = toDuration(DurationUnit.MILLISECONDS)

    private companion object {
        val SESSION_COUNT_KEY = intPreferencesKey("x3m_session_count")
        val INSTALL_TIME_KEY = longPreferencesKey("x3m_install_time")
        val LAST_ACTIVITY_TIME_KEY = longPreferencesKey("x3m_last_activity_time")
    }
}
