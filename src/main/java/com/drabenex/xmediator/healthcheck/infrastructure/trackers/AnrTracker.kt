/*
 * Runs a daemon watcher thread that posts a tick to the main looper, sleeps for the timeout, then
 * checks whether the tick ran. initialize first deletes this type's events older than
 * maxRecordDays and then starts the watcher at most once per instance. Each detected ANR is logged
 * through the injected logger and stored as an event from an IO coroutine, so the watcher thread
 * never waits on storage.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.utils.getEpochDaysFromNow
import com.drabenex.xmediator.healthcheck.HealthTracker
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Watches the main thread: a tick posted to it that has not run after [anrTimeoutMillis] counts as
 * one ANR event, recorded once per blocked period.
 */
internal class AnrTracker(
    private val logger: (String) -> Unit,
    private val anrTimeoutMillis: Long = 5000L,
    private val maxRecordDays: Int = HealthTracker.DEFAULT_DB_OUTDATED,
    private val timeProvider: TimeProvider = DIComponent.standardClockTimeProvider,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : Tracker {

    private val started = AtomicBoolean(false)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val eventType = EventType.ANR.ordinal

    override suspend fun initialize(healthCheckRepository: HealthCheckRepository) {
        // The pruning runs on every call, even when the watcher is already running.
        healthCheckRepository.deleteOutdatedEvents(Calendar.getInstance().getEpochDaysFromNow(maxRecordDays), eventType)
        // compareAndSet lets only the first initialize start a thread, even if two calls race.
        if (started.compareAndSet(false, true)) {
            Thread({ watch(healthCheckRepository) }, "xmediator-anr-tracker").apply { isDaemon = true }.start()
        }
    }

    private fun watch(repository: HealthCheckRepository) {
        // Cleared as soon as a tick runs, so each blocked stretch is recorded once. With a 12 s
        // block and a 5000 ms timeout, the first check records one event, the second check records
        // nothing, and the flag resets once the main thread is free.
        var reported = false
        while (true) {
            val ticked = AtomicBoolean(false)
            mainHandler.post { ticked.set(true) }
            try {
                Thread.sleep(anrTimeoutMillis)
            } catch (e: InterruptedException) {
                // Interrupting the watcher thread ends the loop, and with it the tracking.
                return
            }
            if (ticked.get()) {
                reported = false
            } else if (!reported) {
                reported = true
                logger("ANR detected: main thread blocked for more than $anrTimeoutMillis ms")
                scope.launch {
                    repository.addEvent(Event(type = eventType, extraData = null, timestamp = timeProvider.nowInMilliseconds()))
                }
            }
        }
    }
}
