/*
 * A horizontal toolbar that centers its children vertically and holds a navigation icon, any
 * children declared in the layout and image buttons added through a small builder. The icon is
 * added in init, so it sits ahead of children the layout inflater adds after construction, and
 * builder buttons are appended at the end.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.main.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * The suite's toolbar: a navigation icon at the start, then any children the layout gives it and
 * the action buttons added with [buttons].
 */
class X3MToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Hidden until setNavigationAction is called, so a toolbar without a navigation action shows
     * no icon.
     */
    private val navigationIcon = ImageView(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        contentDescription = context.getString(android.R.string.cancel)
        visibility = View.GONE
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(navigationIcon)
    }

    /**
     * Calling this again replaces the previous click action, and the icon stays visible.
     */
    fun setNavigationAction(action: () -> Unit) {
        navigationIcon.visibility = View.VISIBLE
        navigationIcon.setOnClickListener { action() }
    }

    /**
     * Runs the block on a new Buttons receiver; each button call inside it appends one image
     * button to this toolbar.
     */
    fun buttons(block: Buttons.() -> Unit) {
        Buttons().block()
    }

    inner class Buttons {
        /**
         * Buttons is an inner class, so addView and context here refer to the enclosing toolbar.
         */
        fun button(block: ToolbarButton.() -> Unit) {
            val spec = ToolbarButton().apply(block)
            addView(
                ImageView(context).apply {
                    id = spec.id
                    setImageResource(spec.icon)
                    // contentDescription is resolved with getString, so it must be set to a string
                    // resource id before the block ends.
                    contentDescription = context.getString(spec.contentDescription)
                    setOnClickListener { spec.action() }
                }
            )
        }
    }

    /**
     * Mutable spec filled in by the builder block. It starts with no view id, zero resource ids
     * and an action that does nothing.
     */
    class ToolbarButton {
        var id: Int = View.NO_ID
        var icon: Int = 0
        var contentDescription: Int = 0
        var action: () -> Unit = {}
    }
}
