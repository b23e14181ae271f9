/*
 * Shows a floating launch button on the right side of an activity's root view, calls back when it
 * is tapped, and otherwise slides it away after a delay. A flag in the companion object is shared
 * by every instance, so while one button is on screen, further showIn calls do nothing. showIn
 * sets the flag and adds the view, and runCloseTimeOut schedules the exit. removeView detaches the
 * view and clears the flag, and both a tap and the end of the exit animation go through it.
 * Activities whose class is in the debugging suite package never get the button.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.xmediator.core.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.animation.AccelerateInterpolator
import kotlin.math.roundToInt

@Suppress("MaxLineLength")
internal class FloatingButton {
    private companion object {
        /**
         * Shared by all instances; it is true from the moment a button is added until removeView
         * runs.
         */
        private val isExecuting = AtomicBoolean(false)
    }

    /**
     * Uses the main dispatcher because the launched work touches views and starts an animator.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    internal fun showIn(activity: Activity, onClick: () -> Unit) {
        if (isADebuggingSuiteActivity(activity)) {
            return
        }
        if (isExecuting.get()) {
            return
        }

        isExecuting.set(true)
        // The button is added to the root above android.R.id.content, so it floats over the
        // activity's own layout.
        val viewGroup = activity
            .findViewById<ViewGroup>(android.R.id.content)
            .rootView as ViewGroup

        // Inflating with the parent but with attachToRoot set to false only resolves the layout
        // params; addView below does the attaching.
        val buttonView = LayoutInflater
            .from(activity)
            .inflate(
                R.layout.com_weldedor_layout_button_debugger_launch,
                viewGroup,
                false,
            )
        buttonView.setOnClickListener {
            onClick()
            removeView(viewGroup, buttonView)
        }
        buttonView.visibility = View.INVISIBLE
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        layoutParams.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        // This is a quarter of the root's current height, so 2000 px gives a 500 px top margin; a
        // root that is not yet laid out has height 0 and gets no margin.
        val marginTop = viewGroup.height / 4
        layoutParams.topMargin = marginTop
        viewGroup.addView(buttonView, layoutParams)

        buttonView.visibility = View.VISIBLE
        runCloseTimeOut(viewGroup, buttonView)
    }

    private fun isADebuggingSuiteActivity(activity: Activity) =
        activity.javaClass
            .name
            .startsWith("com.weldedor.android.xmediator.core.debuggingsuite")

    // Slides the button out to the side after a delay and then removes it.
    internal fun runCloseTimeOut(
        viewGroup: ViewGroup,
        buttonView: View,
    ) {
        coroutineScope.launch {
            // The button stays for 5 s, then slides out over 300 ms. A button already removed by
            // a tap is left alone, so its timer cannot remove a newer button's flag.
            delay(5_000)
            if (buttonView.parent == null) return@launch
            val animator =
                ObjectAnimator.ofFloat(buttonView, "translationX", 0f, buttonView.width.toFloat())
            animator.duration = 300
            animator.interpolator = AccelerateInterpolator()
            animator.addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        removeView(viewGroup, buttonView)
                    }
                },
            )
            animator.start()
        }
    }

    internal fun removeView(
        viewGroup: ViewGroup,
        buttonView: View,
    ) {
        viewGroup.removeView(buttonView)
        isExecuting.set(false)
    }

    private fun dpToPx(
        activity: Activity,
        dp: Int,
    ): Float {
        val density: Float = activity.getResources().getDisplayMetrics().density
        // Rounds to whole pixels, so 10 dp at density 2.625 is 26.25 and is returned as 26.0.
        return (dp * density).roundToInt().toFloat()
    }
}
