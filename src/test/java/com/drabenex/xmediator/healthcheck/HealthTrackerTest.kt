/*
 * Seeds the Room health-check database with crash and ANR events at known ages, then checks that
 * HealthTracker.initialize publishes a TOTAL_CRASH device property counting only the crashes of
 * the last week.
 */
package com.drabenex.xmediator.healthcheck

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckRoomRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthTrackerTest {

    @Test
    fun crashCountCoversTheLastWeekOfStoredCrashes() {
        val application = RuntimeEnvironment.getApplication()
        val repository = HealthCheckRoomRepository(HealthCheckDatabase.getInstance(application))
        val now = System.currentTimeMillis()
        // One day in milliseconds: 86 400 000.
        val day = 24 * 60 * 60 * 1000L
        runBlocking(Dispatchers.IO) {
            // Crashes 8 days ago, 1 day ago and now, plus one ANR now: only the last two crashes
            // fall within seven days, and the ANR is not counted, so 2 is expected.
            listOf(EventType.CRASH to now - 8 * day, EventType.CRASH to now - day, EventType.CRASH to now, EventType.ANR to now)
                .forEach { (type, time) -> repository.addEvent(Event(type = type.ordinal, extraData = null, timestamp = time)) }
        }

        HealthTracker.initialize(application)

        // The count is published in the background, so the test polls up to 500 times at 20 ms
        // (about 10 seconds) until the property appears.
        repeat(500) { if (DeviceProperties.getCustomProperty(Key.TOTAL_CRASH) == null) Thread.sleep(20) }
        assertEquals(2, DeviceProperties.getCustomProperty(Key.TOTAL_CRASH))
    }
}
