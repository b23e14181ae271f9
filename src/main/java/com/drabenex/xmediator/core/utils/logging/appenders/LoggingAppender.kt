/*
 * A log sink that decides for itself whether to read the message.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import com.drabenex.xmediator.core.utils.logging.Level

interface LoggingAppender {
    fun sendLog(category: String, level: Level, message: () -> String)
}
