package com.drabenex.xmediator.core.utils.logging

/**
 * A log category; each area of the SDK names its own, as a companion member here or as an
 * extension property on [Category.Companion] in its package.
 */
data class Category(val name: String) {
    companion object {
        val default = Category("DEFAULT")
        val AdapterLoader = Category("ADAPTER-LOADER")
        val waterfall = Category("WATERFALL")
        val Prebid = Category("PREBID")
        val Banner = Category("BANNER")
        val notifier = Category("NOTIFIER")
        val cmpService = Category("CMP-SERVICE")
        val cmpAutomation = Category("CMP-AUTOMATION")
        val XMediatorAdsInit = Category("XMEDIATOR-ADS-INIT")
        val interstitialAds = Category("INTERSTITIAL-ADS")
        val rewardedAds = Category("REWARDED-ADS")
        val bannerAds = Category("BANNER-ADS")
        val autoloadingAd = Category("AUTOLOADING-AD")
        val mediationActivity = Category("MEDIATION-ACTIVITY")
    }
}
