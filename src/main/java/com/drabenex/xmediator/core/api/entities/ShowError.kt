/*
 * The reasons an ad cannot be shown.
 */
package com.drabenex.xmediator.core.api.entities

sealed class ShowError {
    data object NotRequested : ShowError()
    data object Loading : ShowError()
    data object AlreadyUsed : ShowError()
    data object NoLongerAvailable : ShowError()
    /**
     * Both adapter details are optional.
     */
    data class ShowFailed(val adapterCode: Int? = null, val errorName: String? = null) : ShowError()
}
