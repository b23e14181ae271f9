/*
 * Manages one banner placement from load to destroy. A load fetches bids on the IO dispatcher,
 * resolves the waterfall, and hands the result to a fill, no-fill or request-failed handler; each
 * step runs inside a stateMachine.transition for its action. A fill inflates the adapter's view,
 * attaches a show listener and starts impression tracking. Failures schedule retries whose delay
 * grows up to a maximum. Refresh follows one of two paths chosen by a toggle: a single autorefresh
 * timer, or a pair of visibility-aware timers where one preloads the next ad and the other decides
 * when it replaces the shown one. The adapter, notifier, custom properties, retry delay and timers
 * are shared mutable state; destroy cancels the coroutine scope and tears all of it down.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.DefaultImpressionTrackerFactory
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflater
import com.drabenex.xmediator.core.domain.banner.ImpressionResult
import com.drabenex.xmediator.core.domain.banner.ImpressionTracker
import com.drabenex.xmediator.core.domain.banner.ImpressionTrackerFactory
import com.drabenex.xmediator.core.domain.banner.RefreshTimer
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.banner.Viewable
import com.drabenex.xmediator.core.domain.banner.states.BannerAction
import com.drabenex.xmediator.core.domain.banner.states.BannerStateMachine
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.toPublic
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.networkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built through the companion's create, which delegates to DIComponent; the constructor is
 * internal, and the factory parameters default to their Default implementations.
 */
class Banner internal constructor(
    val placementId: String,
    internal val uuid: String,
    private val embeddableInflater: EmbeddableInflater,
    private val resolveWaterfall: ResolveWaterfallInterface,
    private val autorefreshTimer: Timer,
    private var autoRefreshTime: AutorefreshTime,
    private val bannerLifecycleHandler: BannerLifecycleHandler,
    private val coroutineDispatchers: CoroutineDispatchers,
    internal val getBidsDefault: GetBidsDefault,
    private val retryLoadConfiguration: RetryLoadConfiguration,
    private val appVisibilityState: AppVisibilityState = AppVisibilityState(),
    private val adNotifierProvider: AdNotifierProvider,
    private val adTypeLogger: AdTypeLogger,
    private val autoRefreshTimerFactory: RefreshTimerFactory = DefaultRefreshTimerFactory(),
    private val autoLoadTimerFactory: RefreshTimerFactory = DefaultRefreshTimerFactory(),
    private val impressionTrackerFactory: ImpressionTrackerFactory = DefaultImpressionTrackerFactory(),
) {
    /**
     * Every callback is invoked with a safe call, so events are dropped while no listener is set.
     */
    var listener: Listener? = null

    /**
     * notifyLoadErrorAlreadyUsed is passed as the state machine's callback; that method reports
     * LoadError.AlreadyUsed to the listener.
     */
    private val stateMachine = BannerStateMachine(::notifyLoadErrorAlreadyUsed)

    internal val currentState: StateMachine.BaseState<BannerAction> get() = stateMachine.state
    /**
     * Main-dispatcher scope with a SupervisorJob, so one failing child does not cancel the others.
     * Waterfall jobs, the app-visibility collector and lifecycle initialization all run here, and
     * destroy cancels it.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.main)
    private var adNotifier: AdNotifier? = null

    internal var adapter: BannerAdapter? = null
        private set

    private var customProperties: CustomProperties = CustomProperties()
    /**
     * Created once per banner and reused: each new fill finishes the previous tracking before
     * starting again.
     */
    private var impressionTracker: ImpressionTracker? = impressionTrackerFactory.create(uuid)
    internal val viewable: Viewable? get() = embeddableInflater.viewable

    /**
     * In a context plus, the right-hand Job wins, so this timer runs on the banner scope's own job
     * and main dispatcher. It is paused and resumed by app visibility, not by pause and resume.
     */
    private val retryTimer = Timer(
        coroutineContext = SupervisorJob() + coroutineScope.coroutineContext,
        taskName = "Retry",
        uuid = uuid,
    )

    /**
     * Kept so that a new load can cancel a waterfall still in flight before it delivers a stale
     * result.
     */
    private var waterfallJob: Job? = null

    /**
     * Null means the next retry waits initialDelay. Retries grow it, and any non-retry load resets
     * it.
     */
    private var nextRetryDelay: Int? = null

    /**
     * Used only on the toggle-enabled refresh path; both timers are created in processAutoRefresh.
     */
    private var newAutoloadTimer: RefreshTimer? = null
    private var newAutorefreshTimer: RefreshTimer? = null

    /**
     * Network impression and show callbacks get empty defaults, so an implementer overrides only
     * the ones it needs.
     */
    interface Listener : LoadListener, ShowListener {
        fun onNetworkImpression(loadResult: LoadResult) {}
        override fun onShowed() {}
        override fun onDismissed() {}
        override fun onFailedToShow(showError: ShowError) {}
    }

    init {
        setRetryTimerBehaviourForAppVisibility()

        log(Level.INFO) { "Banner created for waterfall: $placementId" }

        coroutineScope.launch {
            bannerLifecycleHandler.initialize(this@Banner)
        }
    }

    /**
     * Throws IllegalStateException once the inflater no longer has a view, such as after destroy.
     */
    val view: View
        get() {
            return embeddableInflater.view
                ?: error("Failed to get Banner view. Banner is already destroyed.")
        }

    /**
     * Refresh path used while the autorefresh toggle is off: the fill is processed inside the Fill
     * transition, then the single timer is scheduled with the interval from the loaded ad's
     * configuration.
     */
    private fun defaultOnWaterfallFill(waterfallLoaded: WaterfallLoaded) {
        stateMachine.transition(BannerAction.Fill) {
            processWaterfallLoad(waterfallLoaded)
        }

        autoRefreshTime = waterfallLoaded.loadResult.adConfiguration.autoRefresh
        scheduleAutorefresh(autoRefreshTime)
    }

    private fun internalLoad(isRetry: Boolean, customProperties: CustomProperties, manual: Boolean = false) {
        logLoad(manual, isRetry)

        stateMachine.transition(BannerAction.Load) {
            // Cancelling first means a slower earlier waterfall can never call onWaterfallResult
            // after this load starts.
            waterfallJob?.cancel()

            // Stops pending autorefresh, retry and autoload timers
            autorefreshTimer.cancel()
            retryTimer.cancel()
            newAutoloadTimer?.cancel()

            // A retry keeps the grown delay, while manual and automatic loads restart the backoff
            // from initialDelay.
            if (!isRetry) {
                nextRetryDelay = null
            }
            // Stored so that later retries and automatic reloads reuse the properties of the last
            // explicit load.
            this@Banner.customProperties = customProperties
            waterfallJob = coroutineScope.launch {
                // Only bid fetching runs on IO; the coroutine returns to the main dispatcher for
                // listener calls and waterfall resolution.
                val getBidsResult = withContext(coroutineDispatchers.IO) {
                    getBidsDefault()
                }

                // The listener hears the prebidding outcome before the waterfall is resolved.
                listener?.onPrebiddingFinished(getBidsResult.toPrebiddingResult())

                val result = resolveWaterfall(getBidsResult, customProperties)
                onWaterfallResult(result)
            }
        }
    }

    private fun onWaterfallNoFill(noFill: WaterfallFailure.NoFill) {
        log(Level.INFO) { "No Fill" }
        log(Level.DEBUG) { "No Fill: $noFill" }
        // The public load result from the failure is passed along, so the listener can inspect the
        // attempted waterfall.
        stateMachine.transition(BannerAction.NoFill) {
            listener?.onFailedToLoad(LoadError.NoFill, noFill.loadResult.toPublic())
        }
    }

    private fun onWaterfallRequestFailed(requestError: WaterfallFailure.RequestError) {
        log(Level.INFO) { "Request Failed: $requestError" }

        stateMachine.transition(BannerAction.RequestFailed) {
            // A request error carries no load result, so null is passed with the HTTP error.
            listener?.onFailedToLoad(LoadError.RequestFailed(requestError.httpError), null)
        }
    }

    fun destroy() {
        log(Level.INFO) { "Destroying Banner" }
        // All teardown runs inside the Destroy transition. The adapter's show listener is cleared
        // before the adapter is destroyed, so late adapter events cannot reach this banner.
        stateMachine.transition(BannerAction.Destroy) {
            coroutineScope.cancel()
            embeddableInflater.destroy()
            adapter?.showListener = null
            adapter?.destroy()
            adapter = null
            autorefreshTimer.cancel()
            retryTimer.cancel()
            // The visibility-aware timers are cancelled only while the toggle is on; they are
            // created only on that path.
            if (XMediatorToggles.isBannerAutorefreshV2Enabled) {
                newAutorefreshTimer?.cancel()
                newAutoloadTimer?.cancel()
            }
            impressionTracker?.finishTracking()
        }
    }

    /**
     * JvmOverloads gives Java callers a no-argument load().
     */
    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) {
        // Forcing the gating timer to complete before the manual load fires its subscribers,
        // including its own cancel. The manual load therefore does not wait out the remaining
        // refresh interval behind the shown banner.
        if (XMediatorToggles.isBannerManualLoadForceAutorefreshEnabled) {
            newAutorefreshTimer?.forceCompletion()
        }
        internalLoad(
            isRetry = false,
            customProperties = customProperties,
            manual = true,
        )
    }

    /**
     * For example, manual=false and isRetry=true log "Loading automatically (retry fired)".
     */
    private fun logLoad(manual: Boolean, isRetry: Boolean) {
        val loadType = if (manual) "manually" else "automatically"
        val retryType = if (isRetry) " (retry fired)" else ""
        log(Level.INFO) {
            "Loading $loadType$retryType"
        }
    }

    private fun onWaterfallResult(resolveWaterfallResult: Either<WaterfallFailure, WaterfallLoaded>) {
        // Both failure kinds notify the listener first and then schedule a retry; a fill never
        // schedules one.
        when (resolveWaterfallResult) {
            is Either.Success -> onWaterfallFill(resolveWaterfallResult.value)
            is Either.Error -> when (resolveWaterfallResult.error) {
                is WaterfallFailure.NoFill -> {
                    onWaterfallNoFill(resolveWaterfallResult.error)
                    scheduleRetry()
                }

                is WaterfallFailure.RequestError -> {
                    onWaterfallRequestFailed(resolveWaterfallResult.error)
                    scheduleRetry()
                }
            }
        }
    }

    /**
     * With initialDelay 1000, multiplier 2.0 and maxDelay 5000, successive waits are 1000, 2000,
     * 4000, then min(8000, 5000) = 5000 from then on. The growth is stored when the timer fires,
     * and isRetry=true keeps internalLoad from resetting it. A disabled configuration schedules
     * nothing.
     */
    private fun scheduleRetry() {
        if (retryLoadConfiguration is RetryLoadConfiguration.Enabled) {
            val delay = nextRetryDelay ?: retryLoadConfiguration.initialDelay
            retryTimer.schedule(delay.toLong()) {
                nextRetryDelay =
                    min(
                        (delay * retryLoadConfiguration.multiplier).toInt(),
                        retryLoadConfiguration.maxDelay,
                    )
                internalLoad(
                    isRetry = true,
                    customProperties = customProperties,
                    manual = false,
                )
            }
        }
    }

    private fun onWaterfallFill(waterfallLoaded: WaterfallLoaded) {
        log(Level.INFO) { "Fill: ${waterfallLoaded.loadable}" }
        log(Level.DEBUG) { "Fill: $waterfallLoaded" }
        if (XMediatorToggles.isBannerAutorefreshV2Enabled) {
            autorefreshOnWaterfallFill(waterfallLoaded)
        } else {
            defaultOnWaterfallFill(waterfallLoaded)
        }
    }

    private fun autorefreshOnWaterfallFill(waterfallLoaded: WaterfallLoaded) {
        // Processes the fill and restarts both refresh timers inside a single Fill transition.
        val onFill: () -> Unit = {
            stateMachine.transition(BannerAction.Fill) {
                processWaterfallLoad(waterfallLoaded)

                autoRefreshTime = waterfallLoaded.loadResult.adConfiguration.autoRefresh
                processAutoRefresh()
            }
        }
        // A banner already on screen is replaced only once the autorefresh timer completes; with
        // no such timer, at once
        if (adapter == null || newAutorefreshTimer == null) {
            onFill()
        } else {
            // On a preload the new ad waits here and replaces the current one when the autorefresh
            // timer completes.
            newAutorefreshTimer?.subscribe(onFill)
        }
    }

    private fun processWaterfallLoad(waterfallLoaded: WaterfallLoaded) {
        // The notifier is replaced on each fill, so clicks and impressions report against the
        // newest load.
        adNotifier = adNotifierProvider.get(waterfallLoaded)
        adNotifier?.onLoad()

        // The old adapter is detached before the swap, so its late events are not reported under
        // the new load result; it is destroyed only when the toggle asks for it.
        adapter?.showListener = null
        if (XMediatorToggles.bannerDestroyOnRefresh) {
            adapter?.destroy()
        }
        adapter = waterfallLoaded.loadable as BannerAdapter
        val adapterBannerView = adapter?.view

        if (adapterBannerView != null) {
            // The view is inflated even if it is not on screen; the visibility check below only
            // logs.
            embeddableInflater.inflate(adapterBannerView)

            if (!view.isShown) {
                log(Level.DEBUG) { "Embeddable not shown on screen" }
            }

            listener?.onLoaded(waterfallLoaded.loadResult.toPublic())
            // The listener is bound to this load's result, so network impressions report the ad
            // that produced them.
            adapter?.showListener = BannerAdapterListener(waterfallLoaded.loadResult)

            scheduleImpression(waterfallLoaded)
        } else {
            // A missing view is surfaced as RequestFailed with an Unexpected "null_view" error,
            // and the adapter is dropped.
            log(Level.ERROR) { "Adapter: $adapter  is not a BannerAdapter, or its bannerView is null" }
            listener?.onFailedToLoad(LoadError.RequestFailed(HttpError.Unexpected("null_view")), null)
            adapter?.destroy()
            adapter = null
        }
    }

    /**
     * Does nothing unless the refresh time is in milliseconds. Both timers follow the viewable's
     * beingShownFlow. Calling internalLoad cancels the previous autoload timer before this method
     * replaces it.
     */
    private fun processAutoRefresh() {
        (autoRefreshTime as? AutorefreshTime.Milliseconds)?.also { refreshTime ->
            // Autoload timer: triggers the next load while the banner is being shown
            newAutoloadTimer = autoLoadTimerFactory.create(
                coroutineContext = SupervisorJob() + coroutineDispatchers.main,
                taskName = "NewAutoload",
                uuid = uuid,
                viewVisibilityStateFlow = viewable!!.beingShownFlow,
            )
            // When the autoload timer fires, it starts the next load. That fill then finds an
            // adapter and an autorefresh timer, so it is deferred in autorefreshOnWaterfallFill.
            newAutoloadTimer?.subscribe {
                internalLoad(
                    isRetry = false,
                    customProperties = customProperties,
                    manual = false,
                )
            }
            // A delay of 1 makes the preload start almost as soon as the timer runs.
            newAutoloadTimer?.schedule(1)
            // Autorefresh timer: gates when the next filled banner replaces the current one
            newAutorefreshTimer?.cancel()
            newAutorefreshTimer = autoRefreshTimerFactory.create(
                coroutineContext = SupervisorJob() + coroutineDispatchers.main,
                taskName = "NewAutorefresh",
                uuid = uuid,
                viewVisibilityStateFlow = viewable!!.beingShownFlow,
            )
            // On completion the timer cancels itself; fills subscribed while it ran are notified
            // by the same completion.
            newAutorefreshTimer?.subscribe {
                newAutorefreshTimer?.cancel()
            }
            // For example, Milliseconds(30000) in the ad configuration schedules 30000 here.
            newAutorefreshTimer?.schedule(refreshTime.value)
        }
    }

    /**
     * The tracker is skipped only when the network callback is used and the adapter reports that
     * it is impression-aware. In that case the impression arrives through
     * BannerAdapterListener.onNetworkImpression.
     */
    private fun scheduleImpression(waterfallLoaded: WaterfallLoaded) {
        when {
            useNetworkCallback(waterfallLoaded.loadResult) -> {
                val isNetworkSdkImpressionAware = adapter?.networkImpressionAware ?: false
                if (isNetworkSdkImpressionAware) return
            }
        }

        scheduleImpressionTracker(waterfallLoaded)
    }

    private fun scheduleImpressionTracker(waterfallLoaded: WaterfallLoaded) {
        XMediatorLogger.debug(Category.Banner) {
            "Scheduling tracker for firing impression"
        }

        // Ends tracking of the previous ad so that only the current one can fire an impression.
        impressionTracker?.finishTracking()
        val viewabilityConfiguration = waterfallLoaded.loadResult.viewabilityConfiguration
        if (viewabilityConfiguration == null) {
            XMediatorLogger.warning(Category.Banner) {
                "No viewability configuration found. Using fallback"
            }
        }
        val impressionConfig = viewabilityConfiguration ?: ViewabilityConfiguration.default
        val viewable = embeddableInflater.viewable
        // Without a viewable no impression is tracked for this fill.
        if (viewable == null) {
            XMediatorLogger.warning(Category.Banner) {
                "No viewable found. Aborting impression tracking."
            }
            return
        }
        // Success notifies the notifier, impression data and network impression. An Error only
        // logs unless the impression-error toggle is on, in which case a show is recorded followed
        // by an impression error carrying the result code.
        impressionTracker?.startTracking(viewable, impressionConfig) { result ->
            if (result == ImpressionResult.Success) {
                log(Level.INFO) { "Network Impression fired" }
                notifyImpression(waterfallLoaded.loadResult)
                listener?.onNetworkImpression(waterfallLoaded.loadResult.toPublic())
            } else if (result is ImpressionResult.Error) {
                log(Level.WARN) { "Error tracking impression: $result" }
                if (XMediatorToggles.bannerImpressionErrorEnabled) {
                    adNotifier?.onShow()
                    adNotifier?.notifyImpressionError(ShowError.ShowFailed(result.code))
                }
            }
        }
    }

    /**
     * Show is recorded before the impression. When ImpressionData.from yields null, the listener's
     * onImpression is skipped.
     */
    private fun notifyImpression(loadResult: InternalLoadResult) {
        log(Level.INFO) { "✉\uFE0F Notifying showed and impression, waterfallId=${loadResult.waterfallId}" }
        adNotifier?.onShow()
        adNotifier?.notifyImpression()
        val impressionData = ImpressionData.from(loadResult.toPublic(), placementId)
        if (impressionData != null) {
            listener?.onImpression(impressionData)
        }
    }

    /**
     * One-shot: each fill on this path schedules the next load again. A refresh time that is not
     * in milliseconds leaves the banner without autorefresh.
     */
    private fun scheduleAutorefresh(autoRefreshTime: AutorefreshTime) {
        if (autoRefreshTime is AutorefreshTime.Milliseconds) {
            autorefreshTimer.schedule(autoRefreshTime.value) {
                internalLoad(
                    isRetry = false,
                    customProperties = customProperties,
                    manual = false,
                )
            }
        }
    }

    /**
     * Pauses the refresh and autoload timers. The retry timer is excluded and follows app
     * visibility instead.
     */
    internal fun pause() {
        log(Level.INFO) { "Pausing Banner" }
        autorefreshTimer.pause()
        newAutoloadTimer?.pause()
        newAutorefreshTimer?.pause()
    }

    /**
     * Resumes the same three timers that pause stops.
     */
    internal fun resume() {
        log(Level.INFO) { "Resuming Banner" }
        autorefreshTimer.resume()
        newAutoloadTimer?.resume()
        newAutorefreshTimer?.resume()
    }

    private fun setRetryTimerBehaviourForAppVisibility() {
        appVisibilityState.appVisibilityFlow
            .onEach {
                // Foreground resumes pending retries and Background pauses them; any other
                // visibility value leaves the timer unchanged.
                when (it) {
                    AppVisibility.Foreground -> retryTimer.resume()
                    AppVisibility.Background -> retryTimer.pause()
                    else -> {
                    }
                }
            }.launchIn(coroutineScope)
    }

    internal fun notifyLoadErrorAlreadyUsed() {
        log(Level.WARN) { "Banner is already used. Aborting load." }
        listener?.onFailedToLoad(LoadError.AlreadyUsed, null)
    }

    /**
     * Width and height pairs, for example Phone is 320 by 50. The private constructor limits sizes
     * to these three objects.
     */
    sealed class Size private constructor(val width: Int, val height: Int) {
        object Phone : Size(320, 50)

        object Tablet : Size(728, 90)

        object Mrec : Size(300, 250)
    }

    companion object {
        /**
         * JvmStatic lets Java call Banner.create directly. It throws IllegalStateException until
         * DIComponent reports that it is initialized.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            activity: Activity,
            placementId: String,
            size: Size,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Banner {
            if (!DIComponent.isInitialized()) {
                error("XMediator has not been initialized yet. Make sure to call XMediator.initialize()")
            }
            return DIComponent.createBanner(
                activity,
                placementId,
                size,
                test,
                verbose,
            )
        }
    }

    /**
     * Being an inner class, it reads the banner's current listener and adNotifier at each call
     * rather than copies taken at fill time.
     */
    inner class BannerAdapterListener(private val loadResult: InternalLoadResult) : AdapterShowListener {
        override fun onShowed() {
            log(Level.DEBUG) { "✉\uFE0F Adapter - onShowed" }
            listener?.onShowed()
        }

        override fun onClicked() {
            log(Level.INFO) { "✉\uFE0F Adapter - onClicked" }
            adNotifier?.notifyClick()
            listener?.onClicked()
        }

        override fun onDismissed() {
            log(Level.DEBUG) { "✉\uFE0F Adapter - onDismissed" }
            listener?.onDismissed()
        }

        /**
         * Always forwards to the listener, but counts the impression only when useNetworkCallback
         * holds for this load result.
         */
        override fun onNetworkImpression() {
            log(Level.INFO) { "✉\uFE0F Adapter - onNetworkImpression" }
            listener?.onNetworkImpression(loadResult.toPublic())
            if (useNetworkCallback(loadResult)) notifyImpression(loadResult)
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
        }
    }

    private fun log(level: Level, msg: () -> String) {
        adTypeLogger.log(level, msg)
    }

    /**
     * True when the load's viewability configuration asks for the network callback, or when the
     * toggle enables network-SDK impression tracking for this result's network; a null
     * configuration falls through to the toggle.
     */
    private fun useNetworkCallback(result: InternalLoadResult): Boolean {
        val viewabilityConfiguration = result.viewabilityConfiguration
        return viewabilityConfiguration?.useNetworkCallback == true ||
            XMediatorToggles.trackNetworkSdkBannerImpressionEnabled(result.networkName)
    }
}
