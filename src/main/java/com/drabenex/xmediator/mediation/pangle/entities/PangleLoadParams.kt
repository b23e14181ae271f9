package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.pangle.utils.ConsentPangle

/**
 * The Pangle placement of a waterfall instance ("placement_id") and the app's consent.
 */
internal data class PangleLoadParams(
    val placementId: String,
    val consent: ConsentInformation,
) {
    companion object {
        /**
         * A missing or blank placement id is an invalid configuration.
         */
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, PangleLoadParams> {
            val placementId = (params["placement_id"] as? String)?.takeIf { it.isNotBlank() }
                ?: return AdapterLoadError.InvalidConfiguration.error()
            return PangleLoadParams(
                placementId = placementId,
                consent = ConsentPangle.consentFrom(params),
            ).success()
        }
    }
}
