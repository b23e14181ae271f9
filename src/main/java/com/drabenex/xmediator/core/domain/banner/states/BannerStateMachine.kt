/*
 * Starts in EmptyState. Transition asks the current state for its successor, stores it and runs
 * onSuccess. A null successor goes to onInvalidTransition instead, and onSuccess is skipped. A
 * Load in DestroyedState calls notifyLoadErrorAlreadyUsed.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.StateMachine

class BannerStateMachine(notifyLoadErrorAlreadyUsed: () -> Unit) {
    @JvmField
    val stateMachine: StateMachine<BannerAction> = StateMachine(EmptyState)

    init {
        stateMachine.addInvalidTransitionCallback(DestroyedState, BannerAction.Load) {
            notifyLoadErrorAlreadyUsed()
        }
    }

    internal val state: StateMachine.BaseState<BannerAction> get() = stateMachine.state

    fun transition(action: BannerAction, onSuccess: () -> Unit) {
        state.transition(action)?.let {
            stateMachine.state = it
            onSuccess()
        } ?: stateMachine.onInvalidTransition(state, action)
    }
}
