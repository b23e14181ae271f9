/*
 * Declares two Preferences DataStores on Context with different file names, so general SDK
 * settings and waterfall data live in separate files.
 */
package com.drabenex.xmediator.core.di

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Shared by the test-device settings repository and the XIfa provider.
 */
internal val Context.xMediatorDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "xmediator_datastore"
)

internal val Context.waterfallDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "xmediator_waterfall_datastore"
)
