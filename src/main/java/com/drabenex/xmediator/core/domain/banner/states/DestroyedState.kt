package com.drabenex.xmediator.core.domain.banner.states

/**
 * Final: every action is rejected, and a Load is reported as already used.
 */
internal object DestroyedState : BannerState
