/*
 * Reload while already loaded. Fill, NoFill and RequestFailed all lead to LoadedState, so a failed
 * refresh leaves the machine loaded rather than empty. Destroy still goes to DestroyedState.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Destroy
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Fill
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Load
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.NoFill
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.RequestFailed
import com.drabenex.xmediator.core.utils.XMediatorToggles

internal object RefreshingState : BannerState {

    override fun transition(action: BannerAction): BannerState? = when (action) {
        Fill, NoFill, RequestFailed -> LoadedState
        Destroy -> DestroyedState
        // With the toggle off, a second Load during a refresh is accepted and keeps this state, so
        // onSuccess runs again. With it on, the returned null sends it to the invalid-transition
        // path.
        Load -> if (XMediatorToggles.bannerRequestCancellingFixEnabled) {
            null // when the flag is enabled, we ignore the load call
        } else RefreshingState
    }
}
