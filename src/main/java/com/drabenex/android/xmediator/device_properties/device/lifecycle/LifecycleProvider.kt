/*
 * Reports whether the app process is in the foreground and which lifecycle phase it is in. The
 * state is read fresh from the process lifecycle on every getInfoMap call. It is mapped to two
 * enums, whose names are lowercased under the US locale to form the map values. The info level is
 * ignored, and the provider keeps no state, so initialize and close do nothing.
 */
package com.drabenex.android.xmediator.device_properties.device.lifecycle

import android.app.Application

import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.Lifecycle.State.CREATED
import androidx.lifecycle.Lifecycle.State.RESUMED
import androidx.lifecycle.Lifecycle.State.STARTED
import androidx.lifecycle.ProcessLifecycleOwner

import com.drabenex.android.xmediator.device_properties.domain.AppVisibility
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.LifecycleStatus
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key

import java.util.Locale

internal class LifecycleProvider : PropertyProvider {

    override fun initialize(application: Application) = Unit

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        val state = ProcessLifecycleOwner.get().lifecycle.currentState

        val appVisibility = state.toAppVisibility()
        val lifecycleStatus = state.toLifecycleStatus()

        return mapOf(
            key(Key.LIFECYCLE_APP_VISIBILITY) to appVisibility.name.lowercase(Locale.US),
            key(Key.LIFECYCLE_STATUS) to lifecycleStatus.name.lowercase(Locale.US)
        )
    }

    private fun State.toAppVisibility(): AppVisibility {
        // Only RESUMED counts as foreground, so a process that is STARTED but not resumed is
        // reported as background.
        return if (isAtLeast(RESUMED)) {
            AppVisibility.FOREGROUND
        } else {
            AppVisibility.BACKGROUND
        }
    }

    private fun State.toLifecycleStatus(): LifecycleStatus {
        return when {
            isAtLeast(RESUMED) -> {
                LifecycleStatus.RESUMED
            }

            // Checks run from the highest state down, so STARTED without RESUMED maps to PAUSED,
            // and INITIALIZED or DESTROYED fall through to UNKNOWN.
            isAtLeast(STARTED) -> {
                LifecycleStatus.PAUSED
            }

            isAtLeast(CREATED) -> {
                LifecycleStatus.CREATED
            }

            else -> {
                LifecycleStatus.UNKNOWN
            }
        }
    }

    override fun close() = Unit
}
