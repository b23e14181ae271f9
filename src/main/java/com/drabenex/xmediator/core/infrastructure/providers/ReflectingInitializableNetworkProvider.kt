package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Creates the network whose class name the back end sends, through its no-argument constructor.
 * A class that is missing from the app or is not a network is an invalid configuration.
 */
internal class ReflectingInitializableNetworkProvider {
    fun get(classname: String): Either<AdapterLoadError, InitializableNetwork> = try {
        when (val network = Class.forName(classname).getDeclaredConstructor().newInstance()) {
            is InitializableNetwork -> success(network)
            else -> {
                XMediatorLogger.warning { "$classname is not a mediation network" }
                error(AdapterLoadError.InvalidConfiguration)
            }
        }
    } catch (e: ReflectiveOperationException) {
        XMediatorLogger.warning { "Network adapter $classname not found: $e" }
        error(AdapterLoadError.InvalidConfiguration)
    }
}
