/*
 * Manages one fullscreen ad, interstitial or rewarded by `adType`, through load, show, dismissal
 * and destroy, with each public call gated by a `FullscreenStateMachine`. `load` launches
 * `resolveShowableAd` on a coroutine scope, and its `Either` result is routed to `onFill`,
 * `onNoFill` or `onRequestFailed`, which advance the state and tell the `loadListener`. On fill
 * the `ShowableAd` receives inner adapter listeners that turn adapter callbacks into `AdNotifier`
 * tracking and calls to the public show and reward listeners. `adNotifier`, `adOpportunityTracker`
 * and `showableAd` are state shared across these paths; `tearDownAdapter` cancels the scope and
 * destroys the ad, so later loads launch nothing.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenAction
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenStateMachine
import com.drabenex.xmediator.core.domain.rewarded.states.LoadedState
import com.drabenex.xmediator.core.domain.rewarded.states.LoadingState
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.toPublic
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.networkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class Fullscreen(
    internal val uuid: String,
    private val placementId: String,
    private val adType: AdType,
    private val dispatchers: CoroutineDispatchers,
    private val adTypeLogger: AdTypeLogger,
    private val adNotifierProvider: AdNotifierProvider,
    private val resolveShowableAd: ResolveShowableAd,
) {

    /**
     * Assigned only inside a valid Fill transition and set back to null by `tearDownAdapter`, so
     * it is null before any fill and after destroy, a failed show or an interstitial dismissal.
     */
    internal var showableAd: ShowableAd? = null

    /**
     * These handlers cover a load on a used ad, a show on a used ad, a show before any load and a
     * show during loading; the last two also record a failed show when a tracker exists.
     */
    private val stateMachine = FullscreenStateMachine(
        ::notifyLoadErrorAlreadyUsed,
        { notifyShowError(ShowError.AlreadyUsed) },
        {
            adOpportunityTracker?.trackFailToShow()
            notifyShowError(ShowError.NotRequested)
        },
        {
            adOpportunityTracker?.trackFailToShow()
            notifyShowError(ShowError.Loading)
        },
    )

    /**
     * `SupervisorJob` keeps one failing child from cancelling the scope; the scope is cancelled in
     * `tearDownAdapter`, after which `launch` in `load` starts no work.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.main)

    /**
     * Null until a fill, and every use is a safe call, so tracking before a fill does nothing.
     */
    private var adNotifier: AdNotifier? = null

    /**
     * Created per load only when the opportunity toggle is on; otherwise it stays as it was, null
     * unless an earlier load created one, and tracking calls are skipped.
     */
    private var adOpportunityTracker: AdOpportunityTracker? = null

    internal var loadListener: LoadListener? = null
    internal var showListener: ShowListener? = null
    internal var rewardListener: RewardListener? = null

    init {
        log { "${adType.longName} created for waterfall: $placementId" }
    }

    // Moves the state machine with the given action and runs the block, or reports an invalid transition.
    private inline fun FullscreenStateMachine.applyTransition(action: FullscreenAction, block: () -> Unit) {
        val machine = this.stateMachine
        machine.state.transition(action)?.let { newState ->
            machine.state = newState
            // The new state is stored before the block runs, so a nested transition inside the
            // block, as in `show`, starts from the updated state.
            block()
        } ?: machine.onInvalidTransition(machine.state, action)
    }

    @Suppress("LongMethod")
    private fun onFill(
        showableAd: ShowableAd
    ) {
        log(Level.INFO) { "${adType.longName} (lid:${showableAd.loadResult.lifecycleId}) Loaded - Network: ${showableAd.loadResult.networkName}" }
        stateMachine.applyTransition(FullscreenAction.Fill) {
            val adNotifier = adNotifierProvider.get(
                showableAd.waterfallLoaded,
                adOpportunityTracker
            )
            // The notifier is built with this load's tracker and kept for show, click, close and
            // reward tracking.
            this@Fullscreen.adNotifier = adNotifier
            adNotifier?.onLoad()
            // The ad is stored before `onLoaded` is called, so listener code reacting to the load
            // finds it.
            this@Fullscreen.showableAd = showableAd

            loadListener?.onLoaded(showableAd.loadResult.toPublic())
            this@Fullscreen.showableAd?.showListener = FullscreenAdapterShowListener(showableAd.waterfallLoaded)

            // Only rewarded ads get a reward listener; interstitials never forward reward
            // callbacks.
            if (adType == AdType.REWARDED) {
                this@Fullscreen.showableAd?.rewardListener = FullscreenAdapterRewardListener()
            }
        }
    }

    private fun onNoFill(
        loadResult: InternalLoadResult
    ) {
        log(Level.INFO) { "${adType.longName} (lid:${loadResult.lifecycleId}) No Fill" }
        stateMachine.applyTransition(FullscreenAction.NoFill) {
            loadListener?.onFailedToLoad(LoadError.NoFill, loadResult.toPublic())
        }
    }

    private fun onRequestFailed(httpError: HttpError) {
        log(Level.INFO) { "${adType.longName} Request Failed - Http error: ${httpError.message}" }
        stateMachine.applyTransition(FullscreenAction.RequestFailed) {
            // No load result exists when the request itself failed, so none is passed.
            loadListener?.onFailedToLoad(LoadError.RequestFailed(httpError), null)
        }
    }

    fun destroy() {
        log { "Called ${adType.longName}#destroy()" }
        // Teardown happens only if Destroy is a valid transition from the current state.
        stateMachine.applyTransition(FullscreenAction.Destroy) {
            tearDownAdapter()
        }
    }

    fun load(customProperties: CustomProperties = CustomProperties()) {
        log { "Called ${adType.longName}#load()" }
        stateMachine.applyTransition(FullscreenAction.Load) {
            // The tracker is created before the coroutine starts so `resolveShowableAd` receives
            // this load's instance.
            initAdOpportunity()
            coroutineScope.launch {
                // With the toggle on, exceptions from resolving are caught and logged in
                // `loadSafe`; with it off they propagate to the scope.
                if (XMediatorToggles.isUnexpectedFailToLoadLogEnabled) {
                    loadSafe(customProperties)
                } else {
                    resolveShowableAd(
                        customProperties,
                        loadListener,
                        adOpportunityTracker,
                    ).onResult()
                }
            }
        }
    }

    fun show(activity: Activity) {
        log { "Called ${adType.longName}#show()" }
        stateMachine.applyTransition(FullscreenAction.Show) {
            // `onShow` is reported before the readiness check, so it is counted even when the ad
            // turns out to be unavailable.
            adNotifier?.onShow()

            if (showableAd != null && showableAd?.isReady() == true) {
                showableAd?.show(activity)
            } else {
                // Moves on from the Show state just entered; the failure goes to both notifier and
                // listener, and teardown leaves no ad to show again.
                stateMachine.applyTransition(FullscreenAction.FailedToShow) {
                    adNotifier?.notifyImpressionError(ShowError.NoLongerAvailable)
                    showListener?.onFailedToShow(ShowError.NoLongerAvailable)
                    tearDownAdapter()
                }
            }
        }
    }

    internal val currentState: StateMachine.BaseState<FullscreenAction>
        get() = stateMachine.state

    /**
     * Ready means only that the state is `LoadedState`, not that the adapter is ready; each read
     * also records ready or not-ready on the tracker, so repeated checks are each counted.
     */
    internal val isReady: Boolean
        get() {
            val isReady = currentState is LoadedState
            if (isReady) {
                adOpportunityTracker?.trackReady()
            } else {
                adOpportunityTracker?.trackNotReady()
            }
            return isReady
        }

    private suspend fun loadSafe(customProperties: CustomProperties) {
        runCatching {
            resolveShowableAd(
                customProperties,
                loadListener,
                adOpportunityTracker,
            ).onResult()
        }.onFailure { throwable ->
            log(Level.ERROR) { "${adType.longName} unexpected fail to load: ${throwable.message}" }
            // Recovery happens only while still in `LoadingState`, so an exception after a fill or
            // no-fill already moved the state does not produce a second load outcome.
            if (XMediatorToggles.isRecoveryUnexpectedFailEnabled && stateMachine.state == LoadingState) {
                this@Fullscreen.onRequestFailed(HttpError.Unexpected("Unexpected fail to load"))
            }
        }
    }

    /**
     * Success goes to `onFill`, while NoFill and RequestError go to their own handlers, NoFill
     * keeping its load result for the listener.
     */
    private fun Either<WaterfallFailure, ShowableAd>.onResult() {
        when (this) {
            is Either.Success -> onFill(showableAd = value)
            is Either.Error -> when (val failure = error) {
                is WaterfallFailure.NoFill -> onNoFill(loadResult = failure.loadResult)
                is WaterfallFailure.RequestError -> onRequestFailed(httpError = failure.httpError)
            }
        }
    }

    private fun notifyImpression(result: InternalLoadResult) {
        adNotifier?.notifyImpression()
        // If `ImpressionData.from` returns null, the notifier still records the impression but
        // `showListener` gets no `onImpression`.
        ImpressionData.from(result.toPublic(), placementId)?.let { showListener?.onImpression(it) }
    }

    private fun notifyLoadErrorAlreadyUsed() {
        log(Level.ERROR) { "Cannot perform load. ${adType.longName} already used." }
        loadListener?.onFailedToLoad(LoadError.AlreadyUsed, null)
    }

    private fun notifyShowError(
        showError: ShowError,
        loadResult: InternalLoadResult? = null,
    ) {
        showError.logShowError(loadResult)
        showListener?.onFailedToShow(showError)
    }

    private fun ShowError.logShowError(
        loadResult: InternalLoadResult?,
    ) {
        // The network name comes only from a successful load result; the prefix stays empty unless
        // both it and the load result are present, for example "(lid:abc) Network: N ".
        val networkName = loadResult?.successResultOrNull()?.information?.name
        val loadResultString = if (loadResult != null && networkName != null) "(lid:${loadResult.lifecycleId}) Network: ${networkName} " else ""
        log(Level.WARN) {
            when (this@logShowError) {
                is ShowError.ShowFailed -> buildString {
                    if (loadResultString.isNotBlank()) append(loadResultString)
                    append("${adType.longName} show failed.")
                    // Code and name are appended only when non-null; with code 3 and no name the
                    // message ends "show failed. Adapter code 3."
                    adapterCode?.let { code -> append(" Adapter code $code.") }
                    errorName?.let { name -> append(" Adapter error name $name.") }
                }
                is ShowError.NotRequested -> "Cannot perform show. ${adType.longName} not requested."
                is ShowError.Loading -> "Cannot perform show. ${adType.longName} is loading."
                ShowError.AlreadyUsed -> "Cannot perform show. $loadResultString ${adType.longName} already used."
                ShowError.NoLongerAvailable -> "Cannot show failed. $loadResultString ${adType.longName} no longer available."
            }
        }
    }

    private fun initAdOpportunity() {
        if (XMediatorToggles.isAdOpportunityEnabled) {
            adOpportunityTracker = AdOpportunityTracker()
        }
    }

    private fun tearDownAdapter() {
        // Cancelling first stops any in-flight resolve, then the ad is destroyed and dropped so
        // later shows find nothing.
        coroutineScope.cancel()
        this@Fullscreen.showableAd?.destroy()
        this@Fullscreen.showableAd = null
    }

    private inner class FullscreenAdapterShowListener(
        private val waterfallLoaded: WaterfallLoaded
    ) : AdapterShowListener {

        override fun onShowed() {
            log { "${adType.longName} showed" }
            showListener?.onShowed()

            val networkName = waterfallLoaded.loadResult.networkName
            // When network SDK impression tracking is on for this network, the impression is
            // counted in `onNetworkImpression` instead, so each toggle setting picks one of the
            // two paths.
            if (!XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(networkName)) {
                this@Fullscreen.notifyImpression(waterfallLoaded.loadResult)
            }
        }

        override fun onDismissed() {
            log { "${adType.longName} dismissed" }
            stateMachine.applyTransition(FullscreenAction.Dismissed) {
                adNotifier?.notifyClose()
                showListener?.onDismissed()

                // Interstitials are torn down on dismissal; rewarded ads keep the adapter and only
                // drop its listeners, leaving teardown to `destroy`.
                if (adType == AdType.INTERSTITIAL) {
                    tearDownAdapter()
                } else {
                    showableAd?.clearLoadListener()
                    showableAd?.clearShowListener()
                }
            }
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            stateMachine.applyTransition(FullscreenAction.FailedToShow) {
                // Adapter code and error name are carried over into the public `ShowError`, which
                // is logged with the load's network details.
                val showError = when (adapterShowError) {
                    is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                        adapterShowError.adapterCode,
                        adapterShowError.errorName
                    )
                }
                adNotifier?.notifyImpressionError(showError)
                notifyShowError(showError, loadResult = waterfallLoaded.loadResult)
                tearDownAdapter()
            }
        }

        override fun onClicked() {
            log { "${adType.longName} clicked" }
            adNotifier?.notifyClick()
            showListener?.onClicked()
        }

        override fun onNetworkImpression() {
            log { "${adType.longName} network impression" }
            val networkName = waterfallLoaded.loadResult.networkName
            if (XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(networkName)) {
                this@Fullscreen.notifyImpression(waterfallLoaded.loadResult)
            }
        }

    }

    /**
     * Qualified in full to tell it apart from the public `RewardListener` imported above, to which
     * it forwards.
     */
    private inner class FullscreenAdapterRewardListener : com.drabenex.xmediator.core.domain.rewarded.RewardListener {

        override fun onEarnReward() {
            log { "Reward earned" }
            adNotifier?.notifyEarnedReward()
            rewardListener?.onEarnedReward()
        }

    }

    /**
     * Defaults to INFO and hands the message lambda to `adTypeLogger` unchanged.
     */
    private fun log(
        level: Level = Level.INFO,
        message: () -> String,
    ) = adTypeLogger.log(level, message)
}
