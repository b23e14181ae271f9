/*
 * Holds the strings for the report's app section, with NO_DATA wherever a value can't be had.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

data class AppInfoUI(
    val appKey: String,
    val sdkVersion: String,
    val appVersion: String,
    val bundleId: String,
    val ifa: String,
    val xIfa: String,
    val consentInformation: ConsentInformationUI,
) {
    data class ConsentInformationUI(
        val hasUserConsent: Boolean?,
        val doNotSell: Boolean?,
    )

    companion object {
        const val NO_DATA = "N/D"

        /**
         * Consent is null here rather than false, so it reads as unknown, not as refused. Every
         * string field is NO_DATA.
         */
        fun noData() = AppInfoUI(
            appKey = NO_DATA,
            sdkVersion = NO_DATA,
            appVersion = NO_DATA,
            bundleId = NO_DATA,
            ifa = NO_DATA,
            xIfa = NO_DATA,
            consentInformation = ConsentInformationUI(hasUserConsent = null, doNotSell = null),
        )
    }
}
