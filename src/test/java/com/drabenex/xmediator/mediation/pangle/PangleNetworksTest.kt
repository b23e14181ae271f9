/*
 * Every adapter and bid here comes from a network wrapper obtained by class name and initialized
 * with an app id. The wrapper builds interstitial, rewarded and banner adapters, and for the C2S
 * network also builds client bids through the bidder adapter factories. Listener callbacks append
 * strings or error objects to one `events` list, and the tests assert its order. Suspend calls run
 * on Dispatchers.IO while the main looper is idled, so callbacks posted to the main thread are
 * delivered.
 */
package com.drabenex.xmediator.mediation.pangle

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.bytedance.sdk.openadsdk.api.init.PAGAdLoader
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.di.CachingMediationNetworkWrapperProviderFactory
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Pangle networks as the SDK reaches them: created by class name, initialized and asked for
 * adapters through the network wrapper, against the Pangle SDK stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PangleNetworksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Shared by both listeners and by loadAndShow's return value; JUnit makes a new instance per
     * test, so it starts empty each time.
     */
    private val events = mutableListOf<Any>()

    private val loadListener = object : LoadableListener {
        override fun onLoaded(creativeId: String) { events += "loaded" }
        override fun onFailedToLoad(adapterLoadError: AdapterLoadError) { events += adapterLoadError }
    }
    private val showListener = object : AdapterShowListener {
        override fun onShowed() { events += "showed" }
        override fun onClicked() { events += "clicked" }
        override fun onDismissed() { events += "dismissed" }
        override fun onFailedToShow(adapterShowError: AdapterShowError) { events += adapterShowError }
        override fun onNetworkImpression() { events += "impression" }
    }

    init {
        // Runs for every test instance, using the app key "pangle-test".
        DIComponent.initialize(app, "pangle-test", null, OkHttpClient())
    }

    /** Runs a suspend call off the main thread while the main looper delivers the stand-in's posts. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> offMain(block: suspend () -> T): T {
        // Polls every 2 ms, idling the main looper each time, until the IO coroutine finishes;
        // getCompleted then returns its value or rethrows its exception.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return result.getCompleted()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Unwraps a success; an Error fails the cast with ClassCastException.
     */
    private fun <T> Either<*, T>.value() = (this as Either.Success<T>).value

    /**
     * Looks up the network by its class name in the pangle package and initializes it; the Either
     * appears in the failure message if init does not succeed.
     */
    private fun initialized(network: String): MediationNetworkWrapper = offMain {
        val wrapper = CachingMediationNetworkWrapperProviderFactory()()
            .get("com.drabenex.xmediator.mediation.pangle.$network").value()
        val init = wrapper.initIfRequired(InitPartner("Pangle", mapOf("app_id" to "8025677")), app, WeakReference(activity))
        assertTrue("$init", init is Either.Success)
        wrapper
    }

    private fun waterfall() = initialized("XMediatorPangleMediationNetwork")

    /**
     * Sets a reward listener only on rewarded adapters, and idles after load and after show so
     * posted callbacks land in `events` before the checks.
     */
    private fun loadAndShow(adapter: InterstitialAdapter): List<Any> {
        adapter.loadListener = loadListener
        adapter.showListener = showListener
        (adapter as? RewardedAdapter)?.rewardListener = object : RewardListener {
            override fun onEarnReward() { events += "reward" }
        }
        adapter.load()
        idle()
        assertTrue(adapter.isReady())
        adapter.show(activity)
        idle()
        return events
    }

    @Test
    fun interstitialLoadsAndShows() {
        val wrapper = waterfall()
        val adapter = offMain {
            wrapper.createInterstitialAdapter(mapOf("placement_id" to "itt_main"), app, WeakReference(activity))
        }.value()

        // For an interstitial, the show flow reports shown, clicked, then dismissed.
        assertEquals(listOf("loaded", "showed", "clicked", "dismissed"), loadAndShow(adapter))
    }

    @Test
    fun rewardedLoadsShowsAndEarnsItsReward() {
        val wrapper = waterfall()
        val adapter = offMain {
            wrapper.createRewardedAdapter(mapOf("placement_id" to "rew_main"), app, WeakReference(activity))
        }.value()

        // Rewarded adds an impression after showing and the reward between click and dismiss.
        assertEquals(listOf("loaded", "showed", "impression", "clicked", "reward", "dismissed"), loadAndShow(adapter))
    }

    @Test
    fun bannersOfBothNetworksHaveTheirViewWhenLoadedAndShowItOnceAttached() {
        val waterfall = waterfall()
        val c2s = initialized("XMediatorPangleC2SNetwork")
        // A client bid for a banner slot from the C2S network; its query info and internal
        // products become the C2S adapter's params below.
        val bid = offMain {
            BannerBidderAdapterFactory(Banner.Size.Phone)
                .create(c2s.getInitializableNetwork() as ClientBidderNetwork, BidSlot("ban_placement", "c2s_ban_1.0", BidType.DISPLAY), DIComponent.cmpEnrichedConsentRepository.get())
                .value().getBids()
        }.value()

        // Two rounds: the waterfall network with a plain placement id, then the C2S network with
        // the bid's params.
        for ((wrapper, params) in listOf(waterfall to mapOf("placement_id" to "ban_main"), c2s to bid.queryInfo + bid.internalProducts)) {
            events.clear()
            val adapter = offMain { wrapper.createBannerAdapter(Banner.Size.Phone, params, app, WeakReference(activity)) }.value()
            var viewWhenLoaded: View? = null
            // Delegates to the shared listener but records adapter.view at the moment onLoaded
            // fires, to show the view already exists at load.
            adapter.loadListener = object : LoadableListener by loadListener {
                override fun onLoaded(creativeId: String) {
                    viewWhenLoaded = adapter.view
                    loadListener.onLoaded(creativeId)
                }
            }
            adapter.showListener = showListener

            adapter.load()
            idle()
            // Before the view is attached only "loaded" is recorded, so showing waits for the view
            // to be in a window.
            assertEquals(listOf("loaded"), events)
            val view = viewWhenLoaded!!
            // Attaching to the activity, then idling, produces "showed" and "impression"; the
            // click then adds "clicked".
            activity.addContentView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            idle()
            view.performClick()

            assertEquals(listOf("loaded", "showed", "impression", "clicked"), events)
        }
    }

    @Test
    fun noFillGivesTheAdapterLoadError() {
        val wrapper = waterfall()
        val adapter = offMain {
            wrapper.createInterstitialAdapter(mapOf("placement_id" to "nofill"), app, WeakReference(activity))
        }.value()
        adapter.loadListener = loadListener

        adapter.load()
        idle()

        // A no-fill placement gives exactly one event, a RequestFailed carrying
        // PAGAdLoader.ERROR_NO_FILL as its error code.
        assertEquals(PAGAdLoader.ERROR_NO_FILL, (events.single() as AdapterLoadError.RequestFailed).errorCode)
        assertFalse(adapter.isReady())
    }

    @Test
    fun clientBidCarriesTheStandInPriceAndItsAdLoadsAndShows() {
        val wrapper = initialized("XMediatorPangleC2SNetwork")
        val network = wrapper.getInitializableNetwork() as ClientBidderNetwork
        val bid = offMain {
            InterstitialBidderAdapterFactory()
                .create(network, BidSlot("itt_placement", "c2s_itt_2.5", BidType.DISPLAY), DIComponent.cmpEnrichedConsentRepository.get())
                .value().getBids()
        }.value()
        // The bid is expected to carry the price 2.5.
        assertEquals(2.5f, bid.price)

        val adapter = offMain {
            // The bid's query info and internal products become the params of the adapter that
            // loads the bid's ad.
            wrapper.createInterstitialAdapter(bid.queryInfo + bid.internalProducts, app, WeakReference(activity))
        }.value()

        assertEquals(listOf("loaded", "showed", "clicked", "dismissed"), loadAndShow(adapter))
    }

    @Test
    fun consentFlagsReachThePangleSdk() {
        val wrapper = waterfall()
        // Preset to the opposite of the expected values, so the assertion shows that creating the
        // adapter rewrote them.
        PAGConfig.setGDPRConsent(0)
        PAGConfig.setDoNotSell(1)
        PAGConfig.setChildDirected(0)

        offMain {
            // Saved consent of hasUserConsent true and doNotSell false is expected as GDPR 1 and
            // do-not-sell 0, with child-directed reset to NOT_SET.
            DIComponent.consentRepository.save(ConsentInformation(hasUserConsent = true, doNotSell = false))
            wrapper.createBannerAdapter(Banner.Size.Phone, mapOf("placement_id" to "ban_main"), app, WeakReference(activity))
        }

        assertEquals(listOf(1, 0, PAGConfig.NOT_SET), listOf(PAGConfig.getGDPRConsent(), PAGConfig.getDoNotSell(), PAGConfig.getChildDirected()))
    }
}
