package com.weldedor.android.xmediator.core.fullscreen

/**
 * Builds the wrapper for one load of a placement; a null result leaves the placement without an ad.
 */
interface FullscreenWrapperFactory<T> {
    fun create(
        placementId: String,
        autoLoadingFullscreenListener: AutoLoadingFullscreenListener
    ): FullscreenWrapper<T>?
}
