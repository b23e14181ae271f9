/*
 * Per-ad settings from a load: autorefresh timing and an optional impression timeout.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.banner.AutorefreshTime

data class AdConfiguration(
    val autoRefresh: AutorefreshTime,
    val impressionTimeout: Long? = null,
)
