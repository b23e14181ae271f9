/*
 * Holds a FIFO queue of AppLovin ads and an in-use flag for each zone, with every method
 * synchronized on the instance. Only setInUse creates a zone's entry, so it must run before the
 * other calls, which throw for an unknown zone.
 */
package com.drabenex.xmediator.mediation.applovin.utils

import com.applovin.sdk.AppLovinAd
import java.util.LinkedList

internal class PreloadedAds {
    private val preloadedAds = HashMap<String, PreloadedAd>()

    @Synchronized
    fun enqueueAd(zoneId: String, appLovinAd: AppLovinAd) {
        preloadedAds[zoneId]!!.queue.offer(appLovinAd)
    }

    @Synchronized
    fun dequeueAd(zoneId: String): AppLovinAd? {
        return preloadedAds[zoneId]!!.queue.poll()
    }

    @Synchronized
    fun hasAd(zoneId: String): Boolean {
        return preloadedAds[zoneId]!!.queue.isNotEmpty()
    }

    @Synchronized
    fun setInUse(zoneId: String): Boolean {
        // The first call for a zone creates an empty entry and claims it. A second claim returns
        // false until setNotInUse runs.
        val preloadedAd = preloadedAds.getOrPut(zoneId, { PreloadedAd(false, LinkedList()) })
        return if (preloadedAd.inUse) {
            false
        } else {
            preloadedAd.inUse = true
            true
        }
    }

    @Synchronized
    fun setNotInUse(zoneId: String) {
        preloadedAds[zoneId]!!.inUse = false
    }
}
