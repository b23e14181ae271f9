/*
 * Forwards log lines to a remote collector. update caches the enabled levels and categories from
 * the repository, and sendLog filters against that cache. Each line that passes is prefixed with
 * the app key, a device id and the country, then queued as a plain-text POST on a single-thread
 * executor. The caller never waits on the network. Until update has run, the level set is empty
 * and every line is dropped.
 */
package com.drabenex.xmediator.core.domain.logger

import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends to the log collector the lines at or above the lowest level the back end enabled, in its
 * categories when any are set; update re-reads them from the repository.
 */
internal class RemoteLoggingAppenderWrapper(
    private val loggerRepository: SharedPreferencesLoggerRepository,
    private val host: () -> String = { HostSupplier.loggerHost },
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
) : LoggingAppender {

    // While this set is empty, sendLog sends nothing.
    @Volatile
    private var levels: Set<Level> = emptySet()

    // Stored upper-cased; when empty, every category passes.
    @Volatile
    private var categories: Set<String> = emptySet()

    fun update() {
        // Names are matched to Level constants ignoring case, and a name that matches no constant
        // is skipped rather than failing.
        levels = loggerRepository.getLevels()
            .mapNotNull { name -> Level.values().firstOrNull { it.name.equals(name, ignoreCase = true) } }
            .toSet()
        // Upper-casing here and in sendLog makes category matching case-insensitive.
        categories = loggerRepository.getCategories().map { it.uppercase() }.toSet()
    }

    override fun sendLog(category: String, level: Level, message: () -> String) {
        // A line passes when its level is at or above any enabled level, so enabling several
        // levels acts like enabling only the lowest of them. message() is not called for dropped
        // lines.
        if (levels.none { level >= it } || (categories.isNotEmpty() && category.uppercase() !in categories)) return
        // Metadata may be null. In that case xifv falls back to the repository's advertisingId and
        // country is printed as the text null.
        val metadata = XMediatorLogger.metadata
        val line = "app_key=${loggerRepository.appKey} xifv=${metadata?.xIfv ?: loggerRepository.advertisingId} " +
            "country=${metadata?.country} [$level][$category] ${message()}"
        // message() runs on the calling thread. Posts run one at a time on the executor, in the
        // order they were submitted.
        executor.execute { post(line) }
    }

    private fun post(line: String) {
        // Any exception from a bad host or from I/O is caught here and the line is dropped without
        // being logged.
        runCatching {
            // Trimming trailing slashes means a host given with or without a final "/" yields the
            // same URL.
            val connection = URL(host().trimEnd('/') + "/v1/log").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                // toByteArray encodes as UTF-8, which matches the declared charset.
                connection.outputStream.use { it.write(line.toByteArray()) }
                // Reading responseCode makes the request complete before disconnect; the code
                // itself is ignored.
                connection.responseCode
            } finally {
                // Runs even when opening the stream or writing fails.
                connection.disconnect()
            }
        }
    }
}
