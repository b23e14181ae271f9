/*
 * Whether a banner is being shown, as published by Viewable.beingShownFlow.
 */
package com.drabenex.xmediator.core.domain.banner

enum class ViewVisibility {
    Shown,
    Hidden,
}
