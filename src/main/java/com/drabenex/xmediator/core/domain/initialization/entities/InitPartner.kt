package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

/**
 * What a network needs to initialize: its name and its init params.
 */
data class InitPartner(
    val name: String,
    val params: Map<String, Any?>,
)

fun Partner.toInitPartner() = InitPartner(name = name, params = params)

fun WaterfallAdapterConfiguration.toInitPartner() = InitPartner(name = name, params = params)
