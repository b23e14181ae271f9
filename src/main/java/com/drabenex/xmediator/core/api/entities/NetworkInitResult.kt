/*
 * The initialization outcome of one mediation network, as success or failure.
 */
package com.drabenex.xmediator.core.api.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError

sealed class NetworkInitResult {
    abstract val name: String

    data class Success(override val name: String) : NetworkInitResult()

    data class Failure(override val name: String, val error: InstanceError) : NetworkInitResult()

    companion object {
        /**
         * Maps an adapter's Either to a result, turning its error into an InstanceError.
         */
        fun create(name: String, result: Either<AdapterLoadError, *>): NetworkInitResult = when (result) {
            is Either.Success -> Success(name)
            is Either.Error -> Failure(name, result.error.toInstanceError())
        }
    }
}
