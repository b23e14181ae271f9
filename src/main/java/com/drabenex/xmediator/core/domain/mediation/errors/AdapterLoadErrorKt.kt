/*
 * Maps each AdapterLoadError case, one to one, onto the public InstanceError.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

import com.drabenex.xmediator.core.api.entities.InstanceError

/**
 * For RequestFailed, the numeric code is turned into a string, and errorName is used when the code
 * is null. For example, code 3 gives "3", while a null code with name "NO_FILL" gives "NO_FILL".
 */
fun AdapterLoadError.toInstanceError(): InstanceError = when (this) {
    AdapterLoadError.Timeout -> InstanceError.Timeout
    AdapterLoadError.InitTimeout -> InstanceError.InitTimeout
    AdapterLoadError.Initialization -> InstanceError.Initialization
    AdapterLoadError.ReInitialization -> InstanceError.ReInitialization
    AdapterLoadError.InvalidConfiguration -> InstanceError.InvalidConfiguration
    AdapterLoadError.UnsupportedType -> InstanceError.UnsupportedType
    AdapterLoadError.Unexpected -> InstanceError.Unexpected
    is AdapterLoadError.RequestFailed -> InstanceError.RequestFailed(code = errorCode?.toString() ?: errorName, errorMessage = errorMessage)
}
