/*
 * Called when the user earns the reward.
 */
package com.drabenex.xmediator.core.api.listeners

interface RewardListener {
    fun onEarnedReward()
}
