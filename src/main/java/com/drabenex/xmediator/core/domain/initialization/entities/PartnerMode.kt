/*
 * How a Partner takes part in mediation: plain waterfall, on-device bidding, or bidding run on the
 * back end.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

enum class PartnerMode {
    WATERFALL,
    CLIENT_BIDDING,
    SERVER_BIDDING,
}
