/*
 * Registers itself with the process-wide lifecycle and logs one INFO line under APP-LIFECYCLE each
 * time the app starts or stops being visible.
 */
package com.drabenex.xmediator.core.utils.logging

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs when the app goes to the foreground or the background.
 */
class AppLifecycleLogger : DefaultLifecycleObserver {

    private val category = Category("APP-LIFECYCLE")

    /**
     * Switches to the main thread because lifecycle observers must be added there.
     */
    suspend fun subscribeToLifecycleEvents() = withContext(Dispatchers.Main) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppLifecycleLogger)
    }

    override fun onStart(owner: LifecycleOwner) {
        XMediatorLogger.info(category) { "App in foreground" }
    }

    override fun onStop(owner: LifecycleOwner) {
        XMediatorLogger.info(category) { "App in background" }
    }
}
