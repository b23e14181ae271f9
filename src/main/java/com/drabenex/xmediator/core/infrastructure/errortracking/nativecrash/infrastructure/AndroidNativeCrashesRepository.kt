/*
 * Reads native crash exits from the system and keeps in a DataStore the time of the latest one
 * sent, so a crash is offered again until a send succeeds.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.nativecrash.infrastructure

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory
import kotlinx.coroutines.flow.first

/**
 * Native crashes that ended earlier runs, as the system recorded them (Android 11 and later).
 * Those already sent are skipped by their time.
 */
internal class AndroidNativeCrashesRepository(
    private val context: Context,
    private val dataStore: DataStore<Preferences>,
    private val errorReportFactory: ErrorReportFactory,
) {

    /**
     * Each call builds new reports with new ids, so the same crash yields a fresh report until
     * markAsSent moves the mark past it.
     */
    suspend fun findAll(): List<ErrorReport> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        // 0 when nothing was ever sent, so every recorded native crash qualifies.
        val lastSent = dataStore.data.first()[LAST_SENT_KEY] ?: 0L
        // Any failure of the system query yields an empty list.
        return runCatching {
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 0)
                .filter { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && it.timestamp > lastSent }
                .map { errorReportFactory.createNativeCrash(it.timestamp, it.description) }
        }.getOrDefault(emptyList())
    }

    suspend fun markAsSent(reports: List<ErrorReport>) {
        // Keeps only native crash reports and uses their millisecond date, and returns without
        // writing when there are none.
        val latest = reports.filter { it.type == ErrorReport.TYPE_NATIVE_CRASH }.mapNotNull { it.date?.time }.maxOrNull()
            ?: return
        // maxOf keeps the mark from moving backwards: a stored 5000 and a latest of 4000 leave
        // 5000.
        dataStore.edit { preferences ->
            preferences[LAST_SENT_KEY] = maxOf(latest, preferences[LAST_SENT_KEY] ?: 0L)
        }
    }

    private companion object {
        val LAST_SENT_KEY = longPreferencesKey("x3m_last_native_crash_sent")
    }
}
