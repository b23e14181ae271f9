/*
 * Exercises the real API layer against a local BackendServer, started once from
 * stubs/backend/backend-data.json and shared by every test through a lazy companion property. Each
 * test points HostSupplier at the server, and DIComponent is initialized once per process with app
 * key "demo-app-key". The tests cover init with a known and an unknown key, a waterfall fetch that
 * carries a client bid followed by a load notification, and the waterfall circuit breaker serving
 * its cache. The server logs each request as "METHOD path app_key=... -> status", and the
 * assertions compare against those lines.
 */
package com.drabenex.xmediator.core.infrastructure.api

import backend.BackendServer
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.di.AppDetailsFactory
import com.drabenex.xmediator.core.di.AppStatusProviderFactory
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.di.GlobalStatServiceFactory
import com.drabenex.xmediator.core.di.InitializationRepositoryFactory
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.InitializationRequestFactory
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBid
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {

    @Before
    fun setUp() {
        // Pointed at the local server before each test, so API calls reach it rather than a remote
        // host.
        HostSupplier.host = backend.url()
        // DIComponent is process-wide, so it is initialized only by the first test that runs.
        if (!DIComponent.isInitialized()) {
            DIComponent.initialize(RuntimeEnvironment.getApplication(), "demo-app-key", null, OkHttpClient())
        }
    }

    @Test
    fun initAnswersTheKnownKeyFromTheDataFileAndFailsTheUnknownOne() = runBlocking {
        // Clearing the toggles first means the circuit-breaker assertion below can only pass if
        // the init response turned it on.
        XMediatorToggles.setInternalToggles(emptySet())
        val request = InitializationRequestFactory(
            false, false, AppDetailsFactory()(), DIComponent.deviceProvider, AppStatusProviderFactory()(),
            DIComponent.cmpEnrichedConsentRepository, DIComponent.userPropertiesService, DIComponent.sessionManager,
            GlobalStatServiceFactory()(),
        ).build(listOf("interstitial-main"))

        // The factory-built repository sends through DIComponent's client, so the request carries
        // the key "demo-app-key" that the data file knows.
        val known = InitializationRepositoryFactory()().find(request) as Either.Success<InitResponse>
        assertEquals(listOf("Pangle", "PangleC2S"), known.value.partners.map { it.name })
        assertEquals(5000L, known.value.auctionTimeout)
        assertEquals("EEA", known.value.economicArea)
        assertTrue(XMediatorToggles.isCircuitBreakerEnabled)
        // Only the bidding partner ends up in the prebid partner store, showing that a successful
        // init saves the bidders from the response.
        assertEquals(listOf("PangleC2S"), DIComponent.prebidPartnersRepository.get())
        assertEquals("POST /v1/init app_key=demo-app-key -> 200", backend.requests().last())

        // Without the header interceptor the back end reads the key from the body.
        val plainApi = Retrofit.Builder().baseUrl(backend.url()).addConverterFactory(GsonConverterFactory.create())
            .build().create(InitializationApi::class.java)
        // A fresh store, so the final assertion shows that a failed init saves no bidders.
        val prebidPartners = PrebidPartnersRepository()
        val unknown = InitializationRepositoryDefault(
            plainApi, SharedPreferencesLoggerRepository(RuntimeEnvironment.getApplication()), prebidPartners,
        ).find(request.copy(appDetails = request.appDetails.copy(appKey = "unknown-key")))
        // The 404 for the unknown key maps to HttpError.Unexpected; the error's message is used as
        // the assertion message when the check fails.
        assertTrue((unknown as Either.Error).error.message, unknown.error is HttpError.Unexpected)
        assertEquals("POST /v1/init app_key=unknown-key -> 404", backend.requests().last())
        assertEquals(emptyList<String>(), prebidPartners.get())
    }

    @Test
    fun waterfallComesFromTheDataFileWithTheClientBidAndALoadIsNotified() = runBlocking {
        // A successful client bid for "pangle_c2s" priced 9 with an "adm" entry, sent with the
        // waterfall request.
        val bid = ClientBidResult("pangle_c2s", "PangleC2S", "980099802", success(ClientBid(9f, mapOf("adm" to "x"))), Duration.fromMilliseconds(5))
        val waterfall = find(WaterfallRepositoryDefault(DIComponent.waterfallApi), "interstitial-main", BidResults(listOf(bid)))
        // The bid becomes the first instance, ahead of the two instances the data file holds for
        // "interstitial-main".
        assertEquals(listOf("bid-pangle_c2s", "int-nofill", "int-fill"), waterfall.instances.map { it.id })
        assertEquals(mapOf("placement_id" to "nofill"), waterfall.instances[1].params)
        assertEquals(AutorefreshTime.Milliseconds(30000), waterfall.autorefreshTime)
        // A placement missing from the data file yields an Error, not an empty waterfall.
        assertTrue(WaterfallRepositoryDefault(DIComponent.waterfallApi).find(request("missing")) is Either.Error)

        // The filled instance is reported as a success with 40 ms latency inside a load result
        // that reuses the fetched waterfall and lifecycle ids.
        val filled = waterfall.instances[2].toInstanceInformation()
        DIComponent.createNotifierService("interstitial-main", AdType.INTERSTITIAL, "test").onLoadResult(
            InternalLoadResult(
                waterfall.waterfallId, waterfall.lifecycleId,
                listOf(InternalInstanceResult.Success(filled, 40.milliseconds, null)),
                AdConfiguration(AutorefreshTime.Never), Duration.fromMilliseconds(50),
            )
        )
        // The notifier posts in the background, so the test polls the server for the notification.
        val notification = awaitNotification()
        assertEquals("matched_request", notification.get("event").asString)
        assertNotNull(notification.get("trace_id").asString)
        val payload = notification.getAsJsonObject("payload")
        assertEquals("interstitial-main", payload.get("placement_id").asString)
        assertEquals(waterfall.lifecycleId, payload.getAsJsonObject("load_result").get("lifecycle_id").asString)
    }

    @Test
    fun circuitBreakerOpensAfterFailuresAndServesTheCachedWaterfall() = runBlocking {
        // A var read by the breaker's `now` lambda, so the test moves the breaker's clock by hand.
        var now = 1_000L
        // With a threshold of 2, two failed calls open the circuit, and it stays open for 60 000
        // ms of the injected clock.
        val breaker = WaterfallRepositoryDefault(
            WaterfallApiCircuitBreaker(
                DIComponent.waterfallApi, DIComponent.waterfallCache, DIComponent.coroutineDispatchers,
                CircuitBreakerConfigurationDTO(failureThreshold = 2, openDuration = 60_000), now = { now },
            )
        )
        val fresh = find(breaker, "rewarded-main")
        // The first of two failures on an unknown placement; the second reaches the threshold.
        assertTrue(breaker.find(request("missing")) is Either.Error)
        assertTrue(breaker.find(request("missing")) is Either.Error)
        // The request count once the circuit is open; an open circuit must not add to it.
        val sent = backend.requests().size

        // While open, the breaker answers from the cached waterfall with the same instances and
        // sends no request.
        assertEquals(fresh.instances, find(breaker, "rewarded-main").instances)
        assertEquals(sent, backend.requests().size)

        // Moving the clock by exactly openDuration lets the next call reach the back end again:
        // one more request, and a new lifecycle id instead of the cached one.
        now += 60_000
        val again = find(breaker, "rewarded-main")
        assertEquals(sent + 1, backend.requests().size)
        assertTrue(again.lifecycleId != fresh.lifecycleId)
    }

    /**
     * Builds a WaterfallRequest for any placement, always with AdType.INTERSTITIAL, and with empty
     * bids unless bids are given.
     */
    private suspend fun request(placementId: String, bids: BidResults = BidResults()) = WaterfallRequestFactory(
        placementId, AdType.INTERSTITIAL, false, false, SessionParamsRepositoryDefault, AppDetailsFactory()(),
        DIComponent.deviceProvider, DIComponent.statsRepository, DIComponent.userPropertiesService,
        AppStatusProviderFactory()(), null, DIComponent.cmpEnrichedConsentRepository, GlobalStatServiceFactory()(),
    ).create(bids, null)

    /**
     * Unwraps a successful find; an Error fails the cast with ClassCastException.
     */
    private suspend fun find(repository: WaterfallRepositoryDefault, placementId: String, bids: BidResults = BidResults()) =
        (repository.find(request(placementId, bids)) as Either.Success<Waterfall>).value

    /**
     * Polls up to 200 times at 50 ms intervals (about 10 seconds) and returns the first
     * notification; on timeout it fails, listing the requests the server saw.
     */
    private fun awaitNotification(): com.google.gson.JsonObject {
        repeat(200) {
            backend.notifications().firstOrNull()?.let { return it }
            Thread.sleep(50)
        }
        error("no notification reached the back end: ${backend.requests()}")
    }

    private companion object {
        val backend: BackendServer by lazy { BackendServer.start(Path.of("stubs/backend/backend-data.json")) }
    }
}
