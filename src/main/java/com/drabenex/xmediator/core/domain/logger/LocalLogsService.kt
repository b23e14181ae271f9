package com.drabenex.xmediator.core.domain.logger

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import kotlinx.coroutines.flow.first

/**
 * Sends the SDK's logs to logcat when the back end asks for it. The choice is kept, so the next
 * start logs from its first line; turning it off takes effect at that next start.
 */
class LocalLogsService(
    private val dataStore: DataStore<Preferences>,
    private val appender: LoggingAppender = LocalLoggingAppender(),
) {

    suspend fun init() {
        if (dataStore.data.first()[LOCAL_LOGS_KEY] == true) enable()
    }

    suspend fun update(initResponse: InitResponse) {
        val enabled = initResponse.toggles.contains(LOCAL_LOGS_TOGGLE)
        dataStore.edit { it[LOCAL_LOGS_KEY] = enabled }
        if (enabled) enable()
    }

    private fun enable() = XMediatorLogger.addLoggingAppender(appender)

    private companion object {
        const val LOCAL_LOGS_TOGGLE = "xmediator_x3m_local_logs_enabled"
        val LOCAL_LOGS_KEY = booleanPreferencesKey("x3m_local_logs_enabled")
    }
}
