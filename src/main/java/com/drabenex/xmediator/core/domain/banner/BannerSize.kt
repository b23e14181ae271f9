/*
 * Gives each banner size a singleton carrying its fixed width and height, reached from the public
 * Banner.Size through from.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.api.Banner

sealed class BannerSize(
    val width: Int,
    val height: Int
) {
    object Phone : BannerSize(width = 320, height = 50)
    object Tablet : BannerSize(width = 728, height = 90)
    object Mrec : BannerSize(width = 300, height = 250)

    companion object {
        /**
         * This when has no else branch, so a new Banner.Size case will not compile until it is
         * mapped here.
         */
        fun from(bannerSize: Banner.Size) = when (bannerSize) {
            Banner.Size.Phone -> Phone
            Banner.Size.Tablet -> Tablet
            Banner.Size.Mrec -> Mrec
        }
    }
}
