package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.pangle.utils.ConsentPangle

/**
 * The Pangle app id ("app_id"), whether the SDK logs ("debug") and the app's consent.
 */
internal data class PangleInitParams(
    val appId: String,
    val debug: Boolean,
    val consent: ConsentInformation,
) {
    companion object {
        /**
         * A missing or blank app id is an invalid configuration; a missing debug flag is false.
         */
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, PangleInitParams> {
            val appId = (params["app_id"] as? String)?.takeIf { it.isNotBlank() }
                ?: return AdapterLoadError.InvalidConfiguration.error()
            return PangleInitParams(
                appId = appId,
                debug = params["debug"] as? Boolean ?: false,
                consent = ConsentPangle.consentFrom(params),
            ).success()
        }
    }
}
