/*
 * Checks how BannerAdapterWrapper relays the show callbacks of the adapter it wraps. The wrapper
 * listens on the adapter itself, holds events that arrive while it has no listener, hands them to
 * the next listener set, and passes later events straight through.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.actions.TestBannerAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BannerAdapterWrapperTest {

    private class Recorder : AdapterShowListener {
        val events = mutableListOf<String>()
        override fun onShowed() { events += "showed" }
        override fun onClicked() { events += "clicked" }
        override fun onDismissed() { events += "dismissed" }
        override fun onFailedToShow(adapterShowError: AdapterShowError) { events += "failed" }
        override fun onNetworkImpression() { events += "impression" }
    }

    @Test
    fun eventsWithoutAListenerReachTheNextOneAndDeliveredEventsAreNotRepeated() {
        val network = TestBannerAdapter(RuntimeEnvironment.getApplication())
        val wrapper = BannerAdapterWrapper(network)
        val first = Recorder()
        val second = Recorder()

        // The wrapper has already installed the adapter's show listener, so this event arrives
        // while the wrapper has no listener of its own.
        network.showListener!!.onShowed()
        wrapper.showListener = first
        network.showListener!!.onNetworkImpression()
        wrapper.showListener = second
        network.showListener!!.onClicked()

        // first gets the held "showed" plus "impression", and second gets only "clicked", so
        // events already delivered are not replayed to a new listener.
        assertEquals(listOf("showed", "impression"), first.events)
        assertEquals(listOf("clicked"), second.events)
    }
}
