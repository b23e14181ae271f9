/*
 * The instance being loaded and the time its load started.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

internal data class CurrentInstance(
    val configuration: WaterfallAdapterConfiguration,
    val startTime: Long,
)
