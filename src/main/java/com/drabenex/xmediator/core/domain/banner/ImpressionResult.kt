/*
 * Success marks an impression; Error carries a code and an optional obstructing class name.
 */
package com.drabenex.xmediator.core.domain.banner

sealed class ImpressionResult {
    object Success : ImpressionResult()

    data class Error(val code: Int, val obstructingView: String? = null) : ImpressionResult()
}
