package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Log category for banner messages from this proxy.
 */
private val loggerCategory = Category("BANNER-UNITY")
val Category.Companion.BannerUnity: Category get() = loggerCategory

// Brings the view to the front when it is not the last child of its parent
internal fun View.ensureIsOnTop() {
    // A detached view has nothing to reorder, so it is left alone.
    val parentGroup = parent as? ViewGroup ?: return
    val childIndex = parentGroup.indexOfChild(this)
    // The last child of a ViewGroup is drawn on top of its siblings.
    val isChildLocatedAtTheEnd = childIndex == parentGroup.childCount - 1
    if (!isChildLocatedAtTheEnd) {
        XMediatorLogger.debug(Category.BannerUnity) { "Banner view is not on top, bringing it to front" }
        this.bringToFront()
    }
}
