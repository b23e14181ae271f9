package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Hands a suspended caller to callback code that may answer more than once or after the caller
 * was cancelled: only the first answer to a still-waiting caller resumes it, the rest are dropped.
 */
class SafeContinuation<T>(private val continuation: CancellableContinuation<T>) {

    private val resumed = AtomicBoolean(false)

    fun resume(value: T) {
        if (!resumed.compareAndSet(false, true)) {
            XMediatorLogger.debug { "Continuation already resumed, dropping $value" }
            return
        }
        if (continuation.isActive) continuation.resume(value)
    }
}
