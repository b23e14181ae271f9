package com.drabenex.xmediator.core.domain.core

/**
 * How failed loads are retried: delays in milliseconds grow by [Enabled.multiplier] from
 * [Enabled.initialDelay] up to [Enabled.maxDelay].
 */
sealed class RetryLoadConfiguration {

    data object Disabled : RetryLoadConfiguration()

    data class Enabled(
        val initialDelay: Int,
        val multiplier: Double,
        val maxDelay: Int,
    ) : RetryLoadConfiguration()

    companion object {
        fun bannerDefault() = Enabled(initialDelay = 10_000, multiplier = 2.0, maxDelay = 60_000)

        fun fullscreenAdsDefault() = Enabled(initialDelay = 2_000, multiplier = 2.0, maxDelay = 64_000)
    }
}
