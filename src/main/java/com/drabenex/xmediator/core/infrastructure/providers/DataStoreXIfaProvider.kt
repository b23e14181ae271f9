package com.drabenex.xmediator.core.infrastructure.providers

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import java.util.UUID

/**
 * The identifier is made on first use and kept in the data store, so it stays the same across
 * starts until the app's data is cleared.
 */
class DataStoreXIfaProvider(
    private val dataStore: DataStore<Preferences>,
) : XIfaProvider {

    @Volatile
    private var xIfa: String? = null

    override suspend fun provide(): String {
        xIfa?.let { return it }
        var value = ""
        // edit runs atomically, so two first callers agree on one identifier.
        dataStore.edit { preferences ->
            value = preferences[XIFA_KEY] ?: UUID.randomUUID().toString().also { preferences[XIFA_KEY] = it }
        }
        return value.also { xIfa = it }
    }

    private companion object {
        val XIFA_KEY = stringPreferencesKey("x3m_xifa")
    }
}
