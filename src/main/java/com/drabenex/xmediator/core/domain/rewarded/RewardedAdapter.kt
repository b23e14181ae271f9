package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter

/**
 * A fullscreen adapter that also reports the reward.
 */
abstract class RewardedAdapter : InterstitialAdapter() {
    open var rewardListener: RewardListener? = null
}
