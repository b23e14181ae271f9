/*
 * A banner whose showing can be observed or whose visibility can be sampled.
 */
package com.drabenex.xmediator.core.domain.banner

import kotlinx.coroutines.flow.StateFlow

interface Viewable {
    val beingShownFlow: StateFlow<ViewVisibility>

    fun visibilityFor(area: VisibleArea): BannerVisibility
}
