/*
 * The inputs of the fullscreen state machine: load outcomes, show outcomes and destroy, each a
 * singleton object matched by the states' when expressions.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

sealed class FullscreenAction {
    object Load : FullscreenAction()
    object Fill : FullscreenAction()
    object NoFill : FullscreenAction()
    object RequestFailed : FullscreenAction()
    object Show : FullscreenAction()
    object FailedToShow : FullscreenAction()
    object Dismissed : FullscreenAction()
    object Destroy : FullscreenAction()
}
