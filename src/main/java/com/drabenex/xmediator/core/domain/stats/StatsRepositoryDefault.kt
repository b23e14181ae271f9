/*
 * Routes counters, latencies and ecpms to the in-memory session store and waterfall results to an
 * optional database store, then merges both into the stats map of a placement. initialize has to
 * run before initLocalStore, because the store is built from the saved application; waterfall
 * results added before the store exists are dropped rather than kept for later.
 */
package com.drabenex.xmediator.core.domain.stats

import android.app.Application
import com.drabenex.xmediator.core.domain.initialization.SessionManager

/**
 * Session stats live in memory; the local store keeps waterfall results in the database and only
 * exists once initialize and initLocalStore have run with local stats enabled.
 */
class StatsRepositoryDefault(
    private val sessionManager: SessionManager,
    private val sessionStore: StatsSessionStore = StatsSessionStore(sessionManager),
) : StatsRepository {

    /**
     * Volatile, so an application set on one thread is visible to initLocalStore running on
     * another.
     */
    @Volatile
    private var application: Application? = null

    @Volatile
    private var localStore: StatsLocalStore? = null

    fun initialize(application: Application) {
        this.application = application
    }

    override suspend fun initLocalStore() {
        // Once a store exists, further calls return early, so no second store is created or
        // started.
        if (localStore != null) return
        // Without an application the call does nothing, and it can be repeated after initialize.
        val context = application ?: return
        // createInstance may return null, which leaves the stats session-only; a new store is
        // started before it is assigned.
        localStore = StatsLocalStore.createInstance(context, sessionManager)?.also { it.start() }
    }

    override fun addInitializedNetwork(network: String, rtt: Long) = sessionStore.addInitializedNetwork(network, rtt)

    override fun incrementRequestCount(placementId: String) = sessionStore.incrementRequestCount(placementId)

    override fun addRequestRoundTripLatency(latency: Long) = sessionStore.addRequestRoundTripLatency(latency)

    override fun addSuccessEcpm(placementId: String, ecpm: Float) = sessionStore.addSuccessEcpm(placementId, ecpm)

    override suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) {
        localStore?.addWaterfallResult(statsWaterfallResult)
    }

    /**
     * Session counts and ecpms, then the stored history of the placement when the local store
     * exists.
     */
    override suspend fun getAdStats(placementId: String): Map<String, Any> = buildMap {
        put("session_id", sessionStore.sessionId)
        sessionStore.getRequestCount(placementId)?.let { put("request_count", it) }
        putAll(sessionStore.getSuccessEcpms(placementId).toEcpmStatsMap(""))
        // Store values are put after the session values, so a key present in both ends up with the
        // store's value.
        localStore?.let { store ->
            putAll(store.getAdStats(placementId))
            put("session_cpms", store.getSessionCpm(placementId))
            put("previous_session_cpms", store.getPreviousSessionCpm(placementId))
            store.getElapsedTime(placementId)?.let { put("elapsed_time", it) }
        }
    }

    override fun getInitializedNetworks(): Map<String, Long> = sessionStore.getInitializedNetworksDetailed()

    override fun getAverageInitRoundTripLatency(): Long? = sessionStore.getAverageInitRoundTripLatency()

    override fun getAverageRequestRoundTripLatency(): Long? = sessionStore.getAverageRequestRoundTripLatency()
}
