package com.drabenex.android.xmediator.unityproxy.executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs tasks one at a time, in order, on a single daemon thread, so callbacks reach Unity off the
 * main thread and in the order the SDK sent them.
 */
object BackgroundThreadExecutor : Executor {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "XMediator-Unity").apply { isDaemon = true }
    }

    override fun execute(command: Runnable) {
        executor.execute(command)
    }
}
