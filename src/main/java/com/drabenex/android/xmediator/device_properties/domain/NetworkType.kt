/*
 * Names the connection kinds and maps one kind to a single connection-type entry, e.g. WIFI
 * becomes "wifi".
 */
package com.drabenex.android.xmediator.device_properties.domain

import android.annotation.SuppressLint

import java.util.Locale

@SuppressLint("DefaultLocale")
fun NetworkType.mapOf(): Map<String, String> =
    mapOf(key(Key.CONNECTION_TYPE) to this.name.lowercase(Locale.US))

enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    NONE,
    UNKNOWN,
}
