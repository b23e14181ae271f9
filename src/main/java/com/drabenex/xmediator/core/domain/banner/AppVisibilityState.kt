/*
 * Exposes whether the app process is in the foreground as a cold Flow. Each collector adds its own
 * observer to the process lifecycle and first gets the current visibility. It then gets Foreground
 * on each resume and Background on each pause. The observer is removed when collection ends, and
 * consecutive repeated values are dropped.
 */
package com.drabenex.xmediator.core.domain.banner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.drabenex.xmediator.core.domain.banner.AppVisibility.Background
import com.drabenex.xmediator.core.domain.banner.AppVisibility.Foreground

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal open class AppVisibilityState(
    processLifecycle: LifecycleOwner = ProcessLifecycleOwner.get()
) {

    val appVisibilityFlow: Flow<AppVisibility> = callbackFlow {
        val callback = object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                trySendBlocking(Foreground)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                trySendBlocking(Background)
            }
        }

        // If the process is already resumed, adding the observer can replay ON_RESUME at once, and
        // the explicit send below then repeats Foreground; distinctUntilChanged collapses that
        // repeat.
        processLifecycle.lifecycle.addObserver(callback)

        // Sends the current visibility so a collector does not wait for the next resume or pause.
        // RESUMED or above counts as Foreground; STARTED alone counts as Background.
        trySendBlocking(processLifecycle.getAppVisibility())

        // Keeps the flow open until the collector cancels, then detaches the observer so the
        // lifecycle stops calling it.
        awaitClose {
            processLifecycle.lifecycle.removeObserver(callback)
        }
    }.distinctUntilChanged()

    private fun LifecycleOwner.getAppVisibility(): AppVisibility {
        return if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Foreground
        } else {
            Background
        }
    }
}
