/*
 * Runs a generic state machine in which each state picks its own successor for an action. A null
 * successor counts as an invalid transition, which is reported to registered callbacks filtered by
 * state and action.
 */
package com.drabenex.xmediator.core.domain

class StateMachine<Action>(initialState: BaseState<Action>) {
    private val invalidTransitionCallbacks: MutableSet<(state: BaseState<Action>, action: Action) -> Unit> =
        mutableSetOf()

    var state: BaseState<Action> = initialState

    /**
     * On a valid move the state is replaced before onSuccess runs; on an invalid one the state
     * stays and onSuccess is skipped.
     */
    fun transition(action: Action, onSuccess: () -> Unit) {
        this.state.transition(action)?.let {
            state = it
            onSuccess()
        } ?: onInvalidTransition(state, action)
    }

    fun addInvalidTransitionCallback(
        state: BaseState<Action>,
        action: Action,
        invalidTransitionCallback: () -> Unit
    ) {
        // Each registration adds a new lambda, so registering the same pair twice fires both;
        // matching uses equals on state and action.
        invalidTransitionCallbacks.add(
            { currentState, currentAction ->
                // Only fires for the registered state/action pair
                if (currentState == state && currentAction == action) invalidTransitionCallback()
            }
        )
    }

    fun onInvalidTransition(state: BaseState<Action>, action: Action) {
        invalidTransitionCallbacks.forEach { invalidTransitionCallback ->
            invalidTransitionCallback(
                state,
                action
            )
        }
    }

    interface BaseState<Action> {
        /**
         * Rejects every action by default, so a state overrides this only for the actions it
         * accepts.
         */
        fun transition(action: Action): BaseState<Action>? {
            return null
        }
    }
}
