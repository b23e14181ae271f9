/*
 * Errors from the consent provider, each with a message and an optional numeric code.
 */
package com.drabenex.xmediator.core.domain.cmp

sealed class CMPError {
    abstract val code: Int?
    abstract val message: String

    /**
     * Adds the code when present: code 3 with message "x" gives "x (code: 3)".
     */
    val reason: String
        get() = code?.let { "$message (code: $it)" } ?: message

    data class ShowPrivacyFormFailed(
        override val code: Int? = null,
        override val message: String,
    ) : CMPError()

    data class RequirementsUpdateFailed(
        override val code: Int? = null,
        override val message: String,
    ) : CMPError()
}
