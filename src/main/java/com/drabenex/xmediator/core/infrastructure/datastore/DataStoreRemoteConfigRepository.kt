/*
 * Stores the remote config map as one JSON string in preferences and answers lookups from an
 * in-memory JsonObject. save sets the memory copy before writing to disk, so reads see it at once.
 * The first read without a memory copy blocks while it loads and parses the stored string, then
 * caches the result.
 */
package com.drabenex.xmediator.core.infrastructure.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.domain.initialization.RemoteConfigRepository
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Keeps the whole remote config as one JSON object; each save replaces it. Reads come from memory
 * after the first one.
 */
internal class DataStoreRemoteConfigRepository(
    private val dataStore: DataStore<Preferences>,
    private val gson: Gson = Gson(),
) : RemoteConfigRepository {

    @Volatile
    private var config: JsonObject? = null

    override suspend fun save(remoteConfig: Map<String, Any?>?) {
        // A null map is saved as an empty object, so later reads find no keys instead of failing.
        val json = gson.toJsonTree(remoteConfig.orEmpty()).asJsonObject
        config = json
        dataStore.edit { it[REMOTE_CONFIG_KEY] = json.toString() }
    }

    override fun hasKey(key: String): Boolean = snapshot().has(key)

    /**
     * A value that Gson cannot convert to the requested type yields null, the same as a missing
     * key.
     */
    override fun <T> get(key: String, type: Class<T>): T? =
        snapshot().get(key)?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }

    /**
     * A missing or unparsable stored string becomes an empty object. That empty object is cached
     * as well, so disk is not read again until the next save replaces it.
     */
    private fun snapshot(): JsonObject = config ?: runBlocking {
        dataStore.data.first()[REMOTE_CONFIG_KEY]
            ?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() }
            ?: JsonObject()
    }.also { config = it }

    private companion object {
        val REMOTE_CONFIG_KEY = stringPreferencesKey("x3m_remote_config")
    }
}
