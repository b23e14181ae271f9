package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action.SaveAnr
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Saves the ANRs that ended earlier runs of the app (Android 11 and later keep their traces), when
 * the main thread's stack points at the SDK or an adapter. Each ANR is looked at once.
 */
internal class AnrHandler(
    private val context: Context,
    private val errorAttributionService: ErrorAttributionService,
    private val saveAnr: SaveAnr,
) {

    internal fun enable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching { saveNewAnrs() }
            .onFailure { XMediatorLogger.warning(Category.init) { "ANR tracker failed: ${it.message}" } }
        XMediatorLogger.info(Category.init) { "ANR tracker installed" }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun saveNewAnrs() {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val lastSeen = preferences.getLong(LAST_ANR_KEY, 0L)
        val anrs = context.getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter { it.reason == ApplicationExitInfo.REASON_ANR && it.timestamp > lastSeen }
        anrs.forEach { exitInfo ->
            val stacktrace = exitInfo.traceInputStream?.bufferedReader()?.use { it.readText() }?.mainThreadStack()
                ?: return@forEach
            errorAttributionService.findRelatedError(stacktrace)?.let { rule ->
                saveAnr.execute(stacktrace, rule, exitInfo.timestamp, exitInfo.description)
            }
        }
        anrs.maxOfOrNull { it.timestamp }?.let { preferences.edit().putLong(LAST_ANR_KEY, it).apply() }
    }

    // The block of the "main" thread in the ANR dump, up to the blank line that ends it.
    private fun String.mainThreadStack(): String {
        val lines = lines()
        val start = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (start < 0) return this
        return lines.drop(start).takeWhile { it.isNotBlank() }.joinToString("\n")
    }

    private companion object {
        const val PREFERENCES = "com.drabenex.xmediator.errortracking"
        const val LAST_ANR_KEY = "last_anr_timestamp"
    }
}
