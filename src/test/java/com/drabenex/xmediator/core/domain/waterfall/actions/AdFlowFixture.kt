/*
 * Supplies the fakes and wiring for waterfall tests. ReflectingInitializableNetworkProvider loads
 * TestNetwork by class name. TestNetwork creates TestAdapter or TestBannerAdapter instances and
 * records them in companion lists shared by every test. AdFlowFixture builds ResolveWaterfall from
 * the same collaborators, on one StandardTestDispatcher and a clock read from the test scheduler,
 * and collects every load result given to its notifier. Companion instance() makes waterfall
 * entries that point at TestNetwork, and their "load" param selects how TestAdapter answers.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.di.xMediatorDataStore
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.tracking.GlobalStatService
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.ChildDirectedClearProcessorDefault
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingInitializableNetworkProvider
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import java.lang.ref.WeakReference
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.robolectric.RuntimeEnvironment

/** A network that the SDK creates from its class name; each instance's "load" param says how its ad loads. */
class TestNetwork : MediationNetwork, ServerBidderNetwork {
    /**
     * Kept per network instance: isInitialized reports it and initialize sets it, so a network
     * counts as uninitialized only until its first initialize call.
     */
    private var initialized = false

    override suspend fun isInitialized(params: Map<String, Any?>, applicationContext: Context) = success(initialized)

    override suspend fun initialize(params: Map<String, Any?>, applicationContext: Context, activity: WeakReference<Activity>): Either<AdapterLoadError, Unit> {
        initialized = true
        return success(Unit)
    }

    /**
     * Interstitial and rewarded requests both yield a TestAdapter built from the instance params
     * and appended to adapters.
     */
    override suspend fun createInterstitialAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity?>) =
        success(TestAdapter(params).also { adapters += it })

    override suspend fun createRewardedAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity?>) =
        success(TestAdapter(params).also { adapters += it })

    /**
     * Size and params are ignored; every banner is a TestBannerAdapter recorded in banners.
     */
    override suspend fun createBannerAdapter(bannerSize: BannerSize, params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity?>): Either<AdapterLoadError, BannerAdapter> =
        success(TestBannerAdapter(application).also { banners += it })

    /**
     * Only interstitial supports server bidding, with a fixed bid token; the banner and video
     * bidders fail with UnsupportedType.
     */
    override suspend fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> = success(object : ServerBidderAdapter {
        override suspend fun getServerParams() = success(ServerBidderAdapterResponse(mapOf("bid_token" to "token-1")))
    })

    override suspend fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> = error(AdapterLoadError.UnsupportedType)

    override suspend fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> = error(AdapterLoadError.UnsupportedType)

    /**
     * These lists belong to the class, so every TestNetwork and every test in the process shares
     * them.
     */
    companion object {
        val adapters = mutableListOf<TestAdapter>()
        val banners = mutableListOf<TestBannerAdapter>()
    }
}

/** Fills with a plain view and reports impressions itself: the test calls its show listener. */
class TestBannerAdapter(private val context: Context) : BannerAdapter {
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    override var networkImpressionAware = true

    /**
     * The view is set before onLoaded, so the listener can read it.
     */
    override fun load() {
        view = View(context)
        loadListener?.onLoaded()
    }

    /**
     * Clearing the view is its only teardown.
     */
    override fun destroy() {
        view = null
    }
}

/** Fills, fails, throws or never answers as its "load" param says; shows by calling the show callbacks in order. */
class TestAdapter(val params: Map<String, Any?>) : RewardedAdapter() {
    var destroyed = false

    /**
     * Ready until destroyed, whether or not a load has filled.
     */
    override fun isReady() = !destroyed

    override fun onLoad() {
        // "fill" answers with a creative named after the ad_instance_iid param, for example
        // "creative-a" when it is "a". "fail" reports RequestFailed with 204. "throw" raises from
        // onLoad. Any other value, or no "load" param, leaves the load unanswered, because the
        // when has no else branch.
        when (params["load"]) {
            "fill" -> loadListener?.onLoaded("creative-${params["ad_instance_iid"]}")
            "fail" -> loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(204, "no fill"))
            "throw" -> throw IllegalStateException("network error")
        }
    }

    /** The network answering after its load has ended. */
    fun fillLate() = loadListener?.onLoaded("late")

    /**
     * Shown and then dismissed at once, with no click.
     */
    override fun onShowed(activity: Activity) {
        showListener?.onShowed()
        showListener?.onDismissed()
    }

    /**
     * Sets the flag read by isReady and by tests that check destruction.
     */
    override fun onDestroy() {
        destroyed = true
    }
}

class TestLifecycleOwner : LifecycleOwner {
    /**
     * createUnsafe skips LifecycleRegistry's main-thread checks, so tests can set currentState
     * from the test thread.
     */
    override val lifecycle = LifecycleRegistry.createUnsafe(this)
}

/** The waterfall's collaborators as DIComponent joins them, on a virtual clock. */
internal class AdFlowFixture(val scheduler: TestCoroutineScheduler) {
    /**
     * The single test dispatcher behind main, IO and computation, so all fixture work runs only
     * when the test advances its scheduler.
     */
    private val dispatcher = StandardTestDispatcher(scheduler)
    val dispatchers = CoroutineDispatchers(main = dispatcher, IO = dispatcher, computation = dispatcher)
    /**
     * Virtual time from the scheduler, shared by the networks, the session manager and waterfall
     * timing.
     */
    val time = object : TimeProvider {
        override fun nowInMilliseconds() = scheduler.currentTime
    }
    val application: Application = RuntimeEnvironment.getApplication()
    /**
     * A fixed default consent with no CMP data, returned for every request.
     */
    val consent = object : CMPEnrichedConsentRepository {
        override suspend fun get() = CMPEnrichedConsent(ConsentInformation(), null, null, null, -1, null, null, null)
    }
    private val xIfa = object : XIfaProvider {
        override suspend fun provide() = "xifa"
    }
    /**
     * The session manager receives a fresh TestLifecycleOwner from this lambda.
     */
    private val sessionManager = SessionManager(time, dispatchers) { TestLifecycleOwner() }
    private val stats = StatsRepositoryDefault(sessionManager)
    /**
     * One provider, passed to every AdapterLoader that adapterLoader() builds.
     */
    val networks = CachingMediationNetworkWrapperProvider(
        networkProvider = ReflectingInitializableNetworkProvider(),
        mediationNetworkWrapperFactory = MediationNetworkWrapperFactory(dispatchers, stats, consent, time, xIfa),
    )
    /**
     * Every InternalLoadResult given to the loadResultNotifier of a ResolveWaterfall built here,
     * in order.
     */
    val notified = mutableListOf<InternalLoadResult>()

    init {
        // Live testing would ask the debugging suite for a selected network
        XMediatorToggles.setInternalToggles(emptySet())
        // Empties the shared adapters list, so a test sees only adapters created after this
        // fixture.
        TestNetwork.adapters.clear()
    }

    /**
     * Builds an interstitial ResolveWaterfall for PLACEMENT around the given repository, with
     * populateExtras off. Each call makes a new AdapterLoader for its instance resolver.
     */
    fun resolveWaterfall(repository: WaterfallRepository) = ResolveWaterfall(
        placementId = PLACEMENT,
        waterfallRequestFactory = WaterfallRequestFactory(
            placementId = PLACEMENT,
            adType = AdType.INTERSTITIAL,
            test = false,
            verbose = false,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            appDetails = AppDetails("app-key", "android", "1.0", application.packageName, "1.0", null, emptyMap()),
            deviceProvider = DeviceProviderDefault(xIfa, ChildDirectedClearProcessorDefault(consent)),
            statsRepository = stats,
            userPropertiesService = UserPropertiesService(),
            appStatusProvider = AppStatusProviderDefault(stats),
            bannerSize = null,
            cmpEnrichedConsentRepository = consent,
            globalStatService = GlobalStatService(time, application.xMediatorDataStore, sessionManager, dispatchers),
        ),
        waterfallRepository = repository,
        coroutineDispatchers = dispatchers,
        timeProvider = time,
        statsRepository = stats,
        instanceId = "uuid",
        loadResultNotifier = { notified += it },
        populateExtras = false,
        adType = AdType.INTERSTITIAL,
        waterfallInstanceResolver = WaterfallInstanceResolverDefault(
            timeProvider = time,
            adapterLoader = adapterLoader(),
            uuid = "uuid",
        ),
        notifiedEcpmService = NotifiedEcpmService(),
    )

    /** Posts to the main thread run at once, on the virtual clock's thread. */
    fun adapterLoader() = AdapterLoader(
        uuid = "uuid",
        cachingMediationNetworkWrapperProvider = networks,
        dispatchers = dispatchers,
        application = application,
        activityWeakReference = WeakReference(null),
        runOnMainThread = { it() },
        loadableFactory = InterstitialLoadableFactory(),
        timeProvider = time,
    )

    companion object {
        const val PLACEMENT = "interstitial-main"

        // Creates a waterfall entry for TestNetwork by class name. "load" is added last, so it
        // replaces any "load" key in params. For example, instance("a", "fill") gives params
        // {load=fill}, eCPM 1 and a 3,000 ms timeout.
        fun instance(id: String, load: String, ecpm: Float = 1f, timeoutMillis: Long = 3_000, params: Map<String, Any> = emptyMap()) =
            WaterfallAdapterConfiguration(
                id = id,
                name = "TestNetwork",
                classname = TestNetwork::class.java.name,
                ecpm = ecpm,
                timeout = Duration.fromMilliseconds(timeoutMillis),
                params = params + ("load" to load),
            )
    }
}
