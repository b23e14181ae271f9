/*
 * Holds the report data to be shared and serializes it to a JSON string. It includes the app
 * identifiers, two consent values, whether the SDK is initialized and one object per network, with
 * fields that depend on the network's status. from derives the initialized flag and the network
 * list from a NetworkInfo.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.AppInfoUI
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * The integration report as it is shared: app info and every network's status.
 */
data class ShareInfo(
    val appInfo: AppInfoUI,
    val networks: List<NetworkStatus>,
    val sdkInitialized: Boolean,
) {
    /**
     * org.json drops a key when put is given null, so the nullable consent values are mapped to
     * JSONObject.NULL to keep the key with an explicit null.
     */
    fun toJsonString(): String = JSONObject()
        .put("app_key", appInfo.appKey)
        .put("sdk_version", appInfo.sdkVersion)
        .put("app_version", appInfo.appVersion)
        .put("bundle_id", appInfo.bundleId)
        .put("ifa", appInfo.ifa)
        .put("xifa", appInfo.xIfa)
        .put("has_user_consent", appInfo.consentInformation.hasUserConsent ?: JSONObject.NULL)
        .put("do_not_sell", appInfo.consentInformation.doNotSell ?: JSONObject.NULL)
        .put("sdk_initialized", sdkInitialized)
        .put("networks", JSONArray(networks.map { it.toJson() }))
        .toString()

    /**
     * Inside apply, this is the JSONObject being built, so the when uses this@toJson to check the
     * NetworkStatus receiver.
     */
    private fun NetworkStatus.toJson() = JSONObject()
        .put("id", partnerId)
        .put("name", partnerName)
        .apply {
            // A Successful network gains sdk_version and adapter_version. A MissingAdapter network
            // gains missing_adapter true and its error, or an explicit null when there is no
            // error.
            when (this@toJson) {
                is NetworkStatus.Successful -> put("sdk_version", sdkVersion).put("adapter_version", adapterVersion)
                is NetworkStatus.MissingAdapter -> put("missing_adapter", true).put("error", error ?: JSONObject.NULL)
            }
        }

    companion object {
        /**
         * SdkNotInitialized carries no networks, so it gives networks [] and sdk_initialized
         * false. Any Available value gives true, even when its list is empty.
         */
        fun from(appInfo: AppInfoUI, networkInfo: NetworkInfo) = ShareInfo(
            appInfo = appInfo,
            networks = networkInfo.toList(),
            sdkInitialized = networkInfo !is NetworkInfo.SdkNotInitialized,
        )
    }
}
