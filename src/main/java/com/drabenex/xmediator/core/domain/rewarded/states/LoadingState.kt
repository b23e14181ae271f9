package com.drabenex.xmediator.core.domain.rewarded.states

/**
 * A failed load leaves the ad ready to be loaded again.
 */
internal object LoadingState : FullscreenState {
    override fun transition(action: FullscreenAction): FullscreenState? = when (action) {
        FullscreenAction.Fill -> LoadedState
        FullscreenAction.NoFill, FullscreenAction.RequestFailed -> EmptyState
        FullscreenAction.Destroy -> DestroyedState
        else -> null
    }
}
