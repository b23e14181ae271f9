package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToLong

internal class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyle
), Viewable {

    private var attached: Boolean = false
    /**
     * Starts as Hidden, because attached is still false at construction.
     */
    private val mutableStateFlow = MutableStateFlow(viewVisibility)
    override val beingShownFlow: StateFlow<ViewVisibility> = mutableStateFlow.asStateFlow()

    private val clipRect = Rect()
    private val childRect = Rect()
    private val intersectionRect = Rect()

    val obstructingViewInfo = ObstructingViewInfo()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        emitVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        emitVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        emitVisibility()
    }

    override fun setOnHierarchyChangeListener(listener: ViewGroup.OnHierarchyChangeListener?) {
        super.setOnHierarchyChangeListener(listener)
        emitVisibility()
    }

    override fun visibilityFor(area: VisibleArea): BannerVisibility {
        // Measures the grandchild: the view passed to inflate inside the inner frame, not the
        // fixed-size frame around it.
        return if (viewVisibility == ViewVisibility.Hidden) BannerVisibility.Hidden
        else calculateVisibility(
            getChildAt(0)
                ?.let { it as? ViewGroup }
                ?.getChildAt(0),
            area
        )
    }

    private fun calculateVisibility(view: View?, requiredVisibility: VisibleArea): BannerVisibility {
        // A missing child counts as Hidden, since a null view never equals VISIBLE.
        return if (view?.visibility != View.VISIBLE || view.parent == null) BannerVisibility.Hidden
        else if (XMediatorToggles.viewabilityObstructionDisabled) BannerVisibility.Visible
        else if (!view.getGlobalVisibleRect(clipRect)) BannerVisibility.Obstructed
        else {
            // Percentage scales the view's full area. For example, a 320x50 px view with value 0.5
            // needs 8000 px. Points is used as a pixel count directly.
            val areaInPixels = when (requiredVisibility) {
                is VisibleArea.Percentage -> (getArea(view) * requiredVisibility.value).roundToLong()
                is VisibleArea.Points -> requiredVisibility.value
            }
            // The clipped area is already too small, so the sibling scan is skipped.
            if (getArea(clipRect) < areaInPixels) {
                BannerVisibility.Obstructed
            } else if (isOverlapped(view, areaInPixels)) {
                BannerVisibility.Obstructed
            } else {
                BannerVisibility.Visible
            }
        }
    }

    private fun emitVisibility() {
        // Setting a StateFlow value never fails. An equal value does not notify collectors again.
        mutableStateFlow.tryEmit(viewVisibility)
    }

    private val viewVisibility: ViewVisibility
        get() = if (attached && isShown) ViewVisibility.Shown
        else ViewVisibility.Hidden

    /**
     * Widening to Long keeps width times height from overflowing Int.
     */
    private fun getArea(view: View): Long = view.width.toLong() * view.height
    private fun getArea(rect: Rect): Long = rect.width().toLong() * rect.height().toLong()

    /**
     * Check if the target view is overlapped by any of the sibling views drawn after it within its parent.
     *
     * The siblings of each ancestor are then checked recursively in the same way.
     * If any of them overlaps the target view, the method returns true; otherwise, it returns false.
     *
     * @param targetView The target view for which to determine if it is overlapped.
     * @param minVisiblePixels The minimum number of pixels that must remain visible.
     * @return `true` if the target view is overlapped; `false` otherwise.
     */
    private fun isOverlapped(targetView: View, minVisiblePixels: Long): Boolean {
        val parentView = targetView.parent as? View
        if (parentView is ViewGroup) {
            val childCount = parentView.childCount
            val targetPosition = parentView.indexOfChild(targetView)

            // Only siblings after the target in child order are checked. Each one is tested alone
            // against clipRect, so partial overlaps from several siblings are not added up.
            for (i in targetPosition + 1 until childCount) {
                val siblingView = parentView.getChildAt(i)
                if (
                // ignore views out of screen and invisible views
                    siblingView.getGlobalVisibleRect(childRect) && siblingView.isShown &&
                    // ignore views that do not intersect with the target view
                    intersectionRect.setIntersect(clipRect, childRect) &&
                    // if the visible area of the target view without the intersection is smaller than the required area, it's not visible
                    getArea(clipRect) - getArea(intersectionRect) < minVisiblePixels
                ) {
                    // These fields are written only on a hit, so an unobstructed result leaves the
                    // earlier values in place.
                    obstructingViewInfo.className = siblingView.javaClass.name
                    obstructingViewInfo.parentClassname = siblingView.parent?.javaClass?.name
                    obstructingViewInfo.contentDescription =
                        siblingView.contentDescription?.toString()

                    return true
                }
            }
            // The check climbs through the ancestors until a parent is not a ViewGroup.
            return isOverlapped(parentView, minVisiblePixels)
        }

        return false
    }
}
