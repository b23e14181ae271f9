/*
 * Builds refresh timers that should run only while the app is in the foreground and the banner
 * view is shown. Each timer receives a boolean flow combined from the factory's app visibility
 * state and the caller's view visibility flow.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.banner.RefreshTimer
import com.drabenex.xmediator.core.domain.banner.ViewVisibility

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * Unless one is injected, a new AppVisibilityState is built by default and shared by every timer
 * this factory creates.
 */
internal class DefaultRefreshTimerFactory(
    private val appVisibilityState: AppVisibilityState = AppVisibilityState()
) : RefreshTimerFactory {
    /**
     * The combined flow emits only after both sources have emitted; for example, Foreground with a
     * hidden view yields false.
     */
    override fun create(
        coroutineContext: CoroutineContext,
        taskName: String,
        uuid: String,
        viewVisibilityStateFlow: StateFlow<ViewVisibility>
    ): RefreshTimer {
        // Joins the app visibility with the view visibility so the timer reacts to both
        val visibilityFlow = appVisibilityState.appVisibilityFlow.combine(
            viewVisibilityStateFlow
        ) { appVisibility, viewVisibility ->
            appVisibility == AppVisibility.Foreground && viewVisibility == ViewVisibility.Shown
        }
        // Each call builds a new timer, and the factory keeps no reference to it.
        return RefreshTimer(
            coroutineContext = coroutineContext,
            taskName = taskName,
            uuid = uuid,
            visibilityFlow = visibilityFlow
        )
    }
}
