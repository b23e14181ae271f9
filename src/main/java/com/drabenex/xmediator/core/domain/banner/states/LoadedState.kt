/*
 * State after a fill. Another Load becomes a refresh, Destroy ends the banner, and every other
 * action returns null and is rejected.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Destroy
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Load

internal object LoadedState : BannerState {

    override fun transition(action: BannerAction): BannerState? = when (action) {
        Load -> RefreshingState
        Destroy -> DestroyedState
        else -> null
    }
}
