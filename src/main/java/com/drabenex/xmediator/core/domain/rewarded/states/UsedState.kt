package com.drabenex.xmediator.core.domain.rewarded.states

/**
 * After a show, the ad can neither be loaded nor shown again.
 */
internal object UsedState : FullscreenState {
    override fun transition(action: FullscreenAction): FullscreenState? = when (action) {
        FullscreenAction.Destroy -> DestroyedState
        else -> null
    }
}
