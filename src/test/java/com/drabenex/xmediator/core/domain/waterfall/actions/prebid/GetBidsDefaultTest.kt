/*
 * Runs a server-bidding round through GetBidsDefault with TestNetwork registered as the only
 * partner, then passes the resulting bids to the fixture's waterfall resolution. The back end
 * below turns each successful server bid into an instance priced 3 and ranks it above the
 * waterfall's own instance priced 2. The test checks that the bid's token reaches the winning
 * adapter's params, and that the lower instance is never tried and is reported as unused.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdFlowFixture
import com.drabenex.xmediator.core.domain.waterfall.actions.AdFlowFixture.Companion.PLACEMENT
import com.drabenex.xmediator.core.domain.waterfall.actions.AdFlowFixture.Companion.instance
import com.drabenex.xmediator.core.domain.waterfall.actions.TestNetwork
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import java.lang.ref.WeakReference
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetBidsDefaultTest {

    /** The back end's auction: the server bid's instance comes priced above the waterfall's own instance. */
    private val backEnd = object : WaterfallRepository {
        override suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall> {
            // Failed bids are dropped by mapNotNull; each successful one becomes instance
            // "bid-<partnerId>", with the bid's server params as its params.
            val bidInstances = waterfallRequest.bids.serverBids.mapNotNull { bid ->
                (bid.result as? Either.Success)?.let { instance("bid-${bid.partner.partnerId}", "fill", 3f, params = it.value.serverParams) }
            }
            // Sorting by ecpm descending puts the 3f bid instance before the 2f waterfall
            // instance; with no successful bid, only the waterfall instance remains.
            val instances = (listOf(instance("waterfall", "fill", 2f)) + bidInstances).sortedByDescending { it.ecpm }
            return success(Waterfall("wf-1", "lid-1", instances))
        }
    }

    @Test
    fun serverBidBeatsTheWaterfallInstance() = runTest {
        val fixture = AdFlowFixture(testScheduler)
        // SessionParamsRepositoryDefault is a shared object, so this partner list stays set for
        // later tests in the same process; it is the list the `params` argument below exposes.
        SessionParamsRepositoryDefault.partners = listOf(
            Partner("p-1", "TestNetwork", TestNetwork::class.java.name, PartnerMode.SERVER_BIDDING, earlyInit = false, params = emptyMap()),
        )
        val getBids = GetBidsDefault.create(
            placementId = PLACEMENT,
            params = SessionParamsRepositoryDefault,
            bidderAdapterFactory = InterstitialBidderAdapterFactory(),
            serverBidderAdapterFactory = InterstitialServerBidderAdapterFactory(),
            mediationNetworkWrapperProvider = fixture.networks,
            cmpEnrichedConsentRepository = fixture.consent,
            timeProvider = fixture.time,
            application = fixture.application,
            activityWeakReference = WeakReference(null),
            uuid = "uuid",
        )

        val bids = getBids()
        val result = fixture.resolveWaterfall(backEnd)(bids, null)

        // Exactly one server bid is expected, and its server params carry bid_token "token-1".
        assertEquals(mapOf("bid_token" to "token-1"), (bids.serverBids.single().result as Either.Success).value.serverParams)
        val loaded = (result as Either.Success<WaterfallLoaded>).value
        // Only one adapter is created: the bid instance fills first, so the waterfall instance
        // never gets an adapter.
        val winner = TestNetwork.adapters.single()
        assertSame(winner, loaded.loadable)
        assertEquals("token-1", winner.params["bid_token"])
        val (first, second) = loaded.loadResult.instances
        assertEquals("bid-p-1", (first as InternalInstanceResult.Success).information.id)
        // The waterfall instance is reported as Unused because resolution stopped at the first
        // fill.
        assertTrue(second is InternalInstanceResult.Unused)
    }
}
