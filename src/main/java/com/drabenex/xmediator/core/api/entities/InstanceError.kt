/*
 * The reasons an instance or bidder failed, each with a readable message.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * Why one instance of a waterfall, or one bidder, gave no ad.
 */
sealed class InstanceError {
    abstract val message: String

    data object Timeout : InstanceError() {
        override val message = "Timeout"
    }

    data object InitTimeout : InstanceError() {
        override val message = "Initialization timeout"
    }

    data object Initialization : InstanceError() {
        override val message = "Initialization failed"
    }

    data object InvalidConfiguration : InstanceError() {
        override val message = "Invalid configuration"
    }

    data object UnsupportedType : InstanceError() {
        override val message = "Unsupported ad type"
    }

    data object ReInitialization : InstanceError() {
        override val message = "Reinitialization"
    }

    data object Unexpected : InstanceError() {
        override val message = "Unexpected error"
    }

    /**
     * Both parts are optional and null parts are dropped.
     */
    data class RequestFailed(val code: String? = null, val errorMessage: String? = null) : InstanceError() {
        override val message: String
            get() = listOfNotNull(code, errorMessage).joinToString(" - ").ifEmpty { "Request failed" }
    }

    /**
     * The message is the reason text as given.
     */
    data class Skipped(val reason: String) : InstanceError() {
        override val message: String
            get() = reason
    }
}
