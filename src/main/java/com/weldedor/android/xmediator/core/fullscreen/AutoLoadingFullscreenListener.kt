package com.weldedor.android.xmediator.core.fullscreen

import com.drabenex.xmediator.core.api.entities.LoadResult

/**
 * The events of a wrapped ad that decide when AutoLoadingFullscreen loads again.
 */
interface AutoLoadingFullscreenListener {
    fun onLoaded(loadResult: LoadResult)

    fun onFailedToLoad()

    fun onDismissed()

    fun onFailedToShow()
}
