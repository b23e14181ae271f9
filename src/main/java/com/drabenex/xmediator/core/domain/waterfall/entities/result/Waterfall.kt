package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

/**
 * The back end's answer for one load: instances in priority order and, optionally, fast
 * impression instances tried first.
 */
data class Waterfall(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: List<WaterfallAdapterConfiguration>,
    val confidenceThreshold: Int = -1,
    val confidenceTimeout: Long = Long.MAX_VALUE,
    val autorefreshTime: AutorefreshTime = AutorefreshTime.Never,
    val notifyParams: Map<String, Any>? = null,
    val fastImpressionInstances: List<WaterfallAdapterConfiguration>? = null,
    val viewabilityConfiguration: ViewabilityConfiguration? = null,
)
