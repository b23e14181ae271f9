/*
 * Body of the waterfall request for one placement, built from a WaterfallRequest by from. Context
 * fields are copied as in the other request bodies. The banner size is rebuilt as width and
 * height. Custom properties and bid params are reduced to plain values. Client-side and
 * server-side bid results both become Bid entries, kept apart under bids.client and bids.server.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.BidResults
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.google.gson.annotations.SerializedName

data class WaterfallRequestDTO(
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("ad_type") val adType: String,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("app") val app: AppDTO,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("device") val device: Map<String, Any?>,
    @SerializedName("app_status") val appStatus: Map<String, Any?>,
    @SerializedName("consent") val consent: ConsentDTO,
    @SerializedName("stats") val stats: Map<String, Any>,
    @SerializedName("global_stats") val globalStats: GlobalStatsDTO,
    @SerializedName("banner_size") val bannerSize: BannerSize?,
    @SerializedName("custom_properties") val customProperties: Map<String, Any>,
    @SerializedName("bids") val bids: Bids,
) {
    /**
     * Present only when the request has a banner size; null otherwise.
     */
    data class BannerSize(
        @SerializedName("width") val width: Int,
        @SerializedName("height") val height: Int,
    )

    /**
     * Each list keeps the order of the matching list in BidResults.
     */
    data class Bids(
        @SerializedName("client") val client: List<Bid>,
        @SerializedName("server") val server: List<Bid>,
    )

    /**
     * params hold only plain values (text, numbers, booleans); ecpm and params are set for a bid
     * that was made, error for one that failed.
     */
    data class Bid(
        @SerializedName("partner_id") val partnerId: String,
        @SerializedName("partner_name") val partnerName: String,
        @SerializedName("bid_id") val bidId: String?,
        @SerializedName("ecpm") val ecpm: Float?,
        @SerializedName("params") val params: Map<String, Any>?,
        @SerializedName("error") val error: String?,
        @SerializedName("duration_ms") val duration: Long,
    )

    /**
     * plainValues keeps only String, Number and Boolean values. For example, {"level": 3, "tag":
     * "a", "ad": someObject} keeps level and tag. Nested maps and lists are dropped as well.
     */
    companion object {
        /**
         * The ad type goes out as its lowercased enum name. Custom properties are filtered through
         * plainValues before sending.
         */
        fun from(request: WaterfallRequest) = WaterfallRequestDTO(
            placementId = request.placementId,
            adType = request.adType.name.lowercase(),
            test = request.test,
            verbose = request.verbose,
            sessionId = request.sessionId,
            app = AppDTO.from(request.appDetails),
            userId = request.userProperties?.userId,
            device = request.device,
            appStatus = request.appStatus,
            consent = ConsentDTO.from(request.consent),
            stats = request.stats,
            globalStats = GlobalStatsDTO.from(request.globalStats),
            bannerSize = request.bannerSize?.let { BannerSize(width = it.width, height = it.height) },
            customProperties = request.customProperties.plainValues(),
            bids = request.bids.toDto(),
        )

        /**
         * For a client bid, a Success result supplies ecpm and params and an Error result supplies
         * the message. A successful bid therefore leaves error null, and a failed one leaves ecpm
         * and params null.
         */
        private fun BidResults.toDto() = Bids(
            client = clientBids.map { bid ->
                val made = (bid.result as? Either.Success)?.value
                // bidId is copied for every client bid, whatever its result. Server bids below
                // never send a bid id or ecpm, only their filtered serverParams on success.
                Bid(
                    partnerId = bid.partnerId,
                    partnerName = bid.partnerName,
                    bidId = bid.bidId,
                    ecpm = made?.ecpm,
                    params = made?.params?.plainValues(),
                    error = (bid.result as? Either.Error)?.error?.message,
                    duration = bid.duration.inMilliseconds(),
                )
            },
            server = serverBids.map { bid ->
                Bid(
                    partnerId = bid.partner.partnerId,
                    partnerName = bid.partner.partnerName,
                    bidId = null,
                    ecpm = null,
                    params = (bid.result as? Either.Success)?.value?.serverParams?.plainValues(),
                    error = (bid.result as? Either.Error)?.error?.message,
                    duration = bid.duration.inMilliseconds(),
                )
            },
        )

        // Ad objects and other SDK values stay on the device.
        private fun Map<String, Any>.plainValues() = filterValues { it is String || it is Number || it is Boolean }
    }
}
