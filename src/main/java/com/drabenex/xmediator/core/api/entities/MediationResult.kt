package com.drabenex.xmediator.core.api.entities

/**
 * The initialization result of each mediation network started at init.
 */
data class MediationResult(val networks: List<NetworkInitResult>)
