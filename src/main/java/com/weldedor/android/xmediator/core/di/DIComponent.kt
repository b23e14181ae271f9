/*
 * Builds the core module's ad facades and services from one process-wide object. startWith must
 * run before activityProvider is read, because that property is lateinit; disableDefaultActivity
 * checks for this and does nothing before it. Each provide call builds a fresh object graph with
 * its own event notifier. The interstitial and rewarded graphs all share the single
 * notifiedEcpmService, so an eCPM update for a placement id reaches whichever autoloading ad
 * subscribed under that id.
 */
package com.weldedor.android.xmediator.core.di

import android.app.Activity

import com.drabenex.xmediator.core.domain.cmp.CMPProviderFactory
import com.drabenex.xmediator.core.domain.cmp.CMPProviderService
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.api.BannerAds
import com.weldedor.android.xmediator.core.api.InterstitialAds
import com.weldedor.android.xmediator.core.api.RewardedAds
import com.weldedor.android.xmediator.core.banner.BannerEventNotifier
import com.weldedor.android.xmediator.core.banner.BannerWrapperFactory
import com.weldedor.android.xmediator.core.domain.context.DefaultActivityProvider
import com.weldedor.android.xmediator.core.domain.context.MediationActivityProvider
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import com.weldedor.android.xmediator.core.domain.context.ToggleableActivityProvider
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingAdFactory
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.core.fullscreen.InterstitialFullscreenWrapperFactory
import com.weldedor.android.xmediator.core.fullscreen.RewardedFullscreenWrapperFactory

object DIComponent {

    /**
     * One instance for the process, passed to every AutoLoadingAdFactory built below, so
     * interstitial and rewarded subscriptions live in one map keyed by placement id.
     */
    internal val notifiedEcpmService = NotifiedEcpmService()
    /**
     * Set by startWith; test and verbose keep their false defaults until it runs.
     */
    internal var test: Boolean = false
    internal var verbose: Boolean = false
    /**
     * Assigned on each startWith call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var activityProvider: ToggleableActivityProvider

    /**
     * Created on first use and then shared by every CMPProviderService this object returns.
     */
    private val coroutineDispatchers: CoroutineDispatchers by lazy { CoroutineDispatchers() }

    /**
     * A repeated call replaces the provider and both flags, so this object stops holding the
     * earlier activity.
     */
    fun startWith(activity: Activity, test: Boolean, verbose: Boolean) {
        activityProvider = ToggleableActivityProvider(
            mediationActivityProvider = MediationActivityProvider(),
            defaultActivityProvider = DefaultActivityProvider(activity)
        )
        this.test = test
        this.verbose = verbose
    }

    fun disableDefaultActivity() {
        // Makes the call a no-op when startWith has not run yet.
        if (::activityProvider.isInitialized) {
            activityProvider.removeDefaultActivity()
        }
    }

    fun provideInterstitialAds(): InterstitialAds {
        // The facade and the wrapper factory receive the same notifier instance.
        val eventNotifier = FullscreenEventNotifier<InterstitialAds.Listener>()
        return InterstitialAds(
            eventNotifier = eventNotifier,
            interstitialAds = FullscreenAds(
                AutoLoadingAdFactory(
                    fullscreenWrapperFactory = InterstitialFullscreenWrapperFactory(eventNotifier),
                    notifiedEcpmService = notifiedEcpmService,
                )
            )
        )
    }

    fun provideRewardedAds(): RewardedAds {
        val eventNotifier = FullscreenEventNotifier<RewardedAds.Listener>()
        return RewardedAds(
            eventNotifier = eventNotifier,
            rewardedAds = FullscreenAds(
                AutoLoadingAdFactory(
                    fullscreenWrapperFactory = RewardedFullscreenWrapperFactory(eventNotifier),
                    notifiedEcpmService = notifiedEcpmService,
                )
            )
        )
    }

    fun provideBannerAds(): BannerAds {
        // As with the fullscreen ads, the facade and the wrapper factory share this one notifier.
        val eventNotifier = BannerEventNotifier()
        val bannerWrappersFactory =
            BannerWrapperFactory(
                eventNotifier = eventNotifier,
            )
        return BannerAds(
            eventNotifier = eventNotifier,
            bannerWrapperFactory = bannerWrappersFactory,
        )
    }

    /**
     * Returns a new service on each call, but the factory and dispatchers are shared.
     */
    fun provideCMPProviderService() = CMPProviderService(
        factory = CMPProviderFactory,
        dispatchers = coroutineDispatchers,
    )
}
