/*
 * The closed set of reasons a load can fail; only RequestFailed carries detail, its HTTP error.
 */
package com.drabenex.xmediator.core.api.entities

sealed class LoadError {
    data object NoFill : LoadError()
    data class RequestFailed(val httpError: HttpError) : LoadError()
    data object AlreadyUsed : LoadError()
}
