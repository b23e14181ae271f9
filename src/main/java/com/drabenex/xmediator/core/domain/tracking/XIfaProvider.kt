package com.drabenex.xmediator.core.domain.tracking

/**
 * The SDK's own identifier for this installation.
 */
interface XIfaProvider {
    suspend fun provide(): String
}
