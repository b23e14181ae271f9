/*
 * Gathers server-side bidding parameters from a list of partners and returns one timed result for
 * each partner that supports server bidding. For each partner, a cached mediation network wrapper
 * is looked up by class name and initialized if required. Only partners whose initializable
 * network is a ServerBidderNetwork are kept. Each kept network is turned into an adapter through
 * the factory and asked for its server params, and that outcome becomes either an InstanceError or
 * a ServerBid. Partners with no wrapper, or without server bidding support, are dropped silently,
 * so the output can be shorter than the input.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBid
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.bid.ServerBidWrapper
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The uuid is used only inside log messages, where it tags every line of one resolution run.
 */
internal class ServerBidResolver(
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val timeProvider: TimeProvider,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val uuid: String,
    private val serverBidderAdapterFactory: ServerBidderAdapterFactory
) {
    /**
     * Being an operator lets callers write resolver(partners). An empty partner list yields an
     * empty result list.
     */
    suspend operator fun invoke(partners: List<Partner>): List<ServerBidResult> {
        return getServerBidResult(partners)
    }

    private suspend fun getServerBidResult(serverBidderPartners: List<Partner>): List<ServerBidResult> =
        coroutineScope {
            // mapNotNull runs the suspending lookup and initialization one partner at a time,
            // before any async starts, so only the adapter calls run concurrently. awaitAll
            // returns results in the order of the surviving partners. If any child throws,
            // coroutineScope cancels the others and rethrows.
            serverBidderPartners
                .mapNotNull { getServerBidderNetwork(it) }
                .map { networkWrapper -> async { getServerBidResult(networkWrapper) } }
                .awaitAll()
        }

    /**
     * If the factory cannot build an adapter, the partner's server params are never requested, and
     * it still gets a result entry.
     */
    private suspend fun getServerBidResult(bidderNetworkResult: ServerBidWrapper): ServerBidResult {
        val serverBidderAdapterResult = serverBidderAdapterFactory.create(bidderNetworkResult.serverBidderNetwork)

        return when (serverBidderAdapterResult) {
            is Either.Success -> {
                val partner = bidderNetworkResult.partner

                XMediatorLogger.info(Category.Prebid) { "uuid: $uuid - Serverbidding request started for partner ${partner.name}" }
                XMediatorLogger.debug(Category.Prebid) { "uuid: $uuid - Serverbidding request started for partner: $partner" }

                // Measure how long the adapter takes to provide its server params
                val startTime = timeProvider.nowInMilliseconds()
                // getServerParams returns an Either, so an adapter failure arrives here as a value
                // and is mapped by getServerBid below.
                val serverParams = serverBidderAdapterResult.value.getServerParams()
                // The measured span covers only the server params request, not network
                // initialization. For example, a start of 1000 and an end of 1250 give 250 ms.
                val duration = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - startTime)

                XMediatorLogger.info(Category.Prebid) { "uuid: $uuid - Serverbidding request finished for partner ${partner.name} in $duration" }

                val serverBidResult = getServerBid(partner, serverParams)

                return ServerBidResult(
                    partner = ServerBidConfiguration(
                        partnerId = bidderNetworkResult.partner.id,
                        partnerName = bidderNetworkResult.partner.name
                    ),
                    result = when (serverBidResult) {
                        is Either.Error -> {
                            // The error is logged as a warning and then re-wrapped unchanged.
                            // getServerBid has already logged the same failure at info level.
                            serverBidResult.error.let { error ->
                                XMediatorLogger.warning(Category.Prebid) { "uuid: $uuid - Serverbidding request failed for ${bidderNetworkResult.partner.name} with error: $error" }
                                Either.Error(
                                    error
                                )
                            }
                        }

                        is Either.Success -> success(serverBidResult.value)
                    },
                    duration = duration
                )
            }

            is Either.Error<*> -> {
                // Because no request was made, the duration is Duration.ZERO. The specific factory
                // error is replaced by the InvalidConfiguration error.
                ServerBidResult(
                    partner = ServerBidConfiguration(
                        partnerId = bidderNetworkResult.partner.id,
                        partnerName = bidderNetworkResult.partner.name
                    ),
                    result = error(
                        AdapterLoadError.InvalidConfiguration.toInstanceError()
                    ),
                    duration = Duration.ZERO
                )
            }
        }
    }

    /**
     * Returns null when the provider lookup does not succeed or when the initialized network is
     * not a ServerBidderNetwork. The initialization time is stored in the wrapper in milliseconds,
     * separately from the params duration.
     */
    private suspend fun getServerBidderNetwork(partner: Partner): ServerBidWrapper? {
        val mediationNetworkResult = cachingMediationNetworkWrapperProvider
            .get(partner.classname)
        // Any non-success result from the provider is treated the same way, by dropping the
        // partner.
        if (mediationNetworkResult !is Either.Success) return null
        val mediationNetwork = mediationNetworkResult.value

        // Measure how long the network initialization takes
        val startTime = timeProvider.nowInMilliseconds()
        mediationNetwork.initIfRequired(
            initPartner = partner.toInitPartner(),
            application = application,
            activityWeakReference = activityWeakReference
        )
        val duration = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - startTime)

        // The safe cast keeps networks that can initialize but cannot bid on the server side out
        // of the result list.
        return (mediationNetwork.getInitializableNetwork() as? ServerBidderNetwork)?.let { serverBidderNetwork ->
            ServerBidWrapper(partner, serverBidderNetwork, duration.inMilliseconds())
        }
    }

    /**
     * Converts the adapter response into the domain form. On success only serverParams is carried
     * into the ServerBid, and on failure the AdapterLoadError is converted with toInstanceError.
     */
    private fun getServerBid(
        partner: Partner,
        result: Either<AdapterLoadError, ServerBidderAdapterResponse>
    ): Either<InstanceError, ServerBid> =
        when (result) {
            is Either.Success -> {
                XMediatorLogger.info(Category.Prebid) { "uuid: $uuid - Serverbidding request successfully finished for ${partner.name}" }
                // This debug line contains the full server params, while the info line above names
                // only the partner.
                XMediatorLogger.debug(Category.Prebid) { "uuid: $uuid - Server bid successfully received for ${partner.name} with server params: ${result.value.serverParams}" }
                success(
                    ServerBid(
                        serverParams = result.value.serverParams
                    )
                )
            }

            is Either.Error -> {
                val error = result.error.toInstanceError()
                XMediatorLogger.info(Category.Prebid) { "uuid: $uuid - Serverbidding request failed for ${partner.name} with error: $error" }
                error(error)
            }
        }
}
