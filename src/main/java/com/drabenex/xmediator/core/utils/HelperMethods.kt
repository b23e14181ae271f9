/*
 * Shared helpers for timing a block, turning network calls into success or error results with
 * logging, casting safely, and running code with exceptions swallowed. They also add extension
 * properties on load results and a reverse lookup from a mapped value to an enum constant.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Takes the provider's time before and after the block. If the block throws, the exception
 * propagates and no duration is returned.
 */
fun <T> measureTimeAndReturn(
    timeProvider: TimeProvider,
    block: () -> T
): Pair<Duration, T> {
    val time = timeProvider.nowInMilliseconds()
    val result = block.invoke()
    return Pair(
        Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - time),
        result
    )
}

private val logCategory = Category("API-REQUEST")

val Category.Companion.ApiRequest: Category
    get() = logCategory

/**
 * runCatching catches any Throwable. A socket timeout maps to HttpError.SocketTimeout, and
 * anything else maps to Unexpected carrying the message, or an empty string when the message is
 * null.
 */
suspend inline fun <T> handleRequest(
    crossinline retrofitRequest: suspend () -> T
) = runCatching { retrofitRequest() }
    .fold(onSuccess = {
        success(it)
    }, onFailure = {
        XMediatorLogger.error(Category.ApiRequest) { "Error: ${it.message}" }
        XMediatorLogger.debug(Category.ApiRequest) { "Stacktrace: ${it.stackTrace.joinToString("\n")}" }
        error(
            when (it) {
                is SocketTimeoutException -> HttpError.SocketTimeout
                else -> HttpError.Unexpected(it.message ?: "")
            }
        )
    })

inline fun <reified T : Any> Any.asTypeOrNull(): T? {
    return this as? T
}

/**
 * Reified T makes the is check real at runtime, so 5.asTypeOrDefault("x") returns "x".
 */
inline fun <reified T> Any.asTypeOrDefault(defaultValue: T): T {
    return when (this) {
        is T -> this
        else -> defaultValue
    }
}

/**
 * Name of the first successful instance in list order, or null when no instance succeeded.
 */
val InternalLoadResult.networkName: String?
    get() = instances.filterIsInstance<InternalInstanceResult.Success>().firstOrNull()?.information?.name

/**
 * Falls back to 50 when the ad configuration sets no impression timeout.
 */
val InternalLoadResult.impressionTimeout: Long
    get() = adConfiguration.impressionTimeout ?: 50

/**
 * Returns the last part of the UUID as short representation
 *
 * Example:
 * UUID = 123e4567-e89b-12d3-a456-426614174000 -> Short = 426614174000
 */
fun UUID.short(): String {
    return toString().split("-").last()
}

/**
 * Runs [func], reporting any failure to [error] and the logger.
 * Returns [Unit] when [func] throws.
 */
inline fun <T> safeCall(
    error: (Throwable) -> Unit = {},
    func: () -> T
): Any? {
    // The return type is Any? because the failure path yields Unit, so callers cannot tell a
    // failure from a block that returned Unit.
    return try {
        func()
    } catch (ex: Throwable) {
        error(ex)
        XMediatorLogger.warning { "Safe call failed: ${ex.message}" }
        XMediatorLogger.debug { "Stacktrace: ${ex.stackTrace.joinToString("\n")}" }
        Unit
    }
}

/**
 * This overload returns responseValue on failure and reports the exception only to the logger.
 */
inline fun <T> safeCall(
    responseValue: T,
    func: () -> T
): T {
    return try {
        func()
    } catch (ex: Throwable) {
        XMediatorLogger.warning { "Safe call failed, using default value: ${ex.message}" }
        XMediatorLogger.debug { "Stacktrace: ${ex.stackTrace.joinToString("\n")}" }
        responseValue
    }
}

/**
 * Scans every constant in declaration order. For example, MyEnum::code.find(x) returns the first
 * constant whose code equals x, or null when none matches.
 */
inline fun <reified T : Enum<T>, V> ((T) -> V).find(value: V): T? {
    return enumValues<T>().firstOrNull { this(it) == value }
}
