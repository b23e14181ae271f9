/*
 * Checks shake detection: weak swings leave the screen unchanged, while strong ones add a button
 * that opens the debugging suite. Robolectric's sensor manager has no accelerometer until one is
 * added. Detection also needs both the test-device setting and the app toggle, so all three are in
 * place before the SDK starts. Sensor events are then sent to whatever listener the SDK
 * registered.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drabenex.xmediator.core.di.xMediatorDataStore
import com.drabenex.xmediator.core.infrastructure.providers.DataStoreTestDeviceSettingsRepository
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.await
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.DebuggingSuiteActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class OneShakeDetectorTest {

    @Test
    fun shakeShowsTheButtonThatOpensTheSuite() {
        val app = RuntimeEnvironment.getApplication()
        val sensorManager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensorManager.addSensor(accelerometer)
        // Shake detection runs on a test device whose app has its toggle on.
        runBlocking { DataStoreTestDeviceSettingsRepository(app.xMediatorDataStore).setTestDevice(true) }
        val activity = SuiteHost.activity()
        SuiteHost.startWith(activity, SuiteHost.demoAppData { it.getAsJsonArray("toggles").add("xmediator_x3m_debugger_suite_shake_detection_enabled") })
        // Events sent before the SDK registers its listener would be lost, so the test waits for
        // one.
        await { sensorManager.listeners.firstOrNull() }
        fun move(vararg x: Float) = x.forEach {
            // Only the x value varies. y and z stay at 3 and 9 in every event.
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(it, 3f, 9f)).build())
        }
        // Searches the whole window depth-first and returns the first TextView whose text is
        // Debugging suite, or null if there is none.
        fun button(view: View = activity.window.decorView): View? = when {
            view is TextView && view.text == "Debugging suite" -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it)) }
            else -> null
        }

        // Swings of up to 20 either way must not count as a shake.
        move(12f, -12f, 20f, -20f)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(button())

        // Two swings of 35 either way must be enough to show the button.
        move(35f, -35f)
        val button = await { button() }
        // Showing the button must not open the suite by itself. Only the click does.
        assertNull(shadowOf(app).nextStartedActivity)
        button.performClick()
        SuiteHost.started(DebuggingSuiteActivity::class.java)
    }
}
