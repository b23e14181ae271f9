/*
 * Keeps parameter maps in a shared thread-safe map under random UUID keys. store returns only the
 * key, under local_params_id, and getAndForget reads a map once and then drops it.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object LocalParamsPrebidRepository {
    private val localParams: ConcurrentHashMap<String, Map<String,Any>> = ConcurrentHashMap()
    const val LOCAL_PARAMS_ID_KEY = "local_params_id"

    fun store(value: Map<String, Any>): Map<String,String> {
        val uniqueKey = getUniqueKey()
        localParams[uniqueKey] = value
        return mapOf(LOCAL_PARAMS_ID_KEY to uniqueKey)
    }

    fun getAndForget(key: String, extraData: Map<String, Any> = emptyMap()): Map<String, Any> {
        // An unknown key yields just extraData, and on a key clash extraData's value wins.
        val params = localParams[key].orEmpty() + extraData
        localParams.remove(key)
        return params
    }

    private fun getUniqueKey() = UUID.randomUUID().toString()
}
