package com.drabenex.xmediator.core.domain.banner

/**
 * The last view found covering the banner, kept for the impression error report.
 */
data class ObstructingViewInfo(
    var className: String? = null,
    var parentClassname: String? = null,
    var contentDescription: String? = null,
)
