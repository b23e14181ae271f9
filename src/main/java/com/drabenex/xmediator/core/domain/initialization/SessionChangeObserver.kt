/*
 * The single callback SessionManager invokes on each registered observer when a new session id
 * starts.
 */
package com.drabenex.xmediator.core.domain.initialization

fun interface SessionChangeObserver {
    fun sessionChanged()
}
