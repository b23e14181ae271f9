package com.drabenex.xmediator.core.infrastructure.providers

import android.content.Context
import android.content.pm.PackageManager

/**
 * Adapter versions declared in the app's manifest as meta-data named
 * "com.drabenex.xmediator.adapter_version.<adapter class name>", keyed by that class name. Empty
 * until init has run.
 */
class AdapterVersionsProvider(private val context: Context) {

    @Volatile
    private var adapterVersions: Map<String, String> = emptyMap()

    fun init() {
        adapterVersions = runCatching {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            metaData?.keySet().orEmpty()
                .filter { it.startsWith(PREFIX) }
                .mapNotNull { key -> metaData?.get(key)?.toString()?.let { key.removePrefix(PREFIX) to it } }
                .toMap()
        }.getOrDefault(emptyMap())
    }

    fun getAdapterVersions(): Map<String, String> = adapterVersions

    private companion object {
        const val PREFIX = "com.drabenex.xmediator.adapter_version."
    }
}
