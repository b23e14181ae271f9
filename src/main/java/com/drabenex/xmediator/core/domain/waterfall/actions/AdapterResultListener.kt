/*
 * Reports how one adapter load ended; a timeout comes with a Failure, like any other error.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult

interface AdapterResultListener {
    fun onSuccess(success: AdapterLoadResult.Success)

    fun onFailure(failure: AdapterLoadResult.Failure)

    fun onTimeout(failure: AdapterLoadResult.Failure)
}
