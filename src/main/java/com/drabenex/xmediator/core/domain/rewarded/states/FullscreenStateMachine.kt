package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine

/**
 * The life of one fullscreen ad. Rejected loads and shows are reported through the given
 * callbacks: a load or show once the ad has been used or destroyed, a show before any load and a
 * show while loading.
 */
internal class FullscreenStateMachine(
    notifyLoadErrorAlreadyUsed: () -> Unit,
    notifyShowErrorAlreadyUsed: () -> Unit,
    notifyShowErrorNotRequested: () -> Unit,
    notifyShowErrorLoading: () -> Unit,
) {
    val stateMachine: StateMachine<FullscreenAction> = StateMachine(EmptyState)

    init {
        listOf(ShowingState, UsedState, DestroyedState).forEach { used ->
            stateMachine.addInvalidTransitionCallback(used, FullscreenAction.Load, notifyLoadErrorAlreadyUsed)
            stateMachine.addInvalidTransitionCallback(used, FullscreenAction.Show, notifyShowErrorAlreadyUsed)
        }
        stateMachine.addInvalidTransitionCallback(EmptyState, FullscreenAction.Show, notifyShowErrorNotRequested)
        stateMachine.addInvalidTransitionCallback(LoadingState, FullscreenAction.Show, notifyShowErrorLoading)
    }

    val state: StateMachine.BaseState<FullscreenAction> get() = stateMachine.state
}
