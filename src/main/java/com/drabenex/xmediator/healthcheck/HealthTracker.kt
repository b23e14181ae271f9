/*
 * Connects the health trackers to a Room-backed event store. initialize opens the database and
 * repository on the IO dispatcher, then passes that repository to each tracker in list order.
 * External properties go only to trackers that implement ExternalTracker. The logger can be
 * replaced at any time and defaults to discarding messages.
 */
package com.drabenex.xmediator.healthcheck

import android.app.Application
import com.drabenex.xmediator.healthcheck.domain.ExternalProperty
import com.drabenex.xmediator.healthcheck.domain.ExternalTracker
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckRoomRepository
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.AnrTracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.CrashTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object HealthTracker {

    const val DEFAULT_DB_OUTDATED: Int = 7

    var logger: (String) -> Unit = { }

    /**
     * AnrTracker calls whatever logger holds at the time, so a later assignment reaches it.
     */
    private val trackers: List<Tracker> = listOf(
        AnrTracker(logger = { logger(it) }),
        CrashTracker()
    )

    fun initialize(application: Application) {
        // initialize returns before any tracker is set up, and the launched job is not kept, so
        // callers cannot wait for it or cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            val db = HealthCheckDatabase.getInstance(application)
            val repository = HealthCheckRoomRepository(db)
            trackers.forEach { tracker ->
                tracker.initialize(repository)
            }
        }
    }

    /**
     * The trackers exist as soon as the object is created, so this can run before initialize's
     * coroutine has finished.
     */
    fun addExternalProperty(externalProperty: ExternalProperty) {
        trackers.filterIsInstance<ExternalTracker>()
            .forEach { it.addExternalProperty(externalProperty) }
    }
}
