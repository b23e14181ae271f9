/*
 * Keeps one autoloading ad per placement id, created on the first load request and reused
 * afterwards. Showing by id returns NotRequested for an unknown placement and Loading when that ad
 * is not ready. Showing without an id plays the ready ad with the highest eCPM.
 */
package com.weldedor.android.xmediator.core.fullscreen

import android.app.Activity

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success

import java.util.concurrent.ConcurrentHashMap

class FullscreenAds<T>(private val autoLoadingAdFactory: AutoLoadingAdFactory<T>) {

    private val ads: MutableMap<String, AutoLoadingFullscreen<T>> = ConcurrentHashMap()

    fun load(placementId: String) {
        // Later load calls for a known placement are ignored, since that ad reloads itself after a
        // dismissal or a failed show.
        if (ads.containsKey(placementId)) return

        ads[placementId] = autoLoadingAdFactory.create(placementId).apply { load() }
    }

    fun show(placementId: String, activity: Activity): Either<ShowError, Unit> {
        val ad = this.ads[placementId] ?: return error(ShowError.NotRequested)
        return if (ad.isReady()) {
            ad.show(activity)
            success(Unit)
        } else {
            error(ShowError.Loading)
        }
    }

    fun show(activity: Activity): Either<ShowError, Unit> {
        if (ads.isEmpty()) return error(ShowError.NotRequested)

        // If no ad is ready the result is Loading; for example, with ready ads at eCPM 1.5 and
        // 0.8, the 1.5 ad is shown.
        return selectAdWithMaxEcpm()?.let {
            it.show(activity)
            success(Unit)
        } ?: error(ShowError.Loading)
    }

    fun isReady(placementId: String): Boolean {
        return this.ads[placementId]?.isReady() ?: false
    }

    fun isReady(): Boolean {
        return if (this.ads.isEmpty()) {
            false
        } else {
            ads.any { it.value.isReady() }
        }
    }

    /**
     * maxByOrNull keeps the first ad it finds among equal eCPMs.
     */
    private fun selectAdWithMaxEcpm(): AutoLoadingFullscreen<T>? =
        ads.values
            .filter { it.isReady() }.maxByOrNull { it.ecpm }
}
