package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

/**
 * A show event of a banner adapter, kept so it can be replayed to a listener set later.
 */
internal sealed class ShowAction {
    object Showed : ShowAction()
    object Impression : ShowAction()
    object Clicked : ShowAction()
    object Dismissed : ShowAction()
    data class FailedToShow(val adapterShowError: AdapterShowError) : ShowAction()
}
