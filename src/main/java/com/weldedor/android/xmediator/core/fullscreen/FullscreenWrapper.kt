package com.weldedor.android.xmediator.core.fullscreen

import android.app.Activity

/**
 * One old-API fullscreen ad as seen by AutoLoadingFullscreen.
 */
interface FullscreenWrapper<T> {
    val ad: T

    fun isReady(): Boolean

    fun load()

    fun show(activity: Activity)

    fun destroy()
}
