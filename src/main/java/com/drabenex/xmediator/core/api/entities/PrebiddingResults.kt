/*
 * Bidder outcomes collected before the waterfall, each with latency and extras.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * The bids gathered before a waterfall, one result per bidder.
 */
data class PrebiddingResults(val results: List<PrebidResult>) {

    sealed class PrebidResult {
        abstract val bidderName: String
        abstract val bidId: String
        abstract val latency: Long
        abstract val extras: Map<String, Any>

        /**
         * A bid that succeeded; its ecpm may still be null.
         */
        data class Success(
            override val bidderName: String,
            override val bidId: String,
            override val latency: Long,
            override val extras: Map<String, Any>,
            val ecpm: Float?,
        ) : PrebidResult()

        /**
         * A bidder that gave no bid, with the reason.
         */
        data class Failure(
            override val bidderName: String,
            override val bidId: String,
            override val latency: Long,
            override val extras: Map<String, Any>,
            val error: InstanceError,
        ) : PrebidResult()
    }
}
