/*
 * Collects the client and server bids of one placement concurrently inside a single coroutine
 * scope. Each client bidding partner gets one async request per bid slot for this placement, and
 * each request is bounded by the auction timeout. Server bidding partners are passed together to
 * ServerBidResolver. A client request fetches the partner's mediation wrapper, initializes it if
 * required, checks that its network can bid on the device, builds a bidder adapter with the
 * current consent and asks for bids. A failure at any step is returned as an error Either and ends
 * up in that partner's ClientBidResult.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBid
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gathers the bids of one placement before its waterfall request. Client bidders bid on the device
 * within the session's auction timeout; what they loaded stays on the device under a local params
 * id that the winning instance's params bring back. Server bidders only hand over their params.
 */
internal class GetBidsDefault private constructor(
    private val placementId: String,
    private val params: SessionParamsRepository,
    private val bidderAdapterFactory: BidderAdapterFactory,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val mediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val timeProvider: TimeProvider,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val uuid: String,
    private val serverBidResolver: ServerBidResolver,
) {
    /**
     * coroutineScope waits for every child, so invoke returns only after all client bids and the
     * server bids finish. If one child throws, the others are cancelled and the exception
     * propagates.
     */
    suspend operator fun invoke(): BidResults = coroutineScope {
        val partners = params.partners
        // Pairs each client bidding partner with each of its bid slots for this placement. A
        // partner with two matching slots yields two concurrent requests, and a partner with none
        // yields nothing.
        val clientBids = partners
            .filter { it.mode == PartnerMode.CLIENT_BIDDING }
            .flatMap { partner -> partner.bidSlots.filter { it.placementId == placementId }.map { partner to it } }
            .map { (partner, bidSlot) -> async { getClientBid(partner, bidSlot) } }
        // Started right after the client requests are launched, so server and client bidding run
        // at the same time. It receives only the server bidding partners.
        val serverBids = async { serverBidResolver(partners.filter { it.mode == PartnerMode.SERVER_BIDDING }) }
        // awaitAll keeps the client results in the order of partners and slots, not in the order
        // they finish.
        BidResults(clientBids = clientBids.awaitAll(), serverBids = serverBids.await())
    }

    private suspend fun getClientBid(partner: Partner, bidSlot: BidSlot): ClientBidResult {
        XMediatorLogger.info(Category.Prebid) { "uuid: $uuid - Client bidding started for partner ${partner.name}" }
        val start = timeProvider.nowInMilliseconds()
        // If the bid is not done within auctionTimeout, withTimeoutOrNull cancels it and yields
        // null, which becomes a Timeout error. requestBid itself never returns null.
        val result = withTimeoutOrNull(params.initParams.auctionTimeout) { requestBid(partner, bidSlot) }
            ?: error(AdapterLoadError.Timeout)
        // The duration covers the whole attempt, whether it timed out or not. For example, a start
        // at 1000 and an end at 1350 give 350 ms.
        val duration = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - start)
        XMediatorLogger.info(Category.Prebid) { "uuid: $uuid - Client bidding finished for partner ${partner.name} in $duration: $result" }
        // The AdapterLoadError is converted with toInstanceError here, the same mapping the
        // waterfall failure reports use.
        return ClientBidResult(
            partnerId = partner.id,
            partnerName = partner.name,
            bidId = bidSlot.bidID,
            result = when (result) {
                is Either.Error -> error(result.error.toInstanceError())
                is Either.Success -> success(result.value)
            },
            duration = duration,
        )
    }

    private suspend fun requestBid(partner: Partner, bidSlot: BidSlot): Either<AdapterLoadError, ClientBid> {
        // The wrapper is looked up by the partner's classname, and a lookup error ends the request
        // with that error.
        val wrapper = when (val result = mediationNetworkWrapperProvider.get(partner.classname)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value
        }
        // Init is attempted before the network is taken and the adapter is built. An init error
        // ends the request unchanged.
        val initResult = wrapper.initIfRequired(partner.toInitPartner(), application, activityWeakReference)
        if (initResult is Either.Error) return error(initResult.error)
        // A partner whose network is not a ClientBidderNetwork cannot bid on the device and fails
        // with UnsupportedType.
        val network = wrapper.getInitializableNetwork() as? ClientBidderNetwork
            ?: return error(AdapterLoadError.UnsupportedType)
        // Consent is read when each request reaches this step, so every bid uses the consent that
        // is current at that moment.
        val adapter = when (val result = bidderAdapterFactory.create(network, bidSlot, cmpEnrichedConsentRepository.get())) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value
        }
        return when (val response = adapter.getBids()) {
            is Either.Error -> error(response.error)
            is Either.Success -> {
                val bid = response.value
                val localParams = LocalParamsPrebidRepository.store(bid.queryInfo + bid.internalProducts)
                // A bid with no price is reported with an ecpm of 0. Only the stored local params
                // travel with the bid.
                success(ClientBid(ecpm = bid.price ?: 0f, params = localParams))
            }
        }
    }

    companion object {
        /**
         * The only way to build the class, since the constructor is private. It builds the
         * ServerBidResolver from the same wrapper provider, time provider, application, activity
         * reference and uuid, so client and server bidding share them. The server bidder factory
         * is taken only to be passed to that resolver.
         */
        fun create(
            placementId: String,
            params: SessionParamsRepository,
            bidderAdapterFactory: BidderAdapterFactory,
            serverBidderAdapterFactory: ServerBidderAdapterFactory,
            mediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
            timeProvider: TimeProvider,
            application: Application,
            activityWeakReference: WeakReference<Activity>,
            uuid: String,
        ) = GetBidsDefault(
            placementId = placementId,
            params = params,
            bidderAdapterFactory = bidderAdapterFactory,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            mediationNetworkWrapperProvider = mediationNetworkWrapperProvider,
            timeProvider = timeProvider,
            application = application,
            activityWeakReference = activityWeakReference,
            uuid = uuid,
            serverBidResolver = ServerBidResolver(
                cachingMediationNetworkWrapperProvider = mediationNetworkWrapperProvider,
                timeProvider = timeProvider,
                application = application,
                activityWeakReference = activityWeakReference,
                uuid = uuid,
                serverBidderAdapterFactory = serverBidderAdapterFactory,
            ),
        )
    }
}
