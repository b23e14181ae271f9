/*
 * Installs process-wide StrictMode thread and VM policies that detect every kind of violation.
 * Below Android P the platform only logs violations. From P on, one background executor receives
 * each violation and logs a warning only when the class name of some stack frame starts with one
 * of the package prefixes.
 */
package com.drabenex.xmediator.core.domain.strictmode

import android.os.Build
import android.os.StrictMode
import android.os.strictmode.Violation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.Executors

/**
 * Turns on StrictMode detection for the process and logs each violation raised from SDK or
 * adapter code.
 */
class StrictModeService(
    private val packagePrefixes: List<String> = listOf("com.drabenex.xmediator", "com.weldedor.android.xmediator"),
) {

    private val category = Category("STRICT-MODE")

    fun initialize() {
        // penaltyListener needs API 28, so older versions fall back to penaltyLog with no
        // filtering by package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
            return
        }
        val executor = Executors.newSingleThreadExecutor()
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().detectAll().penaltyListener(executor, ::onViolation).build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder().detectAll().penaltyListener(executor, ::onViolation).build()
        )
        XMediatorLogger.info(category) { "Strict mode violations detection enabled" }
    }

    private fun onViolation(violation: Violation) {
        val frames = violation.stackTrace.map { it.className }
        // A violation counts when any frame matches any prefix, so a frame in
        // com.drabenex.xmediator.core is enough even when the top frame is app code.
        if (frames.any { frame -> packagePrefixes.any { frame.startsWith(it) } }) {
            XMediatorLogger.warning(category) { "StrictMode violation: $violation\n${violation.stackTrace.joinToString("\n")}" }
        }
    }
}
