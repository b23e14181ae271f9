/*
 * Common type of the banner state objects, whose transitions take BannerAction values.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.StateMachine

internal interface BannerState : StateMachine.BaseState<BannerAction>
