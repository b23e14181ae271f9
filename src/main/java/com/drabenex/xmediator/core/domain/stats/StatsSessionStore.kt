/*
 * Keeps in-memory statistics for the current session: the last 100 success eCPMs per placement,
 * the last 10 request round-trip latencies, init round-trip time per network, and request counts
 * per placement. The store registers itself as a session observer. With the client-session toggle
 * on, a session change clears eCPMs, latencies and counts, but the initialized networks stay.
 * sessionId comes from SessionManager under that toggle, and otherwise from a random UUID fixed
 * for the life of the instance.
 */
package com.drabenex.xmediator.core.domain.stats

import com.drabenex.xmediator.core.domain.initialization.SessionChangeObserver
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class StatsSessionStore(
    private val sessionManager: SessionManager
) : SessionChangeObserver {

    // Thread safe
    private val placementIdEcpmsMap: ConcurrentHashMap<String, ConcurrentLinkedQueue<Float>> = ConcurrentHashMap()
    /**
     * Keyed by network name with its init round-trip time. resetStats leaves it untouched, so it
     * survives session changes.
     */
    private val initializedNetworks: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    private val roundTripLatencies: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()
    private val placementIdRequestsCount: ConcurrentHashMap<String, AtomicInteger> = ConcurrentHashMap()
    /**
     * Generated once per instance, so it never changes across session changes.
     */
    private val legacySessionId = UUID.randomUUID().toString()
    val sessionId: String
        get() = if (XMediatorToggles.isClientSessionIdForStatsEnabled) sessionManager.sessionId else legacySessionId

    override fun sessionChanged() {
        if (XMediatorToggles.isClientSessionIdForStatsEnabled) {
            resetStats()
        }
    }

    init {
        sessionManager.addSessionChangeObserver(this)
    }

    /**
     * The value is appended first and then trimmed, so after the call the queue holds at most the
     * 100 newest values.
     */
    fun addSuccessEcpm(placementId: String, ecpm: Float) {
        placementIdEcpmsMap
            .getOrPut(placementId) { ConcurrentLinkedQueue() }
            .apply {
                add(ecpm)
            }
            .keepLastFloat(100)
    }

    fun addRequestRoundTripLatency(latency: Long) {
        roundTripLatencies.offer(latency)
        roundTripLatencies.keepLastLong(10)
    }

    fun addInitializedNetwork(network: String, rtt: Long = 0) {
        initializedNetworks[network] = rtt
    }

    fun incrementRequestCount(placementId: String) {
        // putIfAbsent seeds 0, so the first call yields 1.
        placementIdRequestsCount.putIfAbsent(placementId, AtomicInteger(0))
        placementIdRequestsCount[placementId]?.incrementAndGet()
    }

    /**
     * Null means the placement was never counted in this session, which is different from a count
     * of 0.
     */
    fun getRequestCount(placementId: String): Int? {
        return placementIdRequestsCount[placementId]?.get()
    }

    fun getAverageRequestRoundTripLatency(): Long? {
        return if (roundTripLatencies.isEmpty()) null else {
            // For example, latencies 100 and 250 average to 175.0, which truncates to 175.
            roundTripLatencies.average().toLong()
        }
    }

    /**
     * Networks added without an rtt count as 0 and pull the average down.
     */
    fun getAverageInitRoundTripLatency(): Long? {
        return if (initializedNetworks.isEmpty()) null else {
            initializedNetworks.values.average().toLong()
        }
    }

    fun getInitializedNetworks(): List<String> = initializedNetworks.keys.toList()
    /**
     * Returns the backing map itself, so later init updates show through to the caller.
     */
    fun getInitializedNetworksDetailed(): Map<String, Long> = initializedNetworks

    /**
     * A snapshot copy of the queue, oldest first, or empty for an unknown placement.
     */
    fun getSuccessEcpms(placementId: String): List<Float> = placementIdEcpmsMap[placementId]?.toList().orEmpty()

    private fun resetStats() {
        placementIdEcpmsMap.clear()
        roundTripLatencies.clear()
        placementIdRequestsCount.clear()
    }

}

// Drops the oldest entries until at most [count] remain
internal fun ConcurrentLinkedQueue<Float>.keepLastFloat(count: Int) {
    while (size > count) {
        poll()
    }
}

// Drops the oldest entries until at most [count] remain
internal fun ConcurrentLinkedQueue<Long>.keepLastLong(count: Int) {
    while (size > count) {
        poll()
    }
}
