/*
 * Starting state. Load leads to LoadingState and Destroy to DestroyedState, while any other action
 * returns null, which the machine treats as invalid.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Destroy
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.Load

internal object EmptyState : BannerState {

    override fun transition(action: BannerAction): BannerState? = when (action) {
        Load -> LoadingState
        Destroy -> DestroyedState
        else -> null
    }
}
