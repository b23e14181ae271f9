package com.drabenex.xmediator.core.domain.initialization

/**
 * The remote configuration sent with the init response: named JSON sections that outlive the
 * session until the next response replaces them.
 */
interface RemoteConfigRepository {
    suspend fun save(remoteConfig: Map<String, Any?>?)

    fun hasKey(key: String): Boolean

    /**
     * The section under key read as type, or null when it is absent or does not parse.
     */
    fun <T> get(key: String, type: Class<T>): T?
}
