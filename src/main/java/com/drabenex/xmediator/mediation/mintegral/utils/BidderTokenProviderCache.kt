/*
 * Caches a bidder token: initialize must run first, since fetchBidderToken returns null without a
 * stored context, and later fetches reuse the first non-null token.
 */
package com.drabenex.xmediator.mediation.mintegral.utils

import android.content.Context
import com.mbridge.msdk.mbbid.out.BidManager

import java.util.concurrent.atomic.AtomicReference

class BidderTokenProviderCache(
    private val getBidderToken: (context: Context) -> String? = { context -> BidManager.getBuyerUid(context) }
) {
    private var applicationContext: Context? = null
    private val bidderToken = AtomicReference<String>(null)

    fun initialize(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    suspend fun fetchBidderToken(): String? {
        val context = applicationContext ?: return null

        // A null result is stored as null, so the next fetch calls getBidderToken again.
        val currentToken = bidderToken.get() ?: getBidderToken(context)
        bidderToken.set(currentToken)
        return currentToken
    }
}
