/*
 * Animator listener for the floating button: it makes the view visible when an animation starts,
 * and when the animation ends it starts the button's close timeout.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup

internal class FloatingButtonAnimatorListener(
    private val button: FloatingButton,
    private val viewGroup: ViewGroup,
    private val buttonView: View,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        buttonView.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        button.runCloseTimeOut(viewGroup, buttonView)
    }
}
