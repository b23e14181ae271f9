/*
 * Builds one AutoLoadingFullscreen per placement. The wrapper factory and the eCPM service are
 * shared across all of them, while each gets its own retry policy. That retry policy uses the
 * session's fullscreen retry configuration and an AppVisibilityAwareTimer running in a fresh
 * coroutine scope.
 */
package com.weldedor.android.xmediator.core.fullscreen

import com.drabenex.xmediator.core.domain.core.AppVisibilityAwareTimer
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.short
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AutoLoadingAdFactory<T>(
    private val fullscreenWrapperFactory: FullscreenWrapperFactory<T>,
    private val notifiedEcpmService: NotifiedEcpmService,
) {

    fun create(placementId: String): AutoLoadingFullscreen<T> {
        // Creates a new scope for each ad on the main dispatcher; SupervisorJob keeps one failed
        // child from cancelling the rest of that scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        return AutoLoadingFullscreen(
            fullscreenWrapperFactory = fullscreenWrapperFactory,
            placementId = placementId,
            retry = RetryLoad(
                configuration = SessionParamsRepositoryDefault.fullscreenAdsRetryConfiguration,
                timer = AppVisibilityAwareTimer(
                    scope,
                    name = "autoload-retry",
                    requestId = UUID.randomUUID().short()
                )
            ),
            notifiedEcpmService = notifiedEcpmService
        )
    }
}
