/*
 * Three outcomes of sampling how much of a banner can be seen.
 */
package com.drabenex.xmediator.core.domain.banner

enum class BannerVisibility {
    Visible,
    Obstructed,
    Hidden,
}
