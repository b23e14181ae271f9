package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View

/**
 * Watches the activity's root view and, after each layout, brings the banner view back above
 * whatever was laid out over it.
 */
internal class BannerOnTopHierarchyLayoutChangeListener(
    private val bannerView: View
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        bannerView.ensureIsOnTop()
    }
}
