/*
 * Reads the Google Play advertising id on the IO dispatcher. It returns an empty string when
 * limited ad tracking is on, when the id is null, or when the lookup throws. Both outcomes are
 * logged under the init category.
 */
package com.drabenex.xmediator.core.utils

import android.content.Context

import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdvertisingIdRetriever {

    suspend fun retrieveAdvertisingId(context: Context): String = withContext(Dispatchers.IO) {
        return@withContext try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (info.isLimitAdTrackingEnabled) {
                ""
            } else {
                info.id ?: ""
            }
        } catch (e: Exception) {
            log { "Advertising id could not be retrieved" }
            ""
        }.also {
            log { "Advertising id retrieval finished" }
        }
    }

    private fun log(message: () -> String) {
        XMediatorLogger.debug(Category.init) { message() }
    }
}
