/*
 * Turns stats keys into tracking keys: a key containing "cpm_last" becomes "bta_cpm", one
 * containing "impression_count" becomes "bta_count", and "_hist" follows "bta" when the key
 * contains "hist_".
 */
package com.drabenex.xmediator.core.domain.stats

object AdStatsKeys {

    const val CPM_LAST = "cpm_last"
    const val IMPRESSION_COUNT = "impression_count"

    /**
     * CPM_LAST is checked first, so "hist_cpm_last" gives "bta_hist_cpm". A key matching neither
     * constant comes back unchanged.
     */
    fun getTrackStatKey(key: String) = when {
        key.contains(CPM_LAST) -> key.btaCpm
        key.contains(IMPRESSION_COUNT) -> key.btaCount
        else -> key
    }

    private val String.btaCpm: String
        get() = btaCompose("cpm", contains("hist_"))

    private val String.btaCount: String
        get() = btaCompose("count", contains("hist_"))

    private fun btaCompose(post: String, isHist: Boolean) = "bta" + (if (isHist) "_hist" else "") + "_$post"
}
