/*
 * Writes log messages to Android logcat, tagged with the category, at the priority matching the
 * level. Any other level is dropped without building the message.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import android.util.Log
import com.drabenex.xmediator.core.utils.logging.Level

internal class LocalLoggingAppender : LoggingAppender {

    override fun sendLog(category: String, level: Level, message: () -> String) {
        when (level) {
            Level.DEBUG -> Log.d("[XMed:$category]", message())
            Level.INFO -> Log.i("[XMed:$category]", message())
            Level.WARN -> Log.w("[XMed:$category]", message())
            Level.ERROR -> Log.e("[XMed:$category]", message())
            else -> {}
        }
    }

    /**
     * Any two instances are equal, since the class holds no state.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return true
    }

    override fun hashCode() = javaClass.hashCode()

    companion object
}
