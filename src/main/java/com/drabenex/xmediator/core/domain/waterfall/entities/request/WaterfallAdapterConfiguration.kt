package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.domain.core.Duration

/**
 * One waterfall instance as the back end sends it: the network adapter to create (classname), its
 * load params and the time it is given to init and load.
 */
data class WaterfallAdapterConfiguration(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val timeout: Duration,
    val params: Map<String, Any>,
    val notifyParams: Map<String, Any>? = null,
) {
    fun toInstanceInformation() = InstanceInformation(
        id = id,
        name = name,
        classname = classname,
        ecpm = ecpm,
        notifyParams = notifyParams,
    )
}
