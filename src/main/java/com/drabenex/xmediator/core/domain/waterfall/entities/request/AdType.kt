/*
 * The three ad formats a waterfall request names, each with a display name.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

enum class AdType(val longName: String) {
    BANNER("Banner"),
    INTERSTITIAL("Interstitial"),
    REWARDED("Rewarded"),
}
