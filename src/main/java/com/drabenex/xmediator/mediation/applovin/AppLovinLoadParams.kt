/*
 * Builds AppLovin load parameters from a string map and always succeeds; a missing zone_id entry
 * yields an empty zoneId rather than an error.
 */
package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class AppLovinLoadParams(
    val zoneId: String
) {

    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, AppLovinLoadParams> {
            return success(AppLovinLoadParams(params["zone_id"].orEmpty()))
        }
    }
}
