/*
 * Drives BannerProxy end to end under Robolectric against UnityHost's local back end, recording
 * every Unity callback in a Recorder. Tests advance the main looper by hand with pass so that
 * layout, impression and refresh timers run. They then inspect the top child of the content view
 * and wait for the back end's notifications. The companion init writes an edited copy of the back
 * end data, with two extra placements, before any test runs.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.backend
import com.drabenex.xmediator.core.domain.waterfall.actions.TestNetwork
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.google.gson.JsonParser
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test destroys its banner: two banners shown on one activity keep bringing themselves to front. */
@RunWith(RobolectricTestRunner::class)
class BannerProxyTest {
    /**
     * JUnit creates one instance per test method, so UnityHost is initialized with a new activity
     * for each test.
     */
    private val activity = UnityHost.activity().also { UnityHost.initialize(it) }
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    private val unity = UnityHost.Recorder()

    /** Lets time pass on the main looper, as frames and the SDK's timers would; returns the banner view. */
    private fun pass(millis: Long): View? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // The last child is drawn on top, where the banner keeps itself. With no children,
        // getChildAt(-1) returns null, which the destroy assertions rely on.
        return content.getChildAt(content.childCount - 1)
    }

    /**
     * Goes two container levels into the banner to reach the ad's own view, so a refresh shows up
     * as a different object.
     */
    private fun adView() = ((pass(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)

    /**
     * Counts every onLoaded, refreshes included.
     */
    private fun loads() = unity.names().count { it == "onLoaded" }

    /** Waits for the back end to receive [event] for the ad of the [load]th onLoaded. */
    private fun notified(event: String, load: Int = 0) {
        // onLoaded calls are indexed in order, so load = 1 picks the first refreshed ad. Its
        // lifecycle id is then matched as a substring of each notification's whole JSON.
        val lifecycleId = (unity.calls.filter { it.first == "onLoaded" }[load].second[0] as LoadResultDto).lifecycleId
        await { backend.notifications().firstOrNull { it.get("event").asString == event && it.toString().contains(lifecycleId) } }
    }

    /** Creates a phone banner at the bottom for [placementId], loads it and shows it once loaded. */
    private fun loadAndShowAtBottom(placementId: String) =
        BannerProxy.create(activity, placementId, Banner.SIZE_PHONE, Banner.POSITION_BOTTOM, false, false, unity.listener<UnityBannerListener>()).also { id ->
            BannerProxy.load(id, null)
            // show is called only after Unity has heard onLoaded.
            await { unity.args("onLoaded") }
            BannerProxy.show(id)
        }

    @Test
    fun loadsShowsMovesAndHides() {
        val id = loadAndShowAtBottom("banner-main")
        // Lets two seconds pass so banner-main's impression can be counted before the test waits
        // for onImpression.
        pass(2_000)
        await { unity.args("onImpression") }
        // At POSITION_BOTTOM the banner's bottom edge equals the content height.
        assertEquals(content.height, pass(50)?.bottom)
        BannerProxy.setPosition(id, 20, 40)
        // setPosition takes left then top, here 20 and 40.
        assertEquals(20 to 40, pass(50)?.let { it.left to it.top })
        BannerProxy.hide(id)
        assertEquals(View.GONE, pass(50)?.visibility)
        BannerProxy.show(id, Banner.POSITION_TOP)
        // show with a position makes the hidden banner visible again and moves it to top 0.
        assertEquals(View.VISIBLE to 0, pass(50)?.let { it.visibility to it.top })
        BannerProxy.show(id, 10, 100)
        assertEquals(10 to 100, pass(50)?.let { it.left to it.top })
        // The back end must have received both events for the first ad's lifecycle id.
        notified("matched_request")
        notified("impression")
        val view = pass(0)!!
        BannerProxy.destroy(id)
        assertNull(pass(50))
        // destroy also detaches the view from the window, not only from content.
        assertFalse(view.isAttachedToWindow)
    }

    @Test
    fun viewabilityFromTheWaterfallAnswerLeavesTheImpressionToTheNetworksCallback() {
        val id = loadAndShowAtBottom("banner-network-impression")
        pass(2_000)
        // Waits one second for an impression that must not come and swallows the timeout. The
        // placement's 500 ms viewability time has long passed, yet use_network_callback makes it
        // wait for the network.
        runCatching { await(timeoutMs = 1_000) { unity.args("onImpression") } }
        assertNull(unity.args("onImpression"))
        // Fires the impression callback of the only TestNetwork banner; only after this does
        // onImpression reach Unity.
        TestNetwork.banners.single().showListener!!.onNetworkImpression()
        await { unity.args("onImpression") }
        notified("impression")
        BannerProxy.destroy(id)
        pass(50)
    }

    @Test
    fun refreshReplacesTheAdAtTheBackEndsInterval() {
        // Placed at x 10 and y 100 rather than at a named position, with the MREC size.
        val id = BannerProxy.create(activity, "banner-main", Banner.SIZE_MREC, 10, 100, false, false, unity.listener<UnityBannerListener>())
        BannerProxy.load(id, null)
        await { unity.args("onLoaded") }
        BannerProxy.show(id)
        val first = adView()
        // At 29 s no second load may have happened; after 1 s more a second one must have. That
        // puts the refresh interval between 29 and 30 s of looper time.
        pass(29_000)
        // Gives an early refresh up to 2 s to appear and ignores the timeout; the count must still
        // be 1.
        runCatching { await(timeoutMs = 2_000) { loads().takeIf { it > 1 } } }
        assertEquals(1, loads())
        pass(1_000)
        await { loads().takeIf { it == 2 } }
        // The refreshed ad is a new view but keeps the banner's position.
        assertNotSame(first, adView())
        assertEquals(10 to 100, pass(50)?.let { it.left to it.top })
        // load = 1 checks the refreshed ad's own matched_request.
        notified("matched_request", load = 1)
        BannerProxy.destroy(id)
        pass(50)
    }

    @Test
    fun withAutorefreshV2ANewLoadReplacesABannerWhoseRefreshIsOff() {
        val toggles = XMediatorToggles.enabledToggles
        // Enables two more internal toggles for this test; the saved set is restored at its end.
        XMediatorToggles.setInternalToggles(toggles + "xmediator_x3m_banner_autorefresh_v2_enabled" + "xmediator_x3m_allow_banner_disable_autorefresh")
        val id = loadAndShowAtBottom("banner-no-refresh")
        val first = adView()
        // banner-no-refresh has no auto_refresh, yet a second explicit load must still replace the
        // ad, making two loads in all.
        BannerProxy.load(id, null)
        await(timeoutMs = 10_000) { loads().takeIf { it == 2 } }
        assertNotSame(first, adView())
        BannerProxy.destroy(id)
        pass(50)
        XMediatorToggles.setInternalToggles(toggles)
    }

    companion object {
        // Once, before the back end's first start: the shipped data plus a placement that leaves the impression to the
        // network and one without auto-refresh
        init {
            // Inside also, UnityHost.dataFile still names the original file, so the data is read
            // from it and written to the temp copy, and only then is dataFile pointed at the copy.
            UnityHost.dataFile = Files.createTempFile("backend-data", ".json").also { copy ->
                val data = JsonParser.parseString(Files.readString(UnityHost.dataFile)).asJsonObject
                val placements = data["apps"].asJsonObject["demo-app-key"].asJsonObject["placements"].asJsonObject
                // banner-no-refresh is banner-main without its auto_refresh entry; deepCopy leaves
                // banner-main itself unchanged.
                placements.add("banner-no-refresh", placements["banner-main"].deepCopy().also { it.asJsonObject.remove("auto_refresh") })
                // One TestNetwork instance with 500 ms viewability and use_network_callback, so
                // the impression waits for the network's own callback.
                placements.add(
                    "banner-network-impression",
                    JsonParser.parseString(
                        """{"viewability": {"time": 500, "use_network_callback": true}, "instances": [{"id": "ban-network",
                        "network": "TestNetwork", "classname": "${TestNetwork::class.java.name}", "ecpm": 1.0, "params": {}}]}"""
                    ),
                )
                // The edited JSON is written to the copy, which the back end loads on its first
                // start.
                Files.writeString(copy, data.toString())
            }
        }
    }
}
