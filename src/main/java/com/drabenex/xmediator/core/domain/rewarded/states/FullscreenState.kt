/*
 * Ties every fullscreen ad state to FullscreenAction, so each state's transition maps an action to
 * the next state or null.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine

internal interface FullscreenState : StateMachine.BaseState<FullscreenAction>
