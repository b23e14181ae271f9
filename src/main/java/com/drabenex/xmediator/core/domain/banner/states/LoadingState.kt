/*
 * First load in progress. Fill moves to LoadedState, while NoFill or RequestFailed return to
 * EmptyState, so a later Load starts from scratch. Destroy is accepted from here too.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Destroy
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Fill
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Load
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.NoFill
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.RequestFailed
import com.drabenex.xmediator.core.utils.XMediatorToggles

internal object LoadingState : BannerState {

    override fun transition(action: BannerAction): BannerState? = when (action) {
        Fill -> LoadedState
        NoFill, RequestFailed -> EmptyState
        // With the toggle off, a repeated Load stays in LoadingState and counts as a valid
        // transition, so the caller's onSuccess runs again. With it on, null makes it an invalid
        // transition.
        Load -> if (XMediatorToggles.bannerRequestCancellingFixEnabled) {
            null // when the flag is enabled, we ignore the load call
        } else LoadingState
        Destroy -> DestroyedState
    }
}
