/*
 * The starting state accepts only Load, which leads to loading, and Destroy; any other action is
 * rejected.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

internal object EmptyState : FullscreenState {
    override fun transition(action: FullscreenAction): FullscreenState? = when (action) {
        FullscreenAction.Load -> LoadingState
        FullscreenAction.Destroy -> DestroyedState
        else -> null
    }
}
