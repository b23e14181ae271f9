/*
 * Takes one banner through create, load, show, click, move and hide via the proxy. At each step it
 * checks the listener callbacks, the view's layout and the events the back end received.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View
import android.view.ViewGroup
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.weldedor.android.xmediator.unityproxy.AdsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdsProxyTest {
    /**
     * Runs for each test instance. AdsHost.startWith does nothing after the first start in the
     * process, and the listener is added before any banner call.
     */
    private val activity = UnityHost.activity().also { AdsHost.startWith(it) }
    private val listener = AdsHost.Listener().also { BannerAdsProxy.addListener(it) }

    @Test
    fun bannerAds() {
        BannerAdsProxy.create(activity, "banner-main", 0, 1)
        listener.await("loaded banner-main")
        val view = XMediatorAds.banner.getView("banner-main")!!
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // A loaded banner stays hidden until show is called.
        assertEquals(View.GONE, view.visibility)
        BannerAdsProxy.show("banner-main")
        listener.await("impression banner-main")
        // After show, the banner's top equals the content height minus its own height, so it sits
        // flush with the bottom of the content view.
        assertEquals(content.height - view.height, view.top)
        ((view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        listener.await("clicked banner-main")
        AdsHost.awaitNotifications("banner-main", "matched_request", "impression", "click")
        BannerAdsProxy.setPosition("banner-main", 20, 40)
        // The new position is applied asynchronously, so left and top are polled instead of being
        // asserted at once.
        AdsHost.await { view.left == 20 && view.top == 40 }
        BannerAdsProxy.hide("banner-main")
        AdsHost.await { view.visibility == View.GONE }
    }
}
