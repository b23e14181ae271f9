package com.drabenex.xmediator.core.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Turns callback code into a suspending call: [block] runs on [context] with a [SafeContinuation],
 * and the caller is suspended until a callback resumes it.
 */
suspend fun <T> wrapCallback(
    context: CoroutineContext,
    block: (SafeContinuation<T>) -> Unit
): T = withContext(context) {
    suspendCancellableCoroutine { continuation -> block(SafeContinuation(continuation)) }
}
