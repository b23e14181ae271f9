/*
 * Pauses or resumes a banner to match whether it can really be seen. It combines app visibility
 * with the banner's own shown state. Resume is called when both are favourable, pause otherwise,
 * and only when that combined value changes.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.api.Banner

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class BannerLifecycleHandler(
    private val appVisibilityState: AppVisibilityState = AppVisibilityState()
) {

    /**
     * Does not return while the combined flows keep running, because coroutineScope waits for the
     * job launched into it.
     */
    suspend fun initialize(banner: Banner) {
        coroutineScope {
            // combine emits nothing until both flows have a value; app visibility sends one at
            // once, so the first resume or pause waits on the banner's flow.
            val appVisibilityFlow = appVisibilityState.appVisibilityFlow
            // Throws NullPointerException when banner.viewable is null.
            val beingShownFlow = banner.viewable!!.beingShownFlow

            // The banner counts as shown only while the app is in foreground and the banner is being shown
            appVisibilityFlow.combine(beingShownFlow) { appVisibility, isBeingShown ->
                appVisibility == AppVisibility.Foreground && isBeingShown == ViewVisibility.Shown
            }
                .distinctUntilChanged()
                .onEach { isShown ->
                    banner.takeIf { isShown }?.resume() ?: banner.pause()
                }
                .launchIn(this)
        }
    }
}
