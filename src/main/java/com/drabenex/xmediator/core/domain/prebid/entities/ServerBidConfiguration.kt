/*
 * Identifies a server bidder by its partner id and name.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

data class ServerBidConfiguration(
    val partnerId: String,
    val partnerName: String,
)
