package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

/**
 * Gives the default activity until it is removed, then the mediation activity, falling back to the
 * default one while no mediation activity exists.
 */
class ToggleableActivityProvider(
    private val mediationActivityProvider: MediationActivityProvider,
    private val defaultActivityProvider: DefaultActivityProvider
) {
    @Volatile
    private var defaultActivityRemoved = false

    fun removeDefaultActivity() {
        defaultActivityRemoved = true
    }

    fun provide(): Activity =
        if (defaultActivityRemoved) {
            mediationActivityProvider.provide() ?: defaultActivityProvider.provide()
        } else {
            defaultActivityProvider.provide()
        }
}
