/*
 * Serves as the single static entry point for the ads SDK: it exposes ad-format facades and a CMP
 * service supplied by DIComponent, and forwards startup, user properties, consent and the
 * debugging suite to XMediatorSdk. Call startWith before anything else. It gives DIComponent the
 * activity and the test and verbose flags, then initializes the SDK, and the caller's callback
 * runs from inside the SDK's callback.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.cmp.CMPProviderService
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.di.DIComponent

object XMediatorAds {
    /**
     * These four properties are initialized when XMediatorAds is first accessed, which can happen
     * before startWith runs.
     */
    @JvmStatic
    val Interstitial: InterstitialAds = DIComponent.provideInterstitialAds()
    @JvmStatic
    val Rewarded: RewardedAds = DIComponent.provideRewardedAds()
    @JvmStatic
    val banner: BannerAds = DIComponent.provideBannerAds()
    @JvmStatic
    val CMPProvider: CMPProviderService = DIComponent.provideCMPProviderService()

    @JvmStatic
    @JvmOverloads
    fun startWith(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit
    ) {
        // This runs before XMediatorSdk.initialize, so DIComponent already holds the activity and
        // flags when the SDK starts.
        DIComponent.startWith(activity, test = initSettings.test, verbose = initSettings.verbose)

        XMediatorSdk.initialize(
            activity = activity,
            appKey = appKey,
            initSettings = initSettings,
            initCallback = { initResult ->
                XMediatorLogger.info(Category.XMediatorAdsInit) { "Finished #startWith, settings: $initSettings" }
                initCallback(initResult)
        })

        // This is logged after initialize returns. It can appear before or after the "Finished"
        // line, depending on when the SDK calls back.
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #startWith, test:${initSettings.test}, verbose: ${initSettings.verbose}" }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #setUserProperties" }
        XMediatorSdk.setUserProperties(userProperties)
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #setConsentInformation" }
        XMediatorSdk.setConsentInformation(consentInformation)
    }

    @JvmStatic
    fun getConsentInformation(): ConsentInformation? = XMediatorSdk.getConsentInformation()

    @JvmStatic
    fun openDebuggingSuite(context: Context) {
        XMediatorSdk.openDebuggingSuite(context)
    }
}
