/*
 * Turns each app-details emission from the repository into an AppInfoUI for the integration
 * report. The advertising id, the xIfaProvider value and the consent are read again inside map on
 * every emission, so they are current for that emission, while the app details are the latest ones
 * set. A missing id shows as AppInfoUI.NO_DATA.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action

import android.content.Context
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.utils.AdvertisingIdRetriever
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.AppInfoUI
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The app's details as the SDK started with them, with the advertising ids and the consent read
 * when they arrive.
 */
class GetAppInfo(
    private val context: Context,
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val xIfaProvider: XIfaProvider?,
    private val consentRepository: ConsentInformationRepository,
    private val advertisingIdRetriever: AdvertisingIdRetriever = AdvertisingIdRetriever(),
) {
    /**
     * Emits nothing until setAppDetails has been called once. map runs in the collector's context,
     * so retrieveAdvertisingId and consentRepository.get run on whatever dispatcher collects this
     * flow.
     */
    fun execute(): Flow<AppInfoUI> =
        debuggingSuiteRepository.getAppDetails().map { appDetails ->
            val consentInformation = consentRepository.get()
            // An empty advertising id becomes NO_DATA. A missing xIfaProvider, or a null from
            // provide, also becomes NO_DATA. The consent values are copied as they are.
            AppInfoUI(
                appKey = appDetails.appKey,
                sdkVersion = appDetails.sdkVersion,
                appVersion = appDetails.appVersion,
                bundleId = appDetails.bundleId,
                ifa = advertisingIdRetriever.retrieveAdvertisingId(context).ifEmpty { AppInfoUI.NO_DATA },
                xIfa = xIfaProvider?.provide() ?: AppInfoUI.NO_DATA,
                consentInformation = AppInfoUI.ConsentInformationUI(
                    hasUserConsent = consentInformation.hasUserConsent,
                    doNotSell = consentInformation.doNotSell,
                ),
            )
        }
}
