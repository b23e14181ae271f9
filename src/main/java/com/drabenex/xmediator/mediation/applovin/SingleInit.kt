/*
 * Remembers the parameters of the last AppLovin initialization. isInitializedFor gives false
 * before any, true for the same sdkKey (other fields are ignored) and ReInitialization for a
 * different key. Callers must record each success with wasInitializedWith.
 */
package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal class SingleInit {

    private var lastInitParams: AppLovinInitParams? = null

    fun isInitializedFor(params: AppLovinInitParams): Either<AdapterLoadError, Boolean> {
        // A different SDK key after a previous initialization is rejected
        return lastInitParams?.takeIf { it.sdkKey != params.sdkKey }
            ?.let { error(AdapterLoadError.ReInitialization) }
            ?: success(lastInitParams != null)
    }

    fun wasInitializedWith(params: AppLovinInitParams) {
        lastInitParams = params
    }
}
