/*
 * Watches the accelerometer for a back-and-forth shake. When it sees one, it shows a floating
 * button in the most recently resumed activity, and tapping that button launches the debugging
 * suite. An activity lifecycle callback registered at construction keeps a weak reference to the
 * latest resumed activity. The start method seeds that reference and registers one sensor
 * listener. The listener compares each reading with the last strong one, which is held in locals
 * captured by its closure, so each start begins with fresh comparison state.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.DebuggingSuiteActivity
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.FloatingButton
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.sqrt

class OneShakeDetector(private val application: Application) : GestureDetector {

    /**
     * Runs on every resume, so the button follows the foreground activity even after start has set
     * a reference; the weak reference lets a finished activity be collected.
     */
    private val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            activityWeakReference = WeakReference(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private var activityWeakReference: WeakReference<Activity> = WeakReference(null)
    private var sensorListener: SensorEventListener? = null

    init {
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback)
    }

    override fun start(activityWeakReference: WeakReference<Activity>) {
        XMediatorLogger.info(Category.debuggingSuite) { "Starting one shake detector" }
        this.activityWeakReference = activityWeakReference

        // Seeded with gravity, which is below SHAKE_THRESHOLD, so the first strong reading can
        // only be remembered, never counted as a shake.
        var acceleration = SensorManager.GRAVITY_EARTH
        var lastXDirection = 0

        val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A repeated start replaces the listener of the one before, so only one fires the gesture.
        sensorListener?.let { sensorManager.unregisterListener(it) }
        sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event != null) {
                    val (x, y, z) = event.values

                    // Sign of x as -1 or 1; an x of exactly zero gives 0/0 = NaN, which toInt
                    // turns into 0, a third direction that differs from both.
                    val currentXDirection = (x / abs(x)).toInt()
                    val currentAcceleration = calculateAcceleration(x, y, z)

                    // Example: a reading of (-25, 20, 5) has magnitude sqrt(1050) ≈ 32.4 and
                    // direction -1, so it is stored; a following (28, 15, 5) has magnitude
                    // sqrt(1034) ≈ 32.2 and direction 1, so the gesture fires. Each later strong
                    // reversal fires it again.
                    if (isShaking(currentAcceleration, acceleration, currentXDirection, lastXDirection)) {
                        onGesture()
                    }

                    // Only strong movements are remembered for the next comparison
                    if (SHAKE_THRESHOLD < currentAcceleration) {
                        acceleration = currentAcceleration
                        lastXDirection = currentXDirection
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // The only unregister call is the one in start, made before a new listener takes this
        // one's place.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun onGesture() {
        XMediatorLogger.debug(Category.debuggingSuite) { "Shake gesture detected" }
        // Nothing is shown if the referenced activity has been collected; otherwise a new
        // FloatingButton is built for every detected shake.
        activityWeakReference.get()?.let { activity ->
            FloatingButton().showIn(activity = activity) {
                DebuggingSuiteActivity.launch(application)
            }
        }
    }

    /**
     * Magnitude of the acceleration vector with gravity included, so a device lying still reads
     * about GRAVITY_EARTH.
     */
    private fun calculateAcceleration(x: Float, y: Float, z: Float) =
        sqrt((x * x + y * y + z * z).toDouble()).toFloat()

    // A shake is two strong accelerations in opposite X directions
    private fun isShaking(currentAcceleration: Float, acceleration: Float, currentXDirection: Int, lastXDirection: Int) =
        SHAKE_THRESHOLD < currentAcceleration && SHAKE_THRESHOLD < acceleration && currentXDirection != lastXDirection

    companion object {
        private const val SHAKE_THRESHOLD = 30.0f
    }
}
