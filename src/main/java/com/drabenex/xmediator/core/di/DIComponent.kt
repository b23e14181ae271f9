/*
 * Acts as the process-wide service locator for the mediation SDK. It holds the application, app
 * key, client version and HTTP client set by initialize, and builds each shared service lazily on
 * first access. Per-ad factory methods build banners, interstitials and rewarded ads and their
 * request and notification helpers. Each ad object gets a fresh short id and its own logger, and
 * is wired to the shared singletons. initialize must run before anything that reads the
 * application, app key or HTTP client. Feature toggles are read each time a factory method runs,
 * so a toggle change only affects objects built afterwards.
 */
package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.consent.ConsentResolverInternal
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.BannerViewInflater
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.cmp.CMPAutomationService
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.core.StandardClockTimeProvider
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.UptimeClockTimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.fullscreen.ResolveShowableAd
import com.drabenex.xmediator.core.domain.initialization.InitializationRequestFactory
import com.drabenex.xmediator.core.domain.initialization.Initialize
import com.drabenex.xmediator.core.domain.initialization.Initializer
import com.drabenex.xmediator.core.domain.initialization.RemoteConfigRepository
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.domain.logger.LocalLogsService
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.LoadResultNotifier
import com.drabenex.xmediator.core.domain.tracking.NotificationPayloadFactory
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdapterLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.AdapterLoaderFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.BannerLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.InterstitialLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfall
import com.drabenex.xmediator.core.domain.waterfall.actions.RewardedLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallInstanceResolver
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallInstanceResolverDefault
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallInstanceResolverFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.infrastructure.api.ErrorReportsApi
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.errortracking.common.RulesRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.action.SendErrors
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.errortracking.nativecrash.infrastructure.AndroidNativeCrashesRepository
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.BannerServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.drabenex.xmediator.core.utils.short
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingContract
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.NotInitializedInAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuContract
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuNotInitialized
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.cmp.view.CMPVendorsViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworksConsentService
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetNetworksConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.view.PrivacySettingsViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetAppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetNetworksInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure.InMemoryNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportContract
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportNotInitialized
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.ImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.HttpImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.InMemoryDebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OneShakeDetector

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * A singleton object, so every lazy service below is created at most once per process and shared
 * by every ad instance. The one exception is when its initializer throws, because Kotlin's lazy
 * keeps no value after an exception and tries again on the next access.
 */
@Suppress("TooLongMethod", "TooManyFunctions", "LargeClass")
object DIComponent {
    /**
     * Backing field for the application getter. Only initialize assigns it, and nothing here ever
     * sets it back to null.
     */
    private var nullableApplication: Application? = null
    /**
     * Throws IllegalStateException from error() until initialize has stored an application. Any
     * lazy service whose creator reads application, such as bundleId, localLogsService or
     * gestureDetector, therefore fails on first access before initialization.
     */
    internal val application: Application
        get() = nullableApplication
            ?: error("Application should not be null. Make sure to call XMediator.initialize() before requesting any ads.")
    /**
     * lateinit, so reading it before initialize throws UninitializedPropertyAccessException.
     * isInitialized uses this field as the marker that initialization happened.
     */
    internal lateinit var appKey: String
    /**
     * Nullable and may stay null, because initialize forwards whatever the caller passes.
     */
    internal var clientVersion: String? = null
    /**
     * Set by initialize. Reading it before that throws, as with any lateinit property.
     */
    internal lateinit var okHttpClient: OkHttpClient
    /**
     * Assigned inside initialize whether or not adapter versions are enabled. Only the init call
     * on it depends on the toggle.
     */
    internal lateinit var adaptersVersionProvider: AdapterVersionsProvider
    /**
     * Created eagerly when the object is first loaded, not lazily. It is shared by the privacy and
     * CMP vendor view models through NetworksConsentService.
     */
    internal val networkRepository: NetworkRepository = InMemoryNetworkRepository()

    /**
     * Built on first access with the shared coroutine dispatchers.
     */
    internal val imageDownloader: ImageDownloader by lazy { createImageDownloader() }

    internal val cmpAutomationService: CMPAutomationService by lazy { createCmpAutomationService() }
    /**
     * Resolves to the same instance as userPropertiesService, because its creator simply returns
     * that property.
     */
    internal val userPropertiesServiceExternal: UserPropertiesService by lazy { createUserPropertiesServiceExternal() }
    /**
     * The one user-properties instance that request factories, notifiers and error reporting all
     * read.
     */
    internal val userPropertiesService by lazy { createUserPropertiesService() }

    internal val consentRepository: ConsentInformationRepository by lazy { createConsentRepository() }

    internal val consentResolver: ConsentResolverInternal by lazy { createConsentResolver() }

    internal val cmpEnrichedConsentRepository by lazy { createCmpEnrichedConsentRepository() }

    /**
     * Read from application.packageName on first access, so it needs initialize to have run. After
     * that the value is cached for the process.
     */
    internal val bundleId: String by lazy { createBundleId() }

    internal val appVersion: String by lazy { createAppVersion() }

    /**
     * Private and shared by the initialization, waterfall, notification and error-report payload
     * builders, so they all report the same app details.
     */
    private val appDetails by lazy { createAppDetails() }

    internal val localLogsService by lazy { createLocalLogsService() }

    internal val testDeviceSettingsRepository by lazy { createTestDeviceSettingsRepository() }

    internal val liveTestingRepository by lazy { createLiveTestingRepository() }

    internal val coroutineDispatchers by lazy { createCoroutineDispatchers() }

    /**
     * Depends on sessionManager, so the first access also creates the session manager.
     */
    internal val statsRepository: StatsRepositoryDefault by lazy { createStatsRepository() }

    internal val standardClockTimeProvider: StandardClockTimeProvider by lazy { createStandardClockTimeProvider() }
    /**
     * Private. Only timeMeasurementTimeProvider exposes it, and only when the latency fix is not
     * disabled.
     */
    private val uptimeClockTimeProvider by lazy { createUptimeClockTimeProvider() }

    internal val errorsRepository by lazy { createErrorsRepository() }
    private val nativeCrashesRepository: AndroidNativeCrashesRepository by lazy { createNativeCrashesRepository() }
    internal val rulesRepository by lazy { createRulesRepository() }
    internal val errorAttributionService by lazy { createErrorAttributionService() }
    private val errorMessageBuilder by lazy { createErrorMessageBuilder() }
    internal val errorReportFactory by lazy { createErrorReportFactory() }
    /**
     * Built on a SupervisorJob with the IO dispatcher, so one failing error-report coroutine does
     * not cancel the scope or its siblings.
     */
    private val errorHandlingScope: CoroutineScope by lazy { createErrorHandlingScope() }
    private val crashHandler by lazy { createCrashHandler() }
    private val anrHandler by lazy { createAnrHandler() }

    /**
     * One provider shared by initialization, adapter loading and bidding. Every ad instance
     * therefore goes through the same network wrapper provider.
     */
    private val cachingMediationNetworkWrapperProvider
        by lazy { createCachingMediationNetworkWrapperProvider() }

    /**
     * Built on first access. Each API below is created from this instance, so touching any of them
     * builds it first.
     */
    internal val retrofit: Retrofit by lazy { createRetrofit() }
    internal val initializationApi: InitializationApi by lazy { createInitializationApi() }
    internal val waterfallApi: WaterfallApi by lazy { createWaterfallApi() }
    internal val notifierApi: NotifierApi by lazy { createNotifierApi() }
    private val errorReportsApi by lazy { createErrorReportsApi() }

    val xIfaProvider by lazy { createXIfaProvider() }

    internal val prebidPartnersRepository by lazy { createPrebidPartnersRepository() }
    private val initializationRepository by lazy { createInitializationRepository() }

    internal val waterfallCache: WaterfallCache by lazy { createWaterfallCache() }

    internal val remoteConfigRepository: RemoteConfigRepository by lazy { createRemoteConfigRepository() }
    /**
     * Nullable. Because lazy caches whatever the remote config lookup returned, a null result
     * stays cached for the rest of the process.
     */
    internal val circuitBreakerConfig: CircuitBreakerConfigurationDTO? by lazy { createCircuitBreakerConfig() }
    private val waterfallRepositoryDefault: WaterfallRepository by lazy { createWaterfallRepositoryDefault() }
    /**
     * Nullable. The waterfallRepository getter dereferences it only after checking the toggle and
     * the remote config key.
     */
    private val waterfallRepositoryWithCircuitBreaker: WaterfallRepository? by lazy { createWaterfallRepositoryWithCircuitBreaker() }
    private val notifierRepository: NotifierRepository by lazy { createNotifierRepository() }

    internal val deviceProvider by lazy { createDeviceProvider() }
    private val appStatusProvider by lazy { createAppStatusProvider() }

    private val bufferService by lazy { createBufferService() }
    internal val sessionManager by lazy { createSessionManager() }

    /**
     * Created on first access with no arguments.
     */
    internal val initializer by lazy { createInitializer() }
    private val gestureDetector by lazy { createGestureDetector() }

    internal val debuggingSuiteRepository by lazy { createDebuggingSuiteRepository() }
    internal val getSelectedNetwork by lazy { createGetSelectedNetwork() }
    internal val networkStatusService by lazy { createNetworkStatusService() }
    private val globalStatService by lazy { createGlobalStatService() }
    internal val childDirectedClearProcessor by lazy { createChildDirectedClearProcessor() }
    internal val networkStatusMapperService by lazy { createNetworkStatusMapperService() }

    /**
     * Stores the caller's values before touching any lazy service. A second call overwrites these
     * fields, but lazies built earlier keep the values they captured from the first call.
     */
    fun initialize(application: Application, appKey: String, clientVersion: String?, okHttpClient: OkHttpClient) {
        nullableApplication = application
        this.appKey = appKey
        this.clientVersion = clientVersion
        this.okHttpClient = okHttpClient
        // Reading sessionManager here forces its lazy creation now. SessionParamsRepositoryDefault
        // and this object therefore share one SessionManager instance.
        SessionParamsRepositoryDefault.sessionManager = sessionManager
        with(XMediatorToggles) {
            // Stats collection from the application starts only when device properties are
            // enabled. Otherwise the stats repository is left uninitialized by this path.
            if (devicePropertiesEnabled) {
                statsRepository.initialize(application)
            }
            // Built from the application context so the provider does not retain the Application
            // object passed in.
            adaptersVersionProvider = AdapterVersionsProvider(application.applicationContext)
                .apply {
                    // Version discovery runs only when the toggle is on. Otherwise the provider
                    // exists but has not been initialized.
                    if (adapterVersionsEnabled) {
                        init()
                    }
                }
        }
    }

    /**
     * Returns true once initialize has assigned appKey. The debugging-suite factories below use it
     * to choose a placeholder view model.
     */
    fun isInitialized() = ::appKey.isInitialized

    /**
     * A getter, so the toggle is checked on every access. With isLatencyFixDisabled true it yields
     * the wall-clock provider, otherwise the uptime provider. Each ad built afterwards captures
     * whichever was current.
     */
    internal val timeMeasurementTimeProvider
        get(): TimeProvider = if (XMediatorToggles.isLatencyFixDisabled) standardClockTimeProvider else uptimeClockTimeProvider

    // The circuit breaker repository is only used when enabled and configured remotely
    private val waterfallRepository: WaterfallRepository
        get() = if (XMediatorToggles.isCircuitBreakerEnabled && remoteConfigRepository.hasKey("circuit_breaker")) waterfallRepositoryWithCircuitBreaker!! else waterfallRepositoryDefault

    /**
     * Read from HostSupplier on each access rather than cached.
     */
    internal val xMediatorHost: String
        get() = HostSupplier.host

    /**
     * Builds a new initialization action for each call. The InitializationRequestFactory,
     * SendErrors and AppLifecycleLogger are fresh, while every other dependency is a shared
     * singleton. test and verbose reach both the request factory and SendErrors, so initialization
     * requests and error reports carry the same flags. The activity is held only weakly, and the
     * application is taken from activity.application rather than from the stored field.
     */
    internal fun createInitialize(
        activity: Activity,
        test: Boolean,
        verbose: Boolean
    ): Initialize =
        Initialize(
            sessionManager = sessionManager,
            coroutineDispatchers = coroutineDispatchers,
            initializationRequestFactory = InitializationRequestFactory(
                test,
                verbose,
                appDetails,
                deviceProvider,
                appStatusProvider,
                cmpEnrichedConsentRepository,
                userPropertiesService,
                sessionManager,
                globalStatService
            ),
            mediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            initializationRepository = initializationRepository,
            application = activity.application,
            activityWeakReference = WeakReference(activity),
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            crashHandler = crashHandler,
            anrHandler = anrHandler,
            sendErrors = SendErrors(
                errorHandlingScope,
                errorsRepository,
                nativeCrashesRepository,
                errorMessageBuilder,
                errorReportsApi,
                appDetails,
                userPropertiesService,
                SessionParamsRepositoryDefault,
                deviceProvider,
                appStatusProvider,
                test,
                verbose,
                cmpEnrichedConsentRepository,
                globalStatService
            ),
            appLifecycleLogger = AppLifecycleLogger(),
            consentRepository = consentRepository,
            adBufferService = bufferService,
            remoteConfigRepository = remoteConfigRepository,
            waterfallCache = waterfallCache,
            xIfaProvider = xIfaProvider,
            localLogsService = localLogsService,
            debuggingSuiteRepository = debuggingSuiteRepository,
            appDetails = appDetails,
            testDeviceSettingsRepository = testDeviceSettingsRepository,
            gestureDetector = gestureDetector,
            dataStore = activity.application.xMediatorDataStore,
            globalStatService = globalStatService
        )

    /**
     * Builds one banner wired to its own notifier, waterfall resolver, autorefresh timer and
     * bidding action. All of them share a single short instance id, so their logs and
     * notifications correlate.
     */
    fun createBanner(
        context: Context,
        placementId: String,
        bannerSize: Banner.Size,
        test: Boolean = false,
        verbose: Boolean = false
    ): Banner {
        // The application context decides validity, so both an Activity and the Application itself
        // pass the check below.
        val appContext = context.applicationContext

        // Throws IllegalStateException when the application context is not an Application, before
        // any service is touched.
        check(appContext is Application) { "XMediator Banner context must be an Activity or Application!" }

        // The safe cast yields null for a non-Activity context, so the weak reference then holds
        // null from the start.
        val activityWeakReference = WeakReference<Activity>(context as? Activity)
        // One short id per banner, passed to the logger, notifier, waterfall, timer and bidder so
        // their output can be matched.
        val instanceId = UUID.randomUUID().short()
        val logger = AdTypeLogger(AdType.BANNER.longName, instanceId)
        // The same notifier serves as the waterfall's load-result notifier and as the
        // AdNotifierProvider's source, so both report through one channel.
        val notifierService = createNotifierService(
            placementId = placementId,
            adType = AdType.BANNER,
            uuid = instanceId
        )

        // Disabled when the backoff toggle is set. Otherwise the value is taken from session
        // params at creation time and is not re-read later.
        val retryLoadConfiguration = when {
            XMediatorToggles.bannerExponentialBackoffDisabled -> RetryLoadConfiguration.Disabled
            else -> SessionParamsRepositoryDefault.retryLoadConfiguration
        }

        // Starts with autorefresh set to Never. The timer gets its own SupervisorJob on the main
        // dispatcher, so a failing refresh task does not cancel other banners' timers.
        return Banner(
            placementId = placementId,
            uuid = instanceId,
            embeddableInflater = BannerViewInflater(context.applicationContext, bannerSize),
            resolveWaterfall = createResolveWaterfall(
                placementId = placementId,
                adType = AdType.BANNER,
                uuid = instanceId,
                test = test,
                verbose = verbose,
                activityWeakReference = activityWeakReference,
                bannerSize = bannerSize,
                loadResultNotifier = notifierService
            ),
            autorefreshTimer = Timer(
                coroutineContext = SupervisorJob() + coroutineDispatchers.main,
                taskName = "Autorefresh",
                uuid = instanceId
            ),
            autoRefreshTime = AutorefreshTime.Never,
            bannerLifecycleHandler = BannerLifecycleHandler(),
            coroutineDispatchers = coroutineDispatchers,
            getBidsDefault = createGetBidsDefault(
                placementId = placementId,
                bidderAdapterFactory = BannerBidderAdapterFactory(getBannerSize(bannerSize)),
                serverBidderAdapterFactory = BannerServerBidderAdapterFactory(),
                application = appContext,
                activityWeakReference = activityWeakReference,
                uuid = instanceId
            ),
            retryLoadConfiguration = retryLoadConfiguration,
            adNotifierProvider = AdNotifierProvider(
                loadResultNotifier = notifierService,
                timeProvider = timeMeasurementTimeProvider
            ),
            adTypeLogger = logger
        )
    }

    /**
     * Shared builder for interstitial and rewarded ads. It does not check the context type as
     * createBanner does, and it builds no waterfall or bidder here. Showable ads are resolved
     * through the shared buffer service instead.
     */
    private fun createFullscreen(adType: AdType, context: Context, placementId: String, test: Boolean, verbose: Boolean): Fullscreen {
        // A non-Activity context produces a weak reference holding null.
        val activityWeakReference = WeakReference<Activity>(context as? Activity)
        val instanceId = UUID.randomUUID().short()
        val logger = AdTypeLogger(adType.longName, instanceId)
        // One notifier for this instance, keyed by placement, ad type and the fresh id.
        val loadResultNotifier = createNotifierService(placementId = placementId, adType = adType, uuid = instanceId)
        return Fullscreen(
            uuid = instanceId,
            placementId = placementId,
            adType = adType,
            dispatchers = coroutineDispatchers,
            adTypeLogger = logger,
            adNotifierProvider = AdNotifierProvider(
                loadResultNotifier = loadResultNotifier,
                timeProvider = timeMeasurementTimeProvider
            ),
            resolveShowableAd = ResolveShowableAd(
                placementId = placementId,
                adType = adType,
                activityWeakReference = activityWeakReference,
                test = test,
                verbose = verbose,
                adBufferService = bufferService
            )
        )
    }

    /**
     * Builds bidding for a fullscreen placement. The adapter factories are picked from adType by
     * the two helpers below.
     */
    internal fun createFullscreenBids(
        placementId: String,
        adType: AdType,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        uuid: String
    ) = createGetBidsDefault(
        placementId = placementId,
        bidderAdapterFactory = getBidderAdapter(adType),
        serverBidderAdapterFactory = getServerBidderAdapter(adType),
        application = application,
        activityWeakReference = activityWeakReference,
        uuid = uuid
    )

    /**
     * Wraps a fresh Fullscreen built with the INTERSTITIAL type. Each call creates a new instance
     * id and notifier.
     */
    fun createInterstitial(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false) =
        Interstitial(
            createFullscreen(
                AdType.INTERSTITIAL,
                context,
                placementId,
                test,
                verbose
            )
        )

    /**
     * Same as createInterstitial but built with the REWARDED type.
     */
    fun createRewarded(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false) =
        Rewarded(
            createFullscreen(
                AdType.REWARDED,
                context,
                placementId,
                test,
                verbose
            )
        )

    /**
     * Only INTERSTITIAL selects the interstitial factory. Any other AdType, BANNER included, falls
     * through to the rewarded factory.
     */
    private fun getBidderAdapter(adType: AdType): BidderAdapterFactory =
        if (adType == AdType.INTERSTITIAL) {
            InterstitialBidderAdapterFactory()
        } else {
            RewardedBidderAdapterFactory()
        }

    /**
     * Same two-way choice as getBidderAdapter: INTERSTITIAL gives the interstitial server factory,
     * and any other type gives the rewarded one.
     */
    private fun getServerBidderAdapter(adType: AdType): ServerBidderAdapterFactory =
        if (adType == AdType.INTERSTITIAL) {
            InterstitialServerBidderAdapterFactory()
        } else {
            RewardedServerBidderAdapterFactory()
        }

    /**
     * Builds the per-instance waterfall action. The waterfallRepository getter runs here, so
     * whether the circuit breaker is used is fixed when the ad is created. bannerSize stays null
     * for fullscreen types and is forwarded to the request factory and both resolvers.
     */
    internal fun createResolveWaterfall(
        placementId: String,
        adType: AdType,
        uuid: String,
        test: Boolean,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bannerSize: Banner.Size? = null,
        loadResultNotifier: LoadResultNotifier,
    ): ResolveWaterfall {
        // Both a default instance resolver and an optional resolver factory are passed in. The
        // factory is non-null only when the soft-timeout toggle is on.
        return ResolveWaterfall(
            placementId = placementId,
            waterfallRequestFactory = WaterfallRequestFactory(
                placementId = placementId,
                adType = adType,
                test = test,
                verbose = verbose,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                appDetails = appDetails,
                deviceProvider = deviceProvider,
                statsRepository = statsRepository,
                userPropertiesService = userPropertiesService,
                appStatusProvider = appStatusProvider,
                bannerSize = bannerSize,
                cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
                globalStatService = globalStatService
            ),
            waterfallRepository = waterfallRepository,
            coroutineDispatchers = coroutineDispatchers,
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            instanceId = uuid,
            loadResultNotifier = loadResultNotifier,
            populateExtras = XMediatorToggles.isPopulateExtrasEnabled,
            adType = adType,
            waterfallInstanceResolver = createInstanceResolver(
                timeProvider = timeMeasurementTimeProvider,
                uuid = uuid,
                activityWeakReference = activityWeakReference,
                adType = adType,
                bannerSize = bannerSize
            ),
            notifiedEcpmService = com.weldedor.android.xmediator.core.di.DIComponent.notifiedEcpmService,
            instanceResolverFactory = createInstanceResolverFactory(
                timeProvider = timeMeasurementTimeProvider,
                uuid = uuid,
                activityWeakReference = activityWeakReference,
                adType = adType,
                bannerSize = bannerSize
            ),
        )
    }

    /**
     * Returns null when instance soft timeouts are disabled. Otherwise it returns a factory whose
     * adapter loader uses the shared application field, which throws before initialize.
     */
    private fun createInstanceResolverFactory(
        timeProvider: TimeProvider,
        uuid: String,
        activityWeakReference: WeakReference<Activity>,
        adType: AdType,
        bannerSize: Banner.Size?
    ) = if (XMediatorToggles.isInstanceSoftTimeoutEnabled) WaterfallInstanceResolverFactory(
        adapterLoaderFactory =
            AdapterLoaderFactory(
                uuid = uuid,
                application = application,
                activityWeakReference = activityWeakReference,
                adType = adType,
                bannerSize = bannerSize,
                coroutineDispatchers = coroutineDispatchers,
                cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider
            ),
        timeMeasurementTimeProvider = timeProvider,
        uuid = uuid
    ) else null

    /**
     * Wraps a single adapter loader for this instance, built with the shared application field
     * rather than one taken from the caller.
     */
    private fun createInstanceResolver(
        timeProvider: TimeProvider,
        uuid: String,
        activityWeakReference: WeakReference<Activity>,
        adType: AdType,
        bannerSize: Banner.Size?
    ): WaterfallInstanceResolver {
        // The caller's time provider drives the resolver, while createAdapterLoader reads
        // timeMeasurementTimeProvider again for the loader itself.
        return WaterfallInstanceResolverDefault(
            timeProvider = timeProvider,
            adapterLoader = createAdapterLoader(
                uuid = uuid,
                application = application,
                activityWeakReference = activityWeakReference,
                adType = adType,
                bannerSize = bannerSize
            ),
            uuid = uuid
        )
    }

    /**
     * Selects the loadable factory from the ad type. The `when` covers all three AdType values, so
     * adding a value means adding a branch here.
     */
    private fun createAdapterLoader(
        uuid: String,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        adType: AdType,
        bannerSize: Banner.Size?
    ): AdapterLoader = AdapterLoader(
        uuid = uuid,
        cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
        dispatchers = coroutineDispatchers,
        application = application,
        activityWeakReference = activityWeakReference,
        loadableFactory = when (adType) {
            // Throws IllegalStateException when a banner reaches this point without a size.
            // createBanner always passes one.
            AdType.BANNER -> BannerLoadableFactory(
                bannerSize = checkNotNull(bannerSize) { "Banner size should not be null" }
            )
            AdType.INTERSTITIAL -> InterstitialLoadableFactory()
            AdType.REWARDED -> RewardedLoadableFactory()
        },
        timeProvider = timeMeasurementTimeProvider
    )

    /**
     * Delegates to GetBidsDefault.create. Consent, the network wrapper provider and session params
     * are shared, while the adapter factories, activity reference and id belong to the caller's
     * instance.
     */
    private fun createGetBidsDefault(
        placementId: String,
        bidderAdapterFactory: BidderAdapterFactory,
        serverBidderAdapterFactory: ServerBidderAdapterFactory,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        uuid: String
    ): GetBidsDefault {
        return GetBidsDefault.create(
            placementId = placementId,
            params = SessionParamsRepositoryDefault,
            bidderAdapterFactory = bidderAdapterFactory,
            serverBidderAdapterFactory = serverBidderAdapterFactory,
            mediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            timeProvider = timeMeasurementTimeProvider,
            application = application,
            activityWeakReference = activityWeakReference,
            uuid = uuid
        )
    }

    /**
     * Builds a notifier over the shared notifier repository. shouldTrack copies the tracking
     * toggle at creation, so changing the toggle later does not affect existing notifiers.
     */
    internal fun createNotifierService(placementId: String, adType: AdType, uuid: String): NotifierService {
        return NotifierService(
            payloadFactory = NotificationPayloadFactory(
                placementId,
                adType,
                appDetails,
                userPropertiesService,
                SessionParamsRepositoryDefault,
                deviceProvider,
                cmpEnrichedConsentRepository,
                statsRepository,
                globalStatService
            ),
            notifierRepository = notifierRepository,
            shouldTrack = XMediatorToggles.trackingEnabled,
            uuid = uuid
        )
    }

    /**
     * Returns a placeholder before initialization. The real view model reads
     * application.applicationContext, whose getter would throw at that point.
     */
    internal fun createDebuggerSuitePresenter(): IntegrationReportContract {
        return if (isInitialized()) IntegrationReportViewModel(
            GetAppInfo(
                application.applicationContext,
                debuggingSuiteRepository,
                xIfaProvider,
                consentRepository = consentRepository,
            ),
            GetNetworksInfo(debuggingSuiteRepository, networkStatusService))
        else IntegrationReportNotInitialized()
    }

    /**
     * Same split as the report presenter: the real menu needs liveTestingRepository and
     * getSelectedNetwork, so the placeholder is returned until initialize runs.
     */
    internal fun createMainMenuViewModel(): MainMenuContract {
        return if (isInitialized()) {
            MainMenuViewModel(getSelectedNetwork, ClearSelectedNetwork(liveTestingRepository))
        } else {
            MainMenuNotInitialized()
        }
    }

    /**
     * The real view model gets two separate ClearSelectedNetwork instances, one of which also
     * serves SaveSelectedNetwork's repository.
     */
    internal fun createInAppNetworkTestingViewModel(): InAppNetworkTestingContract {
        return if (isInitialized()) {
            InAppNetworkTestingViewModel(
                GetTestableNetworks(debuggingSuiteRepository, networkStatusService),
                getSelectedNetwork,
                SaveSelectedNetwork(liveTestingRepository),
                ClearSelectedNetwork(liveTestingRepository)
            )
        } else {
            NotInitializedInAppNetworkTestingViewModel()
        }
    }

    /**
     * Built with no initialization check. Its shown dependencies, the debugging-suite repository,
     * the consent repository and the network repository, are created without reading application.
     */
    fun createPrivacySettingsViewModel() = PrivacySettingsViewModel(
        getConsent = GetConsent(debuggingSuiteRepository, consentRepository),
        getNetworksConsent = GetNetworksConsent(
            NetworksConsentService(
                debuggingSuiteRepository,
                networkRepository
            )
        ),
    )

    /**
     * Each call builds a fresh NetworksConsentService over the same shared repositories used by
     * the privacy settings view model.
     */
    fun createCMPVendorsViewModel() = CMPVendorsViewModel(
        getNetworksConsent = GetNetworksConsent(
            NetworksConsentService(
                debuggingSuiteRepository,
                networkRepository
            )
        ),
    )

    // Bidders get the phone size unless app bidder sizes are enabled
    private fun getBannerSize(bannerSize: Banner.Size): Banner.Size =
        if (!XMediatorToggles.bannerAppBidderSizeEnabled) {
            // With the toggle off, any requested banner size is replaced by Phone for bidding. The
            // view inflater and waterfall still use the real size.
            Banner.Size.Phone
        } else bannerSize

    private fun createImageDownloader(): ImageDownloader = HttpImageDownloader(coroutineDispatchers)

    private fun createCmpAutomationService() = CMPAutomationService(consentRepository = consentRepository)

    // The app's setUserProperties writes to the same service that every request reads.
    private fun createUserPropertiesServiceExternal(): UserPropertiesService = userPropertiesService

    private fun createUserPropertiesService() = UserPropertiesService()

    private fun createConsentRepository() = ConsentInformationRepository()

    /**
     * Constructs the factory and then calls its invoke operator, which is the pattern all the
     * `Factory()()` creators below follow.
     */
    private fun createConsentResolver() = ConsentResolverFactory()()

    private fun createCmpEnrichedConsentRepository() = CmpEnrichedConsentRepositoryFactory()()

    /**
     * Needs the application, so the first read of bundleId before initialize throws.
     */
    private fun createBundleId(): String = application.packageName

    private fun createAppVersion() = AppVersionFactory()()

    private fun createAppDetails() = AppDetailsFactory()()

    /**
     * Backed by the application's data store, so it too requires initialize first.
     */
    private fun createLocalLogsService() = LocalLogsService(application.xMediatorDataStore)

    private fun createTestDeviceSettingsRepository() = TestDeviceSettingsRepositoryProvider()

    private fun createLiveTestingRepository() = LiveTestingRepositoryFactory()()

    private fun createCoroutineDispatchers() = CoroutineDispatchers()

    /**
     * Passing sessionManager here forces the session manager's lazy creation if it has not
     * happened yet.
     */
    private fun createStatsRepository() = StatsRepositoryDefault(sessionManager)

    private fun createStandardClockTimeProvider() = StandardClockTimeProvider()

    private fun createUptimeClockTimeProvider() = UptimeClockTimeProvider()

    private fun createErrorsRepository() = ErrorsRepositoryFactory()()

    private fun createNativeCrashesRepository() = NativeCrashesRepositoryFactory()()

    private fun createRulesRepository() = RulesRepository()

    private fun createErrorAttributionService() = ErrorAttributionServiceFactory()()

    private fun createErrorMessageBuilder() = ErrorMessageBuilder()

    private fun createErrorReportFactory() = ErrorReportFactoryProvider()()

    /**
     * Uses the IO dispatcher for error reporting, and the SupervisorJob isolates failures between
     * report jobs.
     */
    private fun createErrorHandlingScope() = CoroutineScope(SupervisorJob() + coroutineDispatchers.IO)

    private fun createCrashHandler() = CrashHandlerFactory()()

    private fun createAnrHandler() = AnrHandlerFactory()()

    private fun createCachingMediationNetworkWrapperProvider() = CachingMediationNetworkWrapperProviderFactory()()

    private fun createRetrofit() = RetrofitProvider()

    /**
     * Retrofit generates an implementation of the annotated interface. The waterfall, notifier and
     * error-report APIs below are built the same way from the same Retrofit instance.
     */
    private fun createInitializationApi(): InitializationApi = retrofit.create(InitializationApi::class.java)

    private fun createWaterfallApi(): WaterfallApi = retrofit.create(WaterfallApi::class.java)

    private fun createNotifierApi(): NotifierApi = retrofit.create(NotifierApi::class.java)

    private fun createErrorReportsApi(): ErrorReportsApi = retrofit.create(ErrorReportsApi::class.java)

    private fun createXIfaProvider() = XIfaProviderFactory()

    private fun createPrebidPartnersRepository() = PrebidPartnersRepository()

    private fun createInitializationRepository() = InitializationRepositoryFactory()()

    private fun createWaterfallCache() = WaterfallCacheProvider()

    private fun createRemoteConfigRepository() = RemoteConfigRepositoryFactory()()

    /**
     * Uses the same "circuit_breaker" key that the waterfallRepository getter checks. Its result
     * is cached by the lazy property after the first lookup.
     */
    private fun createCircuitBreakerConfig() =
        remoteConfigRepository.get("circuit_breaker", CircuitBreakerConfigurationDTO::class.java)

    /**
     * The plain repository calls the waterfall API directly, with no circuit breaker in between.
     */
    private fun createWaterfallRepositoryDefault() = WaterfallRepositoryDefault(waterfallApi)

    private fun createWaterfallRepositoryWithCircuitBreaker() = WaterfallRepositoryProvider()

    private fun createNotifierRepository() = NotifierRepositoryFactory()()

    private fun createDeviceProvider() = DeviceProviderFactory()()

    private fun createAppStatusProvider() = AppStatusProviderFactory()()

    private fun createBufferService() = BufferServiceFactory()()

    // Wall-clock time, so a session's background span counts the time the device slept.
    private fun createSessionManager() = SessionManager(standardClockTimeProvider, coroutineDispatchers)

    private fun createInitializer() = Initializer()

    /**
     * The shake detector is built from the application, so it cannot be created before initialize.
     */
    private fun createGestureDetector(): GestureDetector = OneShakeDetector(application)

    /**
     * In-memory only, so its contents last as long as the process.
     */
    private fun createDebuggingSuiteRepository(): DebuggingSuiteRepository = InMemoryDebuggingSuiteRepository()

    private fun createGetSelectedNetwork() = GetSelectedNetworkFactory()()

    /**
     * Returns the networkStatusMapperService instance itself, so both properties refer to one
     * object.
     */
    private fun createNetworkStatusService(): NetworkStatusMapperService = networkStatusMapperService

    private fun createGlobalStatService() = GlobalStatServiceFactory()()

    private fun createChildDirectedClearProcessor() = ChildDirectedClearProcessorFactory()()

    /**
     * Built through its factory's invoke operator, like the other `Factory()()` creators.
     */
    private fun createNetworkStatusMapperService() = NetworkStatusMapperServiceFactory()()
}
