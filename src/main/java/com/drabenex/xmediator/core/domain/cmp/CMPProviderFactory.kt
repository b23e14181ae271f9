/*
 * Resolves the CMP provider by reflectively creating the Google UMP provider class. Any Throwable,
 * such as a missing class, is logged and turned into null.
 */
package com.drabenex.xmediator.core.domain.cmp

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.google_ads.XMediatorGoogleUMPCMPProvider

object CMPProviderFactory {
    fun get(): CMPProvider? {
        return try {
            XMediatorGoogleUMPCMPProvider::class.java.newInstance()
        } catch (ex: Throwable) {
            XMediatorLogger.warning { "Invalid CMP Instantiation: ${ex.message}" }
            XMediatorLogger.debug { ex.stackTraceToString() }
            null
        }
    }
}
