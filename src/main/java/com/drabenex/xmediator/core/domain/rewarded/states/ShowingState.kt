/*
 * A dismissal or a failure to show both lead to the used state; otherwise only Destroy is
 * accepted.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

internal object ShowingState : FullscreenState {
    override fun transition(action: FullscreenAction): FullscreenState? = when (action) {
        FullscreenAction.Dismissed, FullscreenAction.FailedToShow -> UsedState
        FullscreenAction.Destroy -> DestroyedState
        else -> null
    }
}
