/*
 * Turns ad lifecycle events (load outcome, impression, impression error, click, earned reward and
 * close) into notifications sent through the repository off the caller's thread. Each public
 * method picks an Event and hands notify a lazy payload builder. notify launches a coroutine that
 * builds the payload, filters it through shouldTrack, sends it and logs the outcome. Each event
 * runs in its own coroutine, and nothing orders them, so notifications may finish in any order.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class NotifierService(
    private val payloadFactory: NotificationPayloadFactory,
    private val notifierRepository: NotifierRepository,
    private val shouldTrack: Boolean = true,
    private val uuid: String,
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : LoadResultNotifier {

    /**
     * One scope is shared by every notification so that work runs on the given dispatcher, which
     * defaults to IO, instead of the calling thread.
     */
    private val scope = CoroutineScope(dispatcher)

    override fun onLoadResult(loadResult: InternalLoadResult) {
        // A successful load maps to MatchedRequest and any other load to UnmatchedRequest, which
        // matters when global tracking is off.
        val event = if (loadResult.isSuccessful) Event.MatchedRequest else Event.UnmatchedRequest
        notify(event) { payloadFactory.build(loadResult) }
    }

    /**
     * This overload is not part of LoadResultNotifier and also attaches the ad opportunity report
     * to the payload.
     */
    fun onLoadResult(loadResult: InternalLoadResult, adOpportunityReport: AdOpportunityReport?) {
        val event = if (loadResult.isSuccessful) Event.MatchedRequest else Event.UnmatchedRequest
        notify(event) { payloadFactory.build(loadResult, adOpportunityReport = adOpportunityReport) }
    }

    fun onImpression(
        loadResult: InternalLoadResult,
        timeToShow: Long,
        adOpportunityReport: AdOpportunityReport?
    ) {
        notify(Event.Impression) {
            payloadFactory.build(
                loadResult = loadResult,
                showDetails = ShowDetails(timeToShow),
                adOpportunityReport = adOpportunityReport
            )
        }
    }

    fun onImpressionError(
        loadResult: InternalLoadResult,
        timeToShow: Long,
        showError: ShowError,
        adOpportunityReport: AdOpportunityReport?
    ) {
        notify(Event.ImpressionError) {
            payloadFactory.build(
                loadResult = loadResult,
                showDetails = ShowDetails(timeToShow, showError = showError),
                adOpportunityReport = adOpportunityReport
            )
        }
    }

    fun onClick(loadResult: InternalLoadResult, timeToShow: Long) {
        notify(Event.Click) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow))
        }
    }

    fun onEarnedReward(loadResult: InternalLoadResult, timeToShow: Long) {
        notify(Event.EarnedReward) {
            payloadFactory.build(loadResult, ShowDetails(timeToShow))
        }
    }

    fun onClosed(loadResult: InternalLoadResult, timeToShow: Long, timeToClose: Long) {
        notify(Event.Closed) {
            payloadFactory.build(
                loadResult = loadResult,
                showDetails = ShowDetails(timeToShow, timeToClose = timeToClose)
            )
        }
    }

    /**
     * The payload is a suspend lambda, so it is built inside the launched coroutine rather than by
     * the caller; the returned Job is ignored by every caller here.
     */
    private fun notify(
        event: Event,
        payload: suspend () -> NotificationPayload
    ): Job = scope.launch {
        val notificationPayload = payload()

        // The tracking check runs after the payload is built because it reads the payload's
        // loadResult.
        if (!shouldTrack(event, notificationPayload.loadResult)) {
            XMediatorLogger.info(Category.notifier) { "[$uuid] Event $event not tracked" }
            return@launch
        }

        // A repository failure is only logged; the event is not retried or queued.
        when (val result = notifierRepository.notify(event, notificationPayload)) {
            is Either.Error ->
                XMediatorLogger.error(Category.notifier) { "[$uuid] Event $event notification failed: $result" }

            is Either.Success ->
                XMediatorLogger.info(Category.notifier) { "[$uuid] Event $event notified" }
        }
    }

    // Without global tracking, only matched requests that carry notify params are tracked
    private fun shouldTrack(event: Event, loadResult: InternalLoadResult): Boolean =
        if (shouldTrack) {
            // With the constructor flag set, every event is sent regardless of its payload.
            true
        } else {
            when (event) {
                // For example, with tracking off, a Click is dropped, and a MatchedRequest whose
                // success result has null notifyParams is dropped too.
                Event.MatchedRequest -> loadResult.successResultOrNull()
                    ?.information
                    ?.notifyParams != null
                else -> false
            }
        }
}
