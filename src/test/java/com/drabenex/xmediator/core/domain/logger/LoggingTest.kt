/*
 * Checks two logging paths that follow stored toggles. The first test stores remote logging
 * toggles, sends log lines through RemoteLoggingAppenderWrapper to a local stub backend, and
 * counts the POST requests the backend receives. The second restarts LocalLogsService on the app
 * data store to show that a toggle from an init response applies from the next start.
 */
package com.drabenex.xmediator.core.domain.logger

import backend.BackendServer
import com.drabenex.xmediator.core.di.xMediatorDataStore
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun remoteAppenderSendsLinesFromTheStoredLevelUpInTheStoredCategories() {
        val collector = BackendServer.start(Path.of("stubs/backend/backend-data.json"))
        // Toggles saved through this repository are read by the wrapper's repository, which is
        // built on the same application.
        SharedPreferencesLoggerRepository(application)
            .save(setOf("xmediator_x3m_remote_logging_enabled", "remote_level_warn", "remote_category_init"))
        // The sends run on this executor. Shutting it down and awaiting termination below lets
        // queued requests finish before they are counted.
        val executor = Executors.newSingleThreadExecutor()
        val repository = SharedPreferencesLoggerRepository(application, appKey = "demo-app-key")
        val wrapper = RemoteLoggingAppenderWrapper(repository, host = { collector.url() }, executor = executor)
        // update reads the stored toggles: remote logging on, warn level and up, init category
        // only.
        wrapper.update()
        XMediatorLogger.addLoggingAppender(wrapper)

        // Of these four lines only the two at warn or above in the init category are expected to
        // be posted.
        XMediatorLogger.info(Category.init) { "below the level" }
        XMediatorLogger.warning(Category.waterfall) { "another category" }
        XMediatorLogger.warning(Category.init) { "sent" }
        XMediatorLogger.error(Category.init) { "sent too" }
        repository.clear()
        // After clear, update turns remote logging off, so the next error is not posted.
        wrapper.update()
        XMediatorLogger.error(Category.init) { "after a reset" }

        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
        XMediatorLogger.removeLoggingAppender(wrapper)
        collector.stop()
        assertEquals(2, collector.requests().count { it.startsWith("POST /v1/log ") })
    }

    @Test
    fun localLogsFollowTheStoredToggleFromTheNextStart() = runBlocking {
        val lines = mutableListOf<String>()
        val appender = object : LoggingAppender {
            override fun sendLog(category: String, level: Level, message: () -> String) {
                lines += message()
            }
        }
        // Each start builds a service on the same data store and runs its suspending init, as at
        // an app start.
        suspend fun start() = LocalLogsService(application.xMediatorDataStore, appender).apply { init() }

        // update stores the enabling toggle. Removing the appender after each run leaves only the
        // newest start to decide whether the appender is registered.
        start().update(response(setOf("xmediator_x3m_local_logs_enabled")))
        XMediatorLogger.removeLoggingAppender(appender)
        val restarted = start()
        XMediatorLogger.info { "enabled" }
        restarted.update(response(emptySet()))
        XMediatorLogger.removeLoggingAppender(appender)
        start()
        XMediatorLogger.info { "disabled" }
        // Only the line logged after a start with the toggle stored reaches the appender.
        assertEquals(listOf("enabled"), lines)
    }

    /**
     * An InitResponse in which only the toggle set carries test data.
     */
    private fun response(toggles: Set<String>) = InitResponse("s", emptyList(), 0, 0, 0, null, null, null, null, null, null, toggles)
}
