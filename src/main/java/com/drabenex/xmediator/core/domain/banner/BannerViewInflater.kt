/*
 * Builds a BannerView that wraps a horizontally centered frame, sized by converting dp to pixels,
 * and swaps ad content into that frame. The BannerView also serves as the viewable, and its
 * visibility checks read the first child of that frame. After destroy both references are null, so
 * later inflate calls do nothing.
 */
package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlin.math.roundToInt

internal class BannerViewInflater(
    private val context: Context,
    private val bannerSize: Banner.Size
) : EmbeddableInflater {

    override var view: ViewGroup? = BannerView(context)
    override var viewable: Viewable? = view as? BannerView
    private var bannerFrameLayout: ViewGroup? = FrameLayout(context)

    init {
        view?.let { bannerView ->
            if (XMediatorToggles.isBannerBlockDescendantsFocusabilityEnabled) {
                bannerView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            bannerView.addView(
                bannerFrameLayout,
                FrameLayout.LayoutParams(
                    dpToPx(bannerSize.width),
                    dpToPx(bannerSize.height)
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            )
        }
    }

    override fun inflate(view: View) {
        // Clearing first leaves only one content view, so the visibility check finds the new view
        // at index zero.
        bannerFrameLayout?.removeAllViews()
        bannerFrameLayout?.addView(view)
    }

    override fun destroy() {
        bannerFrameLayout?.removeAllViews()
        view?.removeAllViews()
        bannerFrameLayout = null
        view = null
    }

    /**
     * Example: 320 dp at density 2.625 gives 840 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
