/*
 * Keeps a count of crash events across app runs and publishes it as a device property and a report
 * entry. `initialize` sets the repository on a background IO scope and then, in one coroutine,
 * drops outdated crash events, records a crash if Firebase reports one from the previous run, and
 * recounts. `addExternalProperty` sends each key/value pair to both the Firebase and Bugsnag
 * helpers on that same scope. `getReport` reads whatever count the last recount stored.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.utils.getEpochDaysFromNow
import com.drabenex.xmediator.healthcheck.HealthTracker
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.domain.ExternalProperty
import com.drabenex.xmediator.healthcheck.domain.ExternalTracker
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal class CrashTracker(
    private val maxRecordDays: Int = HealthTracker.DEFAULT_DB_OUTDATED,
    private val timeProvider: TimeProvider = DIComponent.standardClockTimeProvider,
) : ExternalTracker {

    /**
     * Assigned only inside the coroutine that `initialize` launches, and `trackLastCrash` and
     * `updateProperties` run after it in that same coroutine.
     */
    private lateinit var repository: HealthCheckRepository
    private val trackingProperty: String = Key.TOTAL_CRASH.name.lowercase(Locale.US)
    private val eventType: Int = EventType.CRASH.ordinal
    /**
     * Because of `&&`, this flag is only consumed once Firebase reports a crash, so at most one
     * event is added per process even if `initialize` runs again.
     */
    private val isCrashNotRegistered = AtomicBoolean(true)

    /**
     * Stays at 0 until `updateProperties` runs, so a `getReport` call before that yields the pair
     * `"total_crash"` to 0.
     */
    private var lastReport: Pair<String, Any> = trackingProperty to 0
    private val bugsnagHelper = BugsnagHelper()
    private val firebaseHelper = FirebaseHelper()
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun addExternalProperty(externalProperty: ExternalProperty) {
        scope.launch {
            addToFirebase(externalProperty)
            addToBugsnag(externalProperty)
        }
    }

    override suspend fun initialize(healthCheckRepository: HealthCheckRepository) {
        // The call returns once this coroutine is launched. Deleting before counting keeps expired
        // crashes out of the total, and the newly added crash is included.
        scope.launch {
            this@CrashTracker.repository = healthCheckRepository
            repository.deleteOutdatedEvents(Calendar.getInstance().getEpochDaysFromNow(maxRecordDays), eventType)
            trackLastCrash()
            updateProperties()
        }
    }

    private suspend fun updateProperties() {
        // A null count from the repository becomes 0.
        val totalCrashes: Int = repository.getEventCountByType(eventType = eventType) ?: 0
        lastReport = lastReport.copy(second = totalCrashes)
        DeviceProperties.addCustomProperty(Pair(trackingProperty, totalCrashes), InfoLevel.UNSET)
    }

    override fun getReport(): Map<String, Any?> {
        return mapOf(lastReport)
    }

    private fun addToBugsnag(property: ExternalProperty) {
        bugsnagHelper.addMetadata(property.key, property.value)
    }

    private fun addToFirebase(property: ExternalProperty) {
        firebaseHelper.setCustomKey(property.key, property.value)
    }

    private suspend fun trackLastCrash() {
        if (didCrashOnPreviousExecution() && isCrashNotRegistered.compareAndSet(true, false)) {
            val event = Event(
                0L,
                eventType,
                null,
                timeProvider.nowInMilliseconds(),
            )
            repository.addEvent(event = event)
            HealthTracker.logger("Crash detected on previous execution")
        }
    }

    private fun didCrashOnPreviousExecution(): Boolean {
        return firebaseHelper.didCrashOnPreviousExecution()
    }
}
