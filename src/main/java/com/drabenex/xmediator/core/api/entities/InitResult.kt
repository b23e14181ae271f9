/*
 * Initialization succeeds with a session id or fails with a fixed message.
 */
package com.drabenex.xmediator.core.api.entities

sealed class InitResult {

    data class Success(val sessionId: String) : InitResult()

    sealed class Error(val message: String) : InitResult() {
        data object RequestFailed : Error("Initialization request failed")
        /**
         * Returned when init is called again with a different app key.
         */
        data object ReInit : Error("Already initialized with a different app key")
    }
}
