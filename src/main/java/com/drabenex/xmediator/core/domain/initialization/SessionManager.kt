package com.drabenex.xmediator.core.domain.initialization

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns the client session id: a new one starts when the app returns to the foreground after
 * staying in the background for at least the inactive session time, and every observer is told.
 */
class SessionManager(
    private val timeProvider: TimeProvider,
    coroutineDispatchers: CoroutineDispatchers,
    lifecycleOwner: () -> LifecycleOwner = { ProcessLifecycleOwner.get() },
) : DefaultLifecycleObserver {

    @Volatile
    var sessionId: String = newSessionId()
        private set

    @Volatile
    private var inactiveSessionTime: Long = DEFAULT_INACTIVE_SESSION_TIME

    @Volatile
    private var backgroundSince: Long? = null

    private val observers = CopyOnWriteArrayList<SessionChangeObserver>()

    init {
        // Lifecycle observers must be added on the main thread.
        CoroutineScope(coroutineDispatchers.main).launch {
            lifecycleOwner().lifecycle.addObserver(this@SessionManager)
        }
    }

    fun addSessionChangeObserver(observer: SessionChangeObserver) {
        observers.addIfAbsent(observer)
    }

    /**
     * A missing value keeps the current inactive session time.
     */
    fun updateInactiveSessionTime(requestedTime: Long?) {
        requestedTime?.let { inactiveSessionTime = it }
    }

    override fun onStop(owner: LifecycleOwner) {
        backgroundSince = timeProvider.nowInMilliseconds()
    }

    override fun onStart(owner: LifecycleOwner) {
        val since = backgroundSince ?: return
        backgroundSince = null
        if (timeProvider.nowInMilliseconds() - since >= inactiveSessionTime) {
            sessionId = newSessionId()
            XMediatorLogger.info(Category.init) { "New session started: $sessionId" }
            observers.forEach { it.sessionChanged() }
        }
    }

    private fun newSessionId() = UUID.randomUUID().toString()

    private companion object {
        const val DEFAULT_INACTIVE_SESSION_TIME = 30 * 60 * 1000L
    }
}
