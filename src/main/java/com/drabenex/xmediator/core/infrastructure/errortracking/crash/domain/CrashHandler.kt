/*
 * Installs itself as the process-wide default uncaught exception handler. It saves a crash only
 * when the attribution service links it to a rule, and then passes every crash on to the handler
 * that was installed before.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain

import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class CrashHandler(
    private val saveCrash: SaveCrash,
    private val errorAttributionService: ErrorAttributionService,
) : Thread.UncaughtExceptionHandler {

    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    internal fun enable() {
        installCrashTracker()
    }

    /**
     * Errors from finding or saving are swallowed by runCatching, so the earlier handler still
     * runs. Crashes with no related rule are not saved.
     */
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        runCatching {
            errorAttributionService.findRelatedError(exception)?.let { rule ->
                saveCrash.execute(exception, rule)
            }
        }.also {
            defaultExceptionHandler?.uncaughtException(thread, exception)
        }
    }

    private fun installCrashTracker() {
        // The previous default is captured before it is replaced so that crashes still reach it.
        // It is null when no default was set.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        XMediatorLogger.info(Category.init) { "Crash tracker installed" }
    }
}
