/*
 * Holds a thread-safe set of appenders and optional metadata. Every level helper goes through log,
 * which hands one lazily built message to all appenders.
 */
package com.drabenex.xmediator.core.utils.logging

import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The SDK's logger: hands each line to every registered appender, which decides whether and
 * where it goes. With no appender the message lambda is never run.
 */
object XMediatorLogger {

    /**
     * A copy-on-write set, so adding or removing appenders during a log call cannot break its
     * iteration, and the same appender is held only once.
     */
    private val appenders = CopyOnWriteArraySet<LoggingAppender>()

    @Volatile
    var metadata: Metadata? = null
        private set

    fun addLoggingAppender(appender: LoggingAppender) {
        appenders.add(appender)
    }

    fun removeLoggingAppender(appender: LoggingAppender) {
        appenders.remove(appender)
    }

    fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
    }

    fun log(level: Level, category: Category = Category.default, message: () -> String) {
        if (appenders.isEmpty()) return
        // The text is built at most once: if two appenders both read it, message runs a single
        // time, and if none reads it, message never runs.
        val text by lazy(message)
        appenders.forEach { it.sendLog(category.name, level) { text } }
    }

    fun debug(category: Category = Category.default, message: () -> String) = log(Level.DEBUG, category, message)

    fun info(category: Category = Category.default, message: () -> String) = log(Level.INFO, category, message)

    fun warning(category: Category = Category.default, message: () -> String) = log(Level.WARN, category, message)

    fun error(category: Category = Category.default, message: () -> String) = log(Level.ERROR, category, message)
}
