/*
 * HTTP failures of a request, each with a readable message.
 */
package com.drabenex.xmediator.core.api.entities

sealed class HttpError {
    abstract val message: String

    data object SocketTimeout : HttpError() {
        override val message = "Socket timeout"
    }

    data class Unexpected(override val message: String) : HttpError()
}
