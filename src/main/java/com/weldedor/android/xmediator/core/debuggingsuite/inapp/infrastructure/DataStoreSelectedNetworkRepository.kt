/*
 * Keeps the in-app testing selection as a single string entry in a Preferences DataStore. Save
 * writes it, clear removes it, and a flow reports the current value.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The network chosen for in-app testing, kept across app starts until the test is finished.
 */
class DataStoreSelectedNetworkRepository(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Emits null while the key is absent. distinctUntilChanged suppresses emissions caused by
     * other keys of the same store changing while this value stays the same.
     */
    fun selectedNetwork(): Flow<String?> =
        dataStore.data.map { it[selectedNetworkKey] }.distinctUntilChanged()

    suspend fun save(networkName: String) {
        // edit applies the change atomically and suspends until it is persisted. Saving a second
        // time overwrites the first name.
        dataStore.edit { it[selectedNetworkKey] = networkName }
    }

    suspend fun clear() {
        // After removal, selectedNetwork emits null.
        dataStore.edit { it.remove(selectedNetworkKey) }
    }

    private companion object {
        /**
         * This key name identifies the stored value. Renaming it would leave any earlier selection
         * unreadable.
         */
        val selectedNetworkKey = stringPreferencesKey("debugging_suite_selected_network")
    }
}
