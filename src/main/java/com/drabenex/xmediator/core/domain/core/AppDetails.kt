/*
 * Identifying data about the host app and SDK build, including each adapter's version keyed by
 * name.
 */
package com.drabenex.xmediator.core.domain.core

data class AppDetails(
    val appKey: String,
    val platform: String,
    val sdkVersion: String,
    val bundleId: String,
    val appVersion: String,
    val clientVersion: String?,
    val adapterVersions: Map<String, String>,
)
