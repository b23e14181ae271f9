package com.drabenex.xmediator.core.domain.mediation.adapters

import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference

/**
 * Holds a watched object only weakly and warns when it is still reachable some seconds later.
 */
object LeakDetectorDefault : LeakDetector {
    private const val CHECK_DELAY_MILLIS = 5000L

    override fun watch(watchedObject: Any, description: String) {
        val reference = WeakReference(watchedObject)
        val className = watchedObject.javaClass.name
        Handler(Looper.getMainLooper()).postDelayed({
            Runtime.getRuntime().gc()
            if (reference.get() != null) {
                XMediatorLogger.warning { "Possible leak: $className is still in memory ($description)" }
            }
        }, CHECK_DELAY_MILLIS)
    }
}
