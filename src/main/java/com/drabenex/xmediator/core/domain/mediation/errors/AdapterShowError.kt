/*
 * Why an adapter's show failed, as passed to AdapterShowListener.onFailedToShow.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterShowError {
    data class ShowFailed(
        val adapterCode: Int? = null,
        val errorName: String? = null,
    ) : AdapterShowError()
}
