/*
 * A filled ad accepts only Show, which leads to showing, or Destroy; a second Load is rejected.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

internal object LoadedState : FullscreenState {
    override fun transition(action: FullscreenAction): FullscreenState? = when (action) {
        FullscreenAction.Show -> ShowingState
        FullscreenAction.Destroy -> DestroyedState
        else -> null
    }
}
