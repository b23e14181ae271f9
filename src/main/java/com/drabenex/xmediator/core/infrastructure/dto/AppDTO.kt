/*
 * Wire form of the app's details, embedded in the initialization, waterfall, error-report and
 * notification bodies. from copies each AppDetails field one to one, the adapter versions map
 * included. Only clientVersion is nullable.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.google.gson.annotations.SerializedName

data class AppDTO(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("bundle_id") val bundleId: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("client_version") val clientVersion: String?,
    @SerializedName("adapter_versions") val adapterVersions: Map<String, String>,
) {
    companion object {
        fun from(appDetails: AppDetails) = AppDTO(
            appKey = appDetails.appKey,
            platform = appDetails.platform,
            sdkVersion = appDetails.sdkVersion,
            bundleId = appDetails.bundleId,
            appVersion = appDetails.appVersion,
            clientVersion = appDetails.clientVersion,
            adapterVersions = appDetails.adapterVersions,
        )
    }
}
