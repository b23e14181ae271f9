/*
 * Data about the app's user; only an optional id.
 */
package com.drabenex.xmediator.core.api.entities

data class UserProperties @JvmOverloads constructor(
    val userId: String? = null,
)
